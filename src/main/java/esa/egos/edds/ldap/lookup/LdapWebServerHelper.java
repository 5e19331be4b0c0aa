package esa.egos.edds.ldap.lookup;

import esa.egos.edds.common.AuditLog;
import esa.egos.edds.common.EddsException;
import esa.egos.edds.common.PasswordHelper;
import esa.egos.edds.common.Utility;
import esa.egos.edds.ldap.EddsPasswordExpiredException;
import esa.egos.edds.ldap.LdapException;
import esa.egos.edds.ldap.authorisation.PasswordExpiryChecker;
import esa.egos.edds.ldap.authorisation.UserManagementAuthorisationHelper;
import esa.egos.edds.ldap.dao.CentralLdapDao;
import esa.egos.edds.ldap.dao.DataAccessSetDao;
import esa.egos.edds.ldap.dao.EddsUserContactDao;
import esa.egos.edds.ldap.dao.EddsUserDao;
import esa.egos.edds.ldap.dao.EddsUserMissionDao;
import esa.egos.edds.ldap.dao.EddsUserRoleDao;
import esa.egos.edds.ldap.dao.GroupDao;
import esa.egos.edds.ldap.dao.MissionDao;
import esa.egos.edds.ldap.dao.OperationDataSetDao;
import esa.egos.edds.ldap.dao.QuotaSetDao;
import esa.egos.edds.ldap.dao.RoleDao;
import esa.egos.edds.ldap.dto.DataAccessSetDto;
import esa.egos.edds.ldap.dto.EddsUserContactDto;
import esa.egos.edds.ldap.dto.EddsUserDto;
import esa.egos.edds.ldap.dto.EddsUserMissionDto;
import esa.egos.edds.ldap.dto.EddsUserRoleDto;
import esa.egos.edds.ldap.dto.GroupDto;
import esa.egos.edds.ldap.dto.MissionDto;
import esa.egos.edds.ldap.dto.OperationDataSetDto;
import esa.egos.edds.ldap.dto.QuotaSetDto;
import esa.egos.edds.ldap.dto.RoleDto;
import esa.egos.edds.messaging.JmsMessageSender;
import esa.egos.edds.messaging.TimeoutException;
import esa.egos.edds.model.GroupData;
import esa.egos.edds.model.MissionData;
import esa.egos.edds.model.MissionDetailsList;
import esa.egos.edds.model.MissionsDomainList;
import esa.egos.edds.model.MissionsList;
import esa.egos.edds.model.RolesList;
import esa.egos.edds.model.UserAccountDetails;
import esa.egos.edds.model.UserCredentials;
import esa.egos.edds.model.UserMissionElement;
import esa.egos.edds.model.UserRole;
import esa.egos.edds.model.UsersList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * LDAP helper methods to be used on the user facing web interface
 *
 */
@Component
public class LdapWebServerHelper {
    private static final String INCORRECT_LOGIN_CREDENTIALS = "Username or password is incorrect";
    private static final Logger AUDIT_LOG = AuditLog.get();

    private static Logger logger = Logger.getLogger(LdapWebServerHelper.class.getName());

    // used for sending request to user management for updating last login activity
    @Autowired
    private JmsMessageSender jmsMessageSender;
    @Autowired(required = false)
    private CentralLdapDao centralLdapDao;
    @Autowired
    private EddsUserDao eddsUserDao;
    @Autowired
    private QuotaSetDao quotaSetDao;
    @Autowired
    private DataAccessSetDao dataAccessSetDao;
    @Autowired
    private OperationDataSetDao operationDataSetDao;
    @Autowired
    private GroupDao groupDao;
    @Autowired
    private RoleDao roleDao;
    @Autowired
    private MissionDao missionDao;
    @Autowired
    private EddsUserMissionDao eddsUserMissionDao;
    @Autowired
    private EddsUserRoleDao eddsUserRoleDao;
    @Autowired
    private EddsUserContactDao eddsUserContactDao;
    @Autowired
    private UserManagementAuthorisationHelper userManagementAuthorisationHelper;
    @Autowired
    private PasswordExpiryChecker passwordExpiryChecker;
    @Value("${esa.egos.edds.ws.server.max_incorrect_logins}")
    private String maxIncorrectLogins;


    /**
     * Checks that the user exists in LDAP, is enabled and that the password
     * provided by the user is correct.
     * <p>
     * Returns normally if the login is accepted, otherwise an exception is thrown.
     *
     * @param credentials contains username and password
     * @param checkExpired checks for password expiry
     * @param address IP address from where user is attempting to login
     * @throws EddsException
     */
    public void checkUserCredentials(UserCredentials credentials, boolean checkExpired, String address) throws EddsException {
        // An unknown user gets the same generic message as a wrong password, so a caller cannot
        // tell which usernames exist. The detail goes only to the logs.
        EddsUserDto eddsUserDto = eddsUserDao.getEddsUser(credentials.getUserName());
        if (eddsUserDto == null) {
            AUDIT_LOG.info("Login failed - User could not be found in LDAP. IP Address: " + address);
            logger.error("User could not be found in LDAP");
            throw new LdapException(INCORRECT_LOGIN_CREDENTIALS);
        } else if (!eddsUserDto.isEnablingStatus()) {
            AUDIT_LOG.info("Login failed - User is not enabled. IP Address: " + address);
            // User is not enabled
            throw new LdapException("User is not enabled");
        }

        // If username or password is incorrect then updateIncorrectLogins request to increments incorrectLogin count by 1
        Map<String, String> headers = new HashMap<>();
        headers.put("UserName", credentials.getUserName());
        Integer incorrectLogins = eddsUserDto.getIncorrectLogins();
        boolean passwordMatch = false;
        if (eddsUserDto.isCentralLdapUser()) {
            // A user marked as central cannot be checked when no central DAO bean is configured,
            // since the field is optional. The login is then rejected with the generic message.
            if (centralLdapDao == null) {
                logger.info("User attempted to log in but the central LDAP configuration is not set"); // log known and specd exception
                AUDIT_LOG.info("Login failed - Central LDAP User attempted to log in but the central LDAP configuration is not set. "
                        + "IP Address: " + address);
                throw new LdapException(INCORRECT_LOGIN_CREDENTIALS);
            }
            passwordMatch = centralLdapDao.validatePassword(credentials.getUserName(), credentials.getPassword());
        } else {
            passwordMatch = PasswordHelper.matches(credentials.getPassword(), eddsUserDto.getPassword());
        }
        if (!passwordMatch) {
            // Password was incorrect. Increment the incorrectLogins value:
            incorrectLogins++;
            // The raised count is sent before the suspension check, so it is stored even when the
            // account is then suspended. A timeout here ends the login with an EddsException, not
            // the incorrect-credentials message.
            updateIncorrectLogins(jmsMessageSender, headers, incorrectLogins);

            // Check for max incorrectLogins and suspend the user, if needed:
            if (incorrectLogins >= Integer.parseInt(maxIncorrectLogins)) {
                suspendUser(jmsMessageSender, headers);
            }

            logger.info("User attempted to log in with an incorrect password"); // log known and specd exception
            AUDIT_LOG.info("Login failed - User attempted to log in with an incorrect password. IP Address: " + address);
            throw new LdapException(INCORRECT_LOGIN_CREDENTIALS);
        } else { // user password match was successful
            // Update lastLogin value
            updateLastLogin(jmsMessageSender, headers, new Date());
            // Skips a JMS round trip in the usual case where the stored count is already zero.
            if (incorrectLogins != 0) {   // Only need to send update to JMS if there have been invalid login attempts
                // Reset the account incorrectLogins value
                resetIncorrectLogins(jmsMessageSender, headers);
            }
        }

        // check if user belongs to a disabled group
        for (String missionId : getMissions().getMissionsListElement()) {
            MissionDetailsList missionDetails = getMissionDetails(missionId);
            for (GroupData groupData : missionDetails.getGroupDataList()) {
                if (groupData.getUserList().contains(credentials.getUserName()) && !groupData.isEnablingStatus()) {
                    AUDIT_LOG.info("Login failed - User belongs to group: \"" + groupData.getName()
                            + "\" that has been disabled. IP Address: " + address);
                    throw new LdapException("User belongs to group: " + groupData.getName() + " that has been disabled");
                }
            }
        }

        // check if user forced to change password using userInfo
        if (!eddsUserDto.isCentralLdapUser() && checkExpired) {
            if (eddsUserDto.isForcePwdChange() != null && eddsUserDto.isForcePwdChange()) {
                AUDIT_LOG.info("Login successful - User forced password change. IP Address: " + address);
                throw new EddsPasswordExpiredException();
            } // need to use a different exception type to be able to let the user change their password


            // check if the local user password has expired
            try {
                if (passwordExpiryChecker.isPasswordExpired(eddsUserDto.getAsUserAccountDetails())) {
                    AUDIT_LOG.info("Login successful - User password expired; forced password change. IP Address: " + address);
                    throw new EddsPasswordExpiredException(); // forced log out and redirect to change password page
                }
            } catch (DatatypeConfigurationException e) {
                // convert the system exception into an EddsException
                AUDIT_LOG.info("Login failed - internal server error. IP Address: " + address);
                // Any audit line for a successful login has already been written by this point, so
                // this branch only logs the failure.
                throw new EddsException(e);
            }
        }

        AUDIT_LOG.info("Login successful. IP Address: " + address);

    }

    /**
     * Update Incorrect LogIn attempts to Zero
     *
     * @param jmsSender JMS Message Sender
     * @param headers   HashMap containing UserName
     */
    void resetIncorrectLogins(JmsMessageSender jmsSender, Map<String, String> headers)
            throws EddsException {
        try {
            // A timeout while resetting the counter is only logged. The password already matched,
            // so the login goes on.
            sendJmsMessage(jmsSender, "esa.egos.edds.request.usermanagement.updateincorrectlogins", headers, 0);
        } catch (TimeoutException e) {
            logger.warn(Utility.extractErrorMessage(e), e);
        }
    }

    /**
     * Suspend User Account if incorrectLogins count reaches max logins
     *
     * @param jmsSender JMS Message Sender
     * @param headers   HashMap containing UserName
     */
    void suspendUser(JmsMessageSender jmsSender, Map<String, String> headers)
            throws EddsException {
        try {
            sendJmsMessage(jmsSender, "esa.egos.edds.request.usermanagement.suspenduser", headers, "");
        } catch (TimeoutException e) {
            // Unlike the reset and last-login updates, a timeout when suspending fails the whole
            // login request.
            throw new EddsException("Unable to log-in - at least one EDDS Server must be running.", e);
        }
    }

    /**
     * Update Incorrect LogIn attempts in LDAP
     *
     * @param jmsSender JMS Message Sender
     * @param headers   HashMap containing UserName
     * @param incorrectLogins Incorrect Login Count
     */
    void updateIncorrectLogins(JmsMessageSender jmsSender, Map<String, String> headers, Integer incorrectLogins)
            throws EddsException {
        try {
            sendJmsMessage(jmsSender, "esa.egos.edds.request.usermanagement.updateincorrectlogins", headers,
                    incorrectLogins);
        } catch (TimeoutException e) {
            throw new EddsException("Unable to log-in - at least one EDDS Server must be running.", e);
        }
    }

    /**
     * Update Last Login Date
     *
     * @param jmsSender JMS Message Sender
     * @param headers   map containing UserName
     * @param date      Date to set as last login date
     * @throws EddsException jms message cannot be sent
     */
    void updateLastLogin(JmsMessageSender jmsSender, Map<String, String> headers, Date date) throws EddsException {
        try {
            sendJmsMessage(jmsSender, "esa.egos.edds.request.usermanagement.updatelastlogin", headers, date);
        } catch (TimeoutException e) {
            logger.warn(Utility.extractErrorMessage(e), e);
        }
    }

    /**
     * Sends a JMS request and fails if the reply text is not empty.
     *
     * @param jmsSender JMS Message Sender
     * @param queue     Queue to send JMS message
     * @param headers   Headers of the JMS message
     * @param message   Object(s) to send in Body of JMS message
     * @throws EddsException,TimeoutException
     */
    void sendJmsMessage(JmsMessageSender jmsSender, String queue, Map<String, String> headers, Serializable message)
            throws EddsException, TimeoutException {
        try {
            Message replyMessage = jmsSender.sendReceive(false, true, queue, message, headers);
            String result = ((TextMessage) replyMessage).getText();
            // The user management side replies with empty text on success. Any non-empty reply
            // text is treated as the error message and thrown.
            if (!result.isEmpty()) {
                throw new EddsException(result);
            }
        } catch (JMSException e) {
            // Covers a failure to read the reply text. The reply is expected to be a TextMessage.
            throw new EddsException("Wrong message type received", e);
        }
    }

    /**
     * Gets a list of Missions for all users.
     *
     * @return MissionsList
     */
    public MissionsList getMissions() throws EddsException {
        // A null username means no user filter: every mission is returned.
        return getMissions(null);
    }

    /**
     * Gets the list of mission for the username
     *
     * @param username
     * @return MissionList containing the names of the mission
     */
    public MissionsList getMissions(String username) throws EddsException {
        // Only the mission names are kept. Domains and disk figures are dropped.
        MissionsDomainList missionsDomains = getMissionsAndDomains(username);
        MissionsList missions = new MissionsList();
        for (MissionData missionData : missionsDomains.getMissionData()) {
            missions.getMissionsListElement().add(missionData.getName());
        }

        return missions;
    }


    /**
     * Gets the list of missions and their domains for the username
     *
     * @param username
     * @return MissionsDomainList containing the mission data
     */
    public MissionsDomainList getMissionsAndDomains(String username) throws EddsException {
        MissionsDomainList missions = new MissionsDomainList();
        // If we're not requesting missions for a user, or requesting missions for a user who is an EDDS administrator, just return a full list of Missions
        UserAccountDetails userAccount = null;

        if (username != null) {
            userAccount = getUserAccountDetails(username);
        }
        // A null admin flag counts as not an EDDS administrator. EDDS administrators take the
        // full-list branch below, like a null username.
        if (username != null && (userAccount.isEddsAdminUser() == null || !userAccount.isEddsAdminUser())) {
            // Get the list of missions in the UserAccount
            List<String> missionsAdded = new ArrayList<>();
            // Missions the user is assigned to carry their domains and disk space figures. Each
            // call to getMissionDetails reads LDAP again.
            for (UserMissionElement userMission : userAccount.getMissionList()) {
                MissionData missionData = new MissionData();
                missionData.setName(userMission.getMissionId());
                missionData.getDomainList().addAll(getMissionDetails(userMission.getMissionId()).getDomainList());
                missionData.setMaxDiskSpace(getMissionDetails(userMission.getMissionId()).getMaxDiskSpace());
                missionData.setDiskSpaceUsed(getMissionDetails(userMission.getMissionId()).getDiskSpaceUsed());
                missions.getMissionData().add(missionData);
                missionsAdded.add(userMission.getMissionId());
            }

            if (userAccount.getMissionAdminList() != null) {
                for (String missionAdmin : userAccount.getMissionAdminList()) {
                    // A mission that the user is both assigned to and administers is listed only
                    // once. Missions reached only through admin rights carry domains but no disk
                    // space values.
                    if (!missionsAdded.contains(missionAdmin)) {
                        MissionData missionData = new MissionData();
                        missionData.setName(missionAdmin);
                        missionData.getDomainList().addAll(getMissionDetails(missionAdmin).getDomainList());
                        missions.getMissionData().add(missionData);
                    }
                }
            }
        } else {
            List<MissionDto> missionList = missionDao.getAllMissions();
            for (MissionDto mission : missionList) {
                missions.getMissionData().add(mission.getAsMissionData());
            }
        }
        return missions;
    }

    /**
     * Gets a list of Roles applicable for the username and mission specified
     *
     * @param username    the username
     * @param missionName the mission name
     * @return RolesList containing all the roles for that mission/user combination
     */
    public RolesList getRoles(String username, String missionName) throws EddsException {
        RolesList roles = new RolesList();
        Set<String> rolesSet = new HashSet<>();
        UserAccountDetails userAccount = getUserAccountDetails(username);
        MissionDetailsList missionDetails = getMissionDetails(missionName);
        // && binds tighter than ||, so this reads as (EDDS admin) or (mission admin for this
        // mission). It expects getMissionAdminList() to be non-null.
        if (userAccount.isEddsAdminUser() != null && userAccount.isEddsAdminUser()
                || userAccount.getMissionAdminList().contains(missionName)) {
            // If the user is an EDDS administrator or a mission administrator for the request mission, the given user will have access to all non-disabled roles
            for (UserRole role : missionDetails.getUserRoleList()) {
                if (role.isEnablingStatus()) {
                    rolesSet.add(role.getName());
                }
            }
        } else {
            // Regular user, who is not an EDDS or mission administrator ...
            // Get role list from user group(s)
            for (GroupData group : missionDetails.getGroupDataList()) {
                // Roles come only from enabled groups that list the user. A role name that does
                // not appear among the mission's roles is never granted.
                if (group.isEnablingStatus() && group.getUserList().contains(username)) {
                    for (String role : group.getRoleList()) {
                        // Check if role is enabled
                        for (UserRole userRole : missionDetails.getUserRoleList()) {
                            if (userRole.getName().equals(role)) {
                                if (userRole.isEnablingStatus()) // Add role to set if enabled
                                {
                                    rolesSet.add(role);
                                }
                                // Only the first mission role with a matching name decides,
                                // whether or not it is enabled.
                                break; //Break loop if role found
                            }
                        }
                    }
                }
            }

            // Get role list from account
            for (UserMissionElement userMission : userAccount.getMissionList()) {
                // Roles assigned directly on the account are merged into the same set as the group
                // roles.
                if (userMission.getMissionId().equals(missionName)) {
                    for (String role : userMission.getRoleList()) {
                        // Check if role is enabled
                        for (UserRole userRole : missionDetails.getUserRoleList()) {
                            if (userRole.getName().equals(role)) {
                                if (userRole.isEnablingStatus()) // Add role to set if enabled
                                {
                                    rolesSet.add(role);
                                }
                                break; //Break loop if role found
                            }
                        }
                    }
                }
            }
        }

        // The set removes duplicates between group roles and account roles. The order of the
        // result is not defined.
        roles.getRoleElement().addAll(rolesSet);
        return roles;
    }

    /**
     * Gets a list of the specific information required to allow a dataset to be downloaded for a particular mission
     * Gets all mission details (no user specified)
     *
     * @param mission the mission
     * @return MissionDetailsList - list of the mission details
     */
    public MissionDetailsList getMissionDetails(String mission) throws EddsException {
        return getMissionDetails(mission, null);
    }

    /**
     * Gets a list of the specific information required to allow a dataset to be downloaded for a particular mission
     *
     * @param mission the mission
     * @param user    the user requesting mission details (filters on privileges)
     * @return MissionDetailsList
     */
    public MissionDetailsList getMissionDetails(String mission, String user) throws EddsException {
        // With no user, nothing is filtered. Internal callers such as the login and role checks
        // rely on this to see every group and role.
        boolean skipPrivilegeCheck = (user == null);
        MissionDetailsList missionDetails = new MissionDetailsList();
        UserAccountDetails userAccountdetails = null;
        if (!skipPrivilegeCheck) {
            // Resolving the user first means an unknown user fails with "User not found" before
            // the mission is looked up.
            userAccountdetails = getUserAccountDetails(user);
        }
        MissionDto missionDto = missionDao.getMission(mission);
        if (missionDto == null) {
            // A missing mission throws rather than returning empty details. This also fails the
            // login loop for any mission listed but not found.
            throw new LdapException("Mission " + mission + " could not be found in LDAP");
        }
        if (missionDto.getDomains() != null) {
            missionDetails.getDomainList().addAll(missionDto.getDomains());
        }
        if (missionDto.getMaxDiskSpace() != null) {
            missionDetails.setMaxDiskSpace(missionDto.getMaxDiskSpace());
        }
        if (missionDto.getUsedDiskSpace() != null) {
            missionDetails.setDiskSpaceUsed(missionDto.getUsedDiskSpace());
        }
        // Each section is filled only when the user holds the matching privilege. Otherwise its
        // list is left empty, not omitted.
        if (skipPrivilegeCheck || userManagementAuthorisationHelper.isAuthorisedForMissionAccessSets(userAccountdetails, mission)) {
            List<DataAccessSetDto> dataAccessSets = dataAccessSetDao.getAllDataAccessSets(mission);
            for (DataAccessSetDto dataAccessSet : dataAccessSets) {
                missionDetails.getDataAccessDataList().add(dataAccessSet.getAsDataAccessData());
            }
        }
        if (skipPrivilegeCheck || userManagementAuthorisationHelper.isAuthorisedForMissionOperationDataSets(userAccountdetails, mission)) {
            List<OperationDataSetDto> operationDataSets = operationDataSetDao.getAllOperationDataSets(mission);
            for (OperationDataSetDto operationSet : operationDataSets) {
                missionDetails.getOperationSetDataList().add(operationSet.getAsOperationSetData());
            }
        }
        if (skipPrivilegeCheck || userManagementAuthorisationHelper.isAuthorisedForMissionQuotaSets(userAccountdetails, mission)) {
            List<QuotaSetDto> quotaSets = quotaSetDao.getAllQuotaSets(mission);
            for (QuotaSetDto quotaSet : quotaSets) {
                missionDetails.getQuotaSetDataList().add(quotaSet.getAsQuotaSetData());
            }
        }
        if (skipPrivilegeCheck || userManagementAuthorisationHelper.isAuthorisedForMissionGroups(userAccountdetails, mission)) {
            List<GroupDto> groups = groupDao.getAllGroups(mission);
            for (GroupDto group : groups) {
                missionDetails.getGroupDataList().add(group.getAsGroupData());
            }
        }
        if (skipPrivilegeCheck || userManagementAuthorisationHelper.isAuthorisedForMissionRoles(userAccountdetails, mission)) {
            List<UserRole> roles = getMissionRoles(mission);
            // Empty-list safety. getMissionRoles never returns null itself.
            if (roles != null) {
                missionDetails.getUserRoleList().addAll(roles);
            }
        }
        return missionDetails;
    }

    /**
     * Gets the roles for the given mission.
     *
     * @param mission The Mission
     * @return List<UserRole>
     */
    public List<UserRole> getMissionRoles(String mission) {
        List<UserRole> missionRoles = new ArrayList<>();
        List<RoleDto> roles = roleDao.getAllRoles(mission);
        for (RoleDto role : roles) {
            missionRoles.add(role.getAsUserRole());
        }
        return missionRoles;
    }

    /**
     * Gets a user account details element (account details element, mission list element and contacts details element)
     * for the given user,
     *
     * @param username the user name
     * @return UserAccountDetails containing details of the user
     * @throws LdapException if the user is not found or its dates cannot be parsed
     */
    public UserAccountDetails getUserAccountDetails(String username) throws LdapException {
        UserAccountDetails result = null;
        EddsUserDto eddsUserDto = eddsUserDao.getEddsUser(username);

        if (eddsUserDto == null) {
            throw new LdapException("User not found in LDAP");
        } else {
            try {
                // The account's own fields are converted first. Mission elements and contacts are
                // then appended to the lists of the same object.
                result = eddsUserDto.getAsUserAccountDetails();

                // get missions and roles for user
                for (EddsUserMissionDto mission : eddsUserMissionDao.getEddsUserMissionDetails(username).values()) {
                    UserMissionElement missionElem = mission.getAsUserMissionElement();
                    // Roles are looked up per user and mission pair, so each mission element holds
                    // only that mission's roles.
                    List<EddsUserRoleDto> userRoles = eddsUserRoleDao.getEddsUserRoleDetails(username, mission.getMissionId());
                    for (EddsUserRoleDto userRole : userRoles) {
                        missionElem.getRoleList().add(userRole.getRoleId());
                    }
                    result.getMissionList().add(missionElem);
                }

                // get contacts for user
                for (EddsUserContactDto userContact : eddsUserContactDao.getEddsUserContactDetails(username).values()) {
                    result.getContactDetailsList().add(userContact.getAsContactDetailsElement());
                }

            } catch (DatatypeConfigurationException e) {
                // Date conversion failures from any of the DTOs are reported as a single LDAP
                // error.
                throw new LdapException("Unable to parse date for user in LDAP", e);
            }
        }

        return result;
    }

    /**
     * Gets a list of users visible to the provided username.  If the username is for an admin
     * then all users are visible, otherwise only users within the missions for which the given user is a mission
     * administrator for is returned.
     *
     * @param username the username to use to filter the response list.
     * @param includeAll whether all users should be returned if the user is authorised to see them
     * @return UsersList containing all the users that should be visible to the provided user.
     */
    public UsersList getUsers(String username, boolean includeAll) throws LdapException, DatatypeConfigurationException {
        UsersList users = new UsersList();
        UserAccountDetails userAccountDetails = getUserAccountDetails(username);

        boolean canSeeOtherUsers = userManagementAuthorisationHelper.isAuthorisedToSeeUsers(userAccountDetails);

        // An EDDS administrator sees all users even when includeAll is false. Other authorised
        // users see all users only when includeAll is set.
        if ((includeAll && canSeeOtherUsers) || (userAccountDetails.isEddsAdminUser() != null && userAccountDetails.isEddsAdminUser())) {
            for (EddsUserDto eddsUserDto : eddsUserDao.getAllEddsUsers()) {
                users.getUsersListElement().add(eddsUserDto.getName());
            }
        } else {
            Set<String> userSet = new HashSet<>();
            // The requesting user is always in the result, even with no admin missions. The set
            // drops duplicates when a user matches by several missions.
            userSet.add(username);
            if (userAccountDetails.getMissionAdminList() != null && !userAccountDetails.getMissionAdminList().isEmpty()) {
                for (EddsUserDto eddsUserDto : eddsUserDao.getAllEddsUsers()) {
                    // add other users that have no missions but mission administrators list matches
                    if (!eddsUserDto.isEddsAdminUser() && eddsUserDto.getMissionAdminList() != null
                            && eddsUserMissionDao.getEddsUserMissionDetails(eddsUserDto.getName()).values().isEmpty()
                            && !userAccountDetails.getMissionAdminList().stream()
                            .filter(eddsUserDto.getMissionAdminList()::contains).collect(Collectors.toList()).isEmpty()) {
                        userSet.add(eddsUserDto.getName());
                    }
                    // add any users matching user's admin missions
                    for (EddsUserMissionDto mission : eddsUserMissionDao.getEddsUserMissionDetails(eddsUserDto.getName()).values()) {
                        // Any user assigned to a mission that the requester administers is
                        // visible, whatever that user's roles.
                        if (userAccountDetails.getMissionAdminList().contains(mission.getMissionId())) {
                            userSet.add(eddsUserDto.getName());
                        }
                    }
                }
            }
            users.getUsersListElement().addAll(userSet);
        }

        return users;
    }

    /**
     * Get priority of the role within each mission
     *
     * @param role    role name
     * @param mission mission name
     * @return role's priority
     */
    public Integer getPriorityForRole(String role, String mission) throws LdapException {
        // Priority 9 is returned when the role or the mission is null or empty. The DAO is
        // consulted only when both are given.
        Integer priority = 9;
        if ((role != null && !role.isEmpty()) && (mission != null && !mission.isEmpty())) {
            RoleDto roleDto = roleDao.getRole(mission, role);

            if (roleDto == null) {
                // A given role that is not found throws, instead of falling back to the default
                // priority.
                throw new LdapException("Role " + role + " could not be found in LDAP");
            } else {
                priority = roleDto.getPriority();
            }
        }

        return priority;
    }

    /**
     * Set maxIncorrectLogins
     *
     * @param maxIncorrectLogins
     */
    public void setMaxIncorrectLogins(String maxIncorrectLogins) {
        // Replaces the injected property value. The new value is parsed as an integer at the next
        // failed login, so it must be numeric.
        this.maxIncorrectLogins = maxIncorrectLogins;
    }

}
