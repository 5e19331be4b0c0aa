package esa.egos.edds.ldap.update;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.common.PasswordHelper;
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
import esa.egos.edds.ldap.dao.UsedQuotaDao;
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
import esa.egos.edds.ldap.dto.UsedQuotaDto;
import esa.egos.edds.messaging.JmsMessageSender;
import esa.egos.edds.model.AccountRequest;
import esa.egos.edds.model.AccountRequestMessagePart;
import esa.egos.edds.model.ContactDetailsElement;
import esa.egos.edds.model.DataAccessData;
import esa.egos.edds.model.Group;
import esa.egos.edds.model.GroupData;
import esa.egos.edds.model.MissionData;
import esa.egos.edds.model.ObjectFactory;
import esa.egos.edds.model.OperationSetData;
import esa.egos.edds.model.QuotaSetData;
import esa.egos.edds.model.UserAccountCreate;
import esa.egos.edds.model.UserAccountDetails;
import esa.egos.edds.model.UserAttributes;
import esa.egos.edds.model.UserMissionElement;
import esa.egos.edds.model.UserRole;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.ldap.NameNotFoundException;
import org.springframework.stereotype.Component;

@Component
public class LdapManagementHelper {

  public static final int NUMBER_OF_PREVIOUS_PASSWORDS_TO_STORE = 5;
  private static final String DEFAULT_PASSWORD = "password";

  private static final String DEFAULT_ACCOUNT_DESC = "Default Admin Account";

  private static final String DEFAULT_USER = "admin";

  private static final Logger logger = Logger.getLogger(LdapManagementHelper.class);

  @Autowired
  private EddsUserDao eddsUserDao;

  @Autowired
  private EddsUserContactDao eddsUserContactDao;

  @Autowired
  private EddsUserMissionDao eddsUserMissionDao;

  @Autowired
  private EddsUserRoleDao eddsUserRoleDao;

  @Autowired
  private UsedQuotaDao usedQuotaDao;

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
  private JmsMessageSender messageSender;

  @Value("${FTP_LINUX_ACCOUNT_NAME:edds}")
  private String ftpLinuxAccountName;

  @Value("${FTP_LINUX_ACCOUNT_ID:1061}")
  private String ftpLinuxAccountId;

  @Value("${FTP_LINUX_GROUP_ID:100}")
  private String ftpLinuxGroupId;

  @Value("${esa.egos.edds.delivery_manager.users_dir:#{null}}")
  private String deliveryManagerUsersDir;

  /**
   * Create a new mission role entry in LDAP.
   *
   * @param role role to create
   */
  public void createRole(UserRole role, String mission) {
    RoleDto roleDto = new RoleDto();
    roleDto.mergeOperationSetData(role);
    roleDao.insertRole(mission, roleDto);
  }

  /**
   * Update an existing role in LDAP.
   *
   * @param role role update details
   */
  public void updateRole(UserRole role, String mission) {
    RoleDto roleDto = new RoleDto();
    roleDto.mergeOperationSetData(role);

    RoleDto currentRole = roleDao.getRole(mission, roleDto.getRoleName());

    // The previous quota set list must be read before roleDao.updateRole at the end overwrites it.
    // It is the only record of which sets were added or removed.
    List<String> oldQuotaSets = currentRole.getQuotaSetList();
    // Delete entries for quota sets that are no longer associated with the role
    if (oldQuotaSets != null) {
      for (String oldQuotaSet : oldQuotaSets) {
        if (!role.getQuotaSet().contains(oldQuotaSet)) {
          // If a quota set has been removed, and there are users for which the
          // role is still assigned, and an entry exists for that
          // quota set, then delete it
          List<EddsUserDto> allUserData = eddsUserDao.getAllEddsUsers();
          for (EddsUserDto userData : allUserData) {
            // Any role held by the user in this mission makes a lookup worthwhile. The used quota
            // lookup below is keyed by this role, so entries of other roles are not touched.
            if (!eddsUserRoleDao.getEddsUserRoleDetails(userData.getName(), mission).isEmpty()) {
              if (usedQuotaDao.getUsedQuota(userData.getName(), mission, roleDto.getRoleName(),
                  oldQuotaSet) != null) {
                usedQuotaDao.deleteUsedQuota(userData.getName(), mission, roleDto.getRoleName(),
                    oldQuotaSet);
              }
            }
          }
        }
      }
    }

    // Create empty used quota entries for all new quota sets
    for (String newQuotaSet : role.getQuotaSet()) {
      // A null previous list means every quota set in the request is new.
      if ((oldQuotaSets == null) || !oldQuotaSets.contains(newQuotaSet)) {
        // Create entries for that quotaset for all that have the role
        List<EddsUserDto> allUserData = eddsUserDao.getAllEddsUsers();
        for (EddsUserDto userData : allUserData) {
          // Only users holding this exact role get a zeroed entry for the added quota set.
          if (eddsUserRoleDao.getEddsUserRole(userData.getName(), mission,
              roleDto.getRoleName()) != null) {
            usedQuotaDao.insertUsedQuota(userData.getName(), mission, roleDto.getRoleName(),
                createEmptyQuotaUsage(newQuotaSet));
          }
        }
      }
    }

    // Runs after the quota bookkeeping so the old quota set list stays readable above.
    roleDao.updateRole(mission, roleDto);
  }

  /**
   * Suspend an existing role in LDAP.
   *
   * @param roleName role to suspend
   */
  public void suspendRole(String roleName, String mission) {
    roleDao.suspendRole(mission, roleName);
  }

  /**
   * Resume an existing role in LDAP.
   *
   * @param roleName role to resume
   */
  public void resumeRole(String roleName, String mission) {
    roleDao.resumeRole(mission, roleName);
  }

  /**
   * Delete an existing user role in LDAP.
   *
   * @param userRole role to delete
   */
  public void deleteRole(String userRole, String mission) {
    // Ensure there are no user assignments for the role
    List<EddsUserDto> allUserData = eddsUserDao.getAllEddsUsers();
    // User role assignments are removed first, so no user keeps a role that no longer exists in
    // LDAP.
    for (EddsUserDto userData : allUserData) {
      if (eddsUserRoleDao.getEddsUserRole(userData.getName(), mission, userRole)
          != null) {
        eddsUserRoleDao.deleteEddsUserRole(userData.getName(), mission, userRole);
      }
    }
    // Remove the role from any groups it was in and update or delete the group
    for (GroupDto group : groupDao.getAllGroups(mission)) {
      if (group.getRoleList() != null && group.getRoleList().contains(userRole)) {
        List<String> roles = group.getRoleList();
        // The list is modified in place. setRoleList then stores it on the same group object, and
        // the emptiness check reads the updated list.
        roles.remove(userRole);
        group.setRoleList(roles);
        // A group left with no roles grants nothing. It is deleted and a delete message is sent so
        // that listeners on the user management topic drop it as well.
        if (group.getRoleList().isEmpty()) {
          // Group now has no roles it is not needed anymore
          deleteGroupData(group.getGroupName(), mission);
          // Send a group delete message
          ObjectFactory factory = new ObjectFactory();
          AccountRequestMessagePart xmlRequest = factory.createAccountRequestMessagePart();
          xmlRequest.setMissionId(mission);
          AccountRequest request = factory.createAccountRequest();
          Group groupRequest = factory.createGroup();
          groupRequest.setDelete(group.getGroupName());
          request.setGroup(groupRequest);
          xmlRequest.setAccountRequest(request);
          Map<String, Object> header = new HashMap<String, Object>();
          header.put("MISSION_NAME", mission);
          header.put("groups", "groups");
          // The same group delete message is built in deleteUser. Keep the MISSION_NAME and groups
          // headers in step between the two.
          messageSender.send(true, false, "esa.egos.edds.updates.usermanagement", xmlRequest,
              header);
        } else {
          // Update the group
          updateGroup(group, mission, false);
        }
      }
    }
    // The role itself is deleted last, after every reference to it from users and groups has been
    // cleared.
    roleDao.deleteRole(mission, userRole);
  }

  /**
   * Create empty used quota entry for the given quota set name.
   *
   * @param quotaSetName name of quota set
   * @return empty UsedQuotaDto instance
   */
  protected UsedQuotaDto createEmptyQuotaUsage(String quotaSetName) {
    UsedQuotaDto usedQuota = new UsedQuotaDto();
    usedQuota.setQuotaSetName(quotaSetName);
    usedQuota.setRequestsInPeriod(Long.valueOf(0));
    usedQuota.setDataInPeriod(Long.valueOf(0));
    usedQuota.setDiskSpaceUsed(Long.valueOf(0));
    Date timeNow = new Date();
    usedQuota.setRequestsLastUpdated(timeNow);
    usedQuota.setDataLastUpdated(timeNow);
    return usedQuota;
  }

  /**
   * Create a new user account in LDAP.
   *
   * @param accountData account request data to process
   * @throws EddsException if the account cannot be created
   */
  public void createNewEddsUser(UserAccountCreate accountData) throws EddsException {
    EddsUserDto eddsUserDto = new EddsUserDto();
    eddsUserDto.mergeUserAccountCreate(accountData);
    eddsUserDto.setUid(ftpLinuxAccountName);
    // Throws NumberFormatException if the configured account or group id is not numeric. The
    // defaults are 1061 and 100.
    eddsUserDto.setUidNumber(Integer.parseInt(ftpLinuxAccountId));
    eddsUserDto.setGidNumber(Integer.parseInt(ftpLinuxGroupId));

    // deliveryManagerUsersDir defaults to null when the property is not set. Paths.get then throws
    // NullPointerException.
    Path homeDir = Paths.get(deliveryManagerUsersDir, accountData.getName());
    eddsUserDto.setHomeDirectory(homeDir.toString());

    eddsUserDto.setUserPasswordLastChangedDate(new Date());

    // The user entry is inserted before its contacts, missions and roles, which are stored under
    // that user's name.
    eddsUserDao.insertEddsUser(eddsUserDto);

    // Add contact details to LDAP
    for (ContactDetailsElement contact : accountData.getContactDetailsList()) {
      EddsUserContactDto eddsUserContactDto = new EddsUserContactDto();
      eddsUserContactDto.mergeUserAccountCreate(contact);
      eddsUserContactDao.insertEddsUserContact(accountData.getName(), eddsUserContactDto);
    }

    // Add mission details to LDAP
    for (UserMissionElement mission : accountData.getMissionList()) {
      EddsUserMissionDto eddsUserMissionDto = new EddsUserMissionDto();
      eddsUserMissionDto.mergeUserMissionElement(mission);
      eddsUserMissionDao.insertEddsUserMission(accountData.getName(), eddsUserMissionDto);

      for (String role : mission.getRoleList()) {
        // Insert role and associated used quotas
        EddsUserRoleDto eddsUserRoleDto = new EddsUserRoleDto();
        eddsUserRoleDto.setRoleId(role);
        eddsUserRoleDto.setAssignedFromGroup(false);
        eddsUserRoleDao.insertEddsUserRole(accountData.getName(), mission.getMissionId(),
            eddsUserRoleDto);
        // Determine all quota sets for role and create empty used quota entries
        List<String> quotaSets = roleDao.getRole(mission.getMissionId(), role).getQuotaSetList();
        if (quotaSets != null) {
          for (String quotaSet : quotaSets) {
            usedQuotaDao.insertUsedQuota(eddsUserDto.getName(), mission.getMissionId(), role,
                createEmptyQuotaUsage(quotaSet));
          }
        }
      }
    }
  }

  /**
   * Update a single user account.
   *
   * @param accountData data for the account to be updated
   * @throws EddsException if the account cannot be updated
   */
  public void updateUserAccount(UserAccountDetails accountData) throws EddsException {

    EddsUserDto eddsUserDto = new EddsUserDto();
    eddsUserDto.mergeUserAccountDetails(accountData);
    eddsUserDao.updateEddsUser(eddsUserDto);

    // Contacts are reconciled by id. Ids missing from the request are deleted, shared ids are
    // updated, and new ids are inserted.
    Map<String, EddsUserContactDto> existingContacts =
        eddsUserContactDao.getEddsUserContactDetails(accountData.getName());
    Map<String, EddsUserContactDto> newContacts = new HashMap<String, EddsUserContactDto>();
    for (ContactDetailsElement element : accountData.getContactDetailsList()) {
      EddsUserContactDto newContact = new EddsUserContactDto();
      newContact.mergeUserAccountCreate(element);
      newContacts.put(element.getId(), newContact);
    }

    // Duplicate contact ids in the request collapse to the last one, because the map keeps one
    // entry per id.
    for (String existingContactName : existingContacts.keySet()) {
      if (!newContacts.containsKey(existingContactName)) {
        eddsUserContactDao.deleteEddsUserContact(accountData.getName(), existingContactName);
      } else {
        eddsUserContactDao.updateEddsUserContact(accountData.getName(),
            newContacts.get(existingContactName));
      }
    }
    for (Map.Entry<String, EddsUserContactDto> element : newContacts.entrySet()) {
      if (!existingContacts.containsKey(element.getKey())) {
        eddsUserContactDao.insertEddsUserContact(accountData.getName(), element.getValue());
      }
    }

    Map<String, EddsUserMissionDto> existingMissions =
        eddsUserMissionDao.getEddsUserMissionDetails(accountData.getName());
    Map<String, EddsUserMissionDto> newMissions = new HashMap<String, EddsUserMissionDto>();
    Map<String, ArrayList<String>> newMissionRolesMap = new HashMap<String, ArrayList<String>>();
    Map<String, ArrayList<String>> existingMissionRolesMap = new HashMap<String, ArrayList<String>>();
    for (String mission : existingMissions.keySet()) {
      List<EddsUserRoleDto> roleList =
          eddsUserRoleDao.getEddsUserRoleDetails(accountData.getName(), mission);
      ArrayList<String> roles = new ArrayList<String>();
      for (EddsUserRoleDto role : roleList) {
        roles.add(role.getRoleId());
      }
      existingMissionRolesMap.put(mission, roles);
    }
    // Duplicate mission ids in the request collapse to the last one. Its role list replaces any
    // earlier one.
    for (UserMissionElement element : accountData.getMissionList()) {
      EddsUserMissionDto newMission = new EddsUserMissionDto();
      newMission.mergeUserMissionElement(element);
      newMissions.put(element.getMissionId(), newMission);
      ArrayList<String> roles = new ArrayList<String>();
      roles.addAll(element.getRoleList());
      newMissionRolesMap.put(element.getMissionId(), roles);
    }

    for (String existingMissionName : existingMissions.keySet()) {
      if (!newMissions.containsKey(existingMissionName)) {
        // Delete the roles not assigned from a group; the mission is kept (as derived from a
        // group) if any group-assigned role remains
        boolean allRolesRemoved = true;
        // Every mission key in existingMissions was given a list in existingMissionRolesMap, so
        // this lookup is never null.
        for (String role : existingMissionRolesMap.get(existingMissionName)) {
          EddsUserRoleDto roleInfo = eddsUserRoleDao.getEddsUserRole(eddsUserDto.getName(),
              existingMissionName, role);
          // A role with no entry, or one assigned directly, is deleted. A group-assigned role is
          // kept because the group still grants it after the mission is dropped from the request.
          if (roleInfo == null || !roleInfo.isAssignedFromGroup()) {
            eddsUserRoleDao.deleteEddsUserRole(eddsUserDto.getName(), existingMissionName, role);
          } else {
            allRolesRemoved = false;
          }
        }

        // The mission entry is removed only when no group-assigned role remains. Otherwise it is
        // kept and marked as assigned from a group, so a later group change can clean it up.
        if (allRolesRemoved) {
          eddsUserMissionDao.deleteEddsUserMission(accountData.getName(), existingMissionName);
        } else {
          EddsUserMissionDto eddsUserMissionDto = new EddsUserMissionDto();
          eddsUserMissionDto.setMissionId(existingMissionName);
          eddsUserMissionDto.setAssignedFromGroup(true);
          eddsUserMissionDao.updateEddsUserMission(eddsUserDto.getName(), eddsUserMissionDto);
        }

      } else {
        eddsUserMissionDao.updateEddsUserMission(accountData.getName(),
            newMissions.get(existingMissionName));
        // Remove any roles
        // Note this does not remove roles the user still gets from a group
        List<String> rolesToRemove = new ArrayList<String>();
        for (String role : existingMissionRolesMap.get(existingMissionName)) {
          // Missions in both the stored and the requested sets have a roles list in
          // newMissionRolesMap, so this lookup is never null.
          if (!newMissionRolesMap.get(existingMissionName).contains(role)) {
            rolesToRemove.add(role);
            // A role dropped from the request is kept if any group the user belongs to in this
            // mission still grants it. It is then re-marked as assigned from a group instead of
            // being deleted.
            for (GroupDto group : groupDao.getAllGroups(existingMissionName)) {
              if (group.getUserList() != null && group.getUserList().contains(eddsUserDto.getName())) {
                if (group.getRoleList() != null && group.getRoleList().contains(role)) {
                  // Removes the entry added just above. The role stays on the user but is now
                  // owned by the group.
                  rolesToRemove.remove(role);
                  EddsUserRoleDto eddsUserRoleDto = new EddsUserRoleDto();
                  eddsUserRoleDto.setRoleId(role);
                  eddsUserRoleDto.setAssignedFromGroup(true);
                  eddsUserRoleDao.updateEddsUserRole(eddsUserDto.getName(),
                      existingMissionName, eddsUserRoleDto);
                }
              }
            }
          }
        }
        for (String role : rolesToRemove) {
          eddsUserRoleDao.deleteEddsUserRole(eddsUserDto.getName(), existingMissionName, role);
        }
      }
    }

    // Runs after the removal pass, so the roles looked up here reflect the state read at the
    // start, not the deletions made above.
    for (String mission : newMissions.keySet()) {
      if (!existingMissions.containsKey(mission)) {
        // New mission
        EddsUserMissionDto newUserMissionDto = newMissions.get(mission);
        eddsUserMissionDao.insertEddsUserMission(accountData.getName(), newUserMissionDto);
      } else {
        // Update the flag to indicate the mission not derived from a group
        EddsUserMissionDto eddsUserMissionDto = new EddsUserMissionDto();
        eddsUserMissionDto.setMissionId(mission);
        eddsUserMissionDto.setAssignedFromGroup(false);
        eddsUserMissionDao.updateEddsUserMission(eddsUserDto.getName(), eddsUserMissionDto);
      }

      // New roles for the mission
      for (String role : newMissionRolesMap.get(mission)) {
        // Check if this role already exists for this user
        if (existingMissionRolesMap.get(mission) != null && existingMissionRolesMap.get(mission).contains(role)) {
          // Already exists - so just update so it is not derived from a group
          EddsUserRoleDto eddsUserRoleDto = new EddsUserRoleDto();
          eddsUserRoleDto.setRoleId(role);
          eddsUserRoleDto.setAssignedFromGroup(false);
          eddsUserRoleDao.updateEddsUserRole(eddsUserDto.getName(), mission, eddsUserRoleDto);
          // Note that no new used quota should be required for this case as this already exists
        } else {
          // Role not assigned so need to add it
          EddsUserRoleDto eddsUserRoleDto = new EddsUserRoleDto();
          eddsUserRoleDto.setRoleId(role);
          eddsUserRoleDto.setAssignedFromGroup(false);
          eddsUserRoleDao.insertEddsUserRole(accountData.getName(), mission, eddsUserRoleDto);
          // A new role starts with zero usage for each of its quota sets. This matches what
          // createNewEddsUser and group assignment do, so every held role has a used quota entry
          // per quota set.
          List<String> quotaSets = roleDao.getRole(mission, role).getQuotaSetList();
          // Determine all quota sets for role and create empty used quota entries
          if (quotaSets != null) {
            for (String quotaSet : quotaSets) {
              usedQuotaDao.insertUsedQuota(eddsUserDto.getName(), mission, role,
                  createEmptyQuotaUsage(quotaSet));
            }
          }
        }
      }
    }
  }

  /**
   * Resume an existing user in LDAP.
   *
   * @param username name of user to resume
   */
  public void resumeUserAccount(String username) {
    eddsUserDao.resumeUserAccount(username);
  }

  /**
   * Suspend an existing user in LDAP.
   *
   * @param username name of user to suspend
   */
  public void suspendUserAccount(String username) {
    eddsUserDao.suspendUserAccount(username);
  }

  /**
   * Update incorrect logins for an existing user in LDAP.
   *
   * @param username name of user to update
   * @param value number of incorrect logins
   */
  public void updateIncorrectLogins(String username, Integer value) {
    eddsUserDao.updateIncorrectLogins(username, value);
  }

  /**
   * Updates date of last login for an existing user in LDAP.
   *
   * @param username name of user to update
   * @param date date of login
   */
  public void updateLastLogin(String username, Date date) {
    eddsUserDao.updateLastLogin(username, date);
  }

  /**
   * Records the password currently held in LDAP as the newest history entry. It must run before
   * the user entry is overwritten, otherwise the new password would be stored instead of the old
   * one.
   */
  void updateLastPasswordList(EddsUserDao userDao, String userName) {
    EddsUserDto user = userDao.getEddsUser(userName);
    String[] oldPasswords = userDao.getLastPasswords(userName);
    List<String> passwords = new ArrayList<String>();
    List<String> oldPasswordList =
        new ArrayList<String>(Arrays.asList(oldPasswords != null ? oldPasswords : new String[0]));
    String pass = user.getPassword();
    // Removing the current password before prepending it stops it being stored twice. Example:
    // current "p2" with stored [p3,p2,p1] gives [p2,p3,p1], not [p2,p3,p2,p1].
    oldPasswordList.remove(pass);
    passwords.add(pass);
    if (oldPasswords != null) {
      passwords.addAll(oldPasswordList);
    }
    // Keeps at most 5 entries (NUMBER_OF_PREVIOUS_PASSWORDS_TO_STORE), newest first. Example:
    // current "p6" with stored [p5,p4,p3,p2,p1] gives [p6,p5,p4,p3,p2].
    passwords = passwords.subList(0, Math.min(passwords.size(), NUMBER_OF_PREVIOUS_PASSWORDS_TO_STORE));
    userDao.setLastPasswords(userName, passwords.toArray(new String[0]));
  }

  /**
   * Update a subset of user attributes on an existing user.
   * @param accountData account update attributes
   * @throws EddsException if the attributes cannot be updated
   */
  public void updateUserAttributes(UserAttributes accountData) throws EddsException {
    EddsUserDto eddsUserDto = new EddsUserDto();
    eddsUserDto.mergeUserAttributes(accountData);
    // A null password means the password is left unchanged, so the history, the change date and
    // the forced-change flag are left as they are.
    if (accountData.getPassword() != null) {
      eddsUserDto.setForcePwdChange(false);
      eddsUserDto.setUserPasswordLastChangedDate(new Date());
      // Called before updateEddsUser below so the stored password read here is still the old one
      // being replaced.
      updateLastPasswordList(eddsUserDao, eddsUserDto.getName());
    }
    eddsUserDao.updateEddsUser(eddsUserDto);

    Map<String, EddsUserContactDto> existingContacts =
        eddsUserContactDao.getEddsUserContactDetails(accountData.getName());
    Map<String, EddsUserContactDto> newContacts = new HashMap<String, EddsUserContactDto>();
    for (ContactDetailsElement element : accountData.getContactDetailsList()) {
      EddsUserContactDto newContact = new EddsUserContactDto();
      newContact.mergeUserAccountCreate(element);
      newContacts.put(element.getId(), newContact);
    }
    for (String existingContactName : existingContacts.keySet()) {
      if (!newContacts.containsKey(existingContactName)) {
        eddsUserContactDao.deleteEddsUserContact(accountData.getName(), existingContactName);
      } else {
        eddsUserContactDao.updateEddsUserContact(accountData.getName(),
            newContacts.get(existingContactName));
      }
    }
    for (Map.Entry<String, EddsUserContactDto> element : newContacts.entrySet()) {
      if (!existingContacts.containsKey(element.getKey())) {
        eddsUserContactDao.insertEddsUserContact(accountData.getName(), element.getValue());
      }
    }

  }

  /**
   * Delete the data for the EDDS user.
   * @param user user to delete
   * @throws EddsException if the user cannot be deleted
   */
  public void deleteUser(String user) throws EddsException {
    // Remove the user from any groups - if this makes the group empty the whole group is deleted
    for (MissionDto mission : missionDao.getAllMissions()) {
      for (GroupDto group : groupDao.getAllGroups(mission.getMissionName())) {
        // The user is removed from each group's member list in every mission before the user entry
        // is deleted.
        if (group.getUserList() != null && group.getUserList().contains(user)) {
          List<String> users = group.getUserList();
          users.remove(user);
          group.setUserList(users);
          // A group left with no members is deleted, and a delete message is published the same
          // way as in deleteRole.
          if (group.getUserList().isEmpty()) {
            // Group now has no users it is not needed anymore
            deleteGroupData(group.getGroupName(), mission.getMissionName());
            // Send a group delete message
            ObjectFactory factory = new ObjectFactory();
            AccountRequestMessagePart xmlRequest = factory.createAccountRequestMessagePart();
            xmlRequest.setMissionId(mission.getMissionName());
            AccountRequest request = factory.createAccountRequest();
            Group groupRequest = factory.createGroup();
            groupRequest.setDelete(group.getGroupName());
            request.setGroup(groupRequest);
            xmlRequest.setAccountRequest(request);
            Map<String, Object> header = new HashMap<String, Object>();
            header.put("MISSION_NAME", mission.getMissionName());
            header.put("groups", "groups");
            messageSender.send(true, false, "esa.egos.edds.updates.usermanagement", xmlRequest,
                header);
          } else {
            updateGroup(group, mission.getMissionName(), false);
          }
        }
      }
    }
    // Runs last so that group cleanup can still look up this user's roles and missions.
    eddsUserDao.deleteEddsUser(user);
  }

  /**
   * Create a quota set entry.
   *
   * @param quotaSet quota set data
   * @throws EddsException if the quota set cannot be created
   */
  public void createNewQuotaSet(QuotaSetData quotaSet, String mission) throws EddsException {

    QuotaSetDto quotaSetDto = new QuotaSetDto();
    quotaSetDto.mergeQuotaSetData(quotaSet);
    quotaSetDao.insertQuotaSet(mission, quotaSetDto);
  }

  /**
   * Update quota set data.
   *
   * @param quotaSet quota set update data
   * @throws EddsException if the quota set cannot be updated
   */
  public void updateQuotaSet(QuotaSetData quotaSet, String mission) throws EddsException {
    QuotaSetDto quotaSetDto = new QuotaSetDto();
    quotaSetDto.mergeQuotaSetData(quotaSet);
    quotaSetDao.updateQuotaSet(mission, quotaSetDto);
  }

  /**
   * Remove the given quota set name from EDDS.
   *
   * @param quotaSet quota set to remove
   */
  public void deleteQuotaSet(String quotaSet, String mission) {
    quotaSetDao.deleteQuotaSet(mission, quotaSet);
  }

  /**
   * Create group data.
   *
   * @param groupData group data to add
   */
  public void createGroup(GroupData groupData, String mission) {
    GroupDto groupDto = new GroupDto();
    groupDto.mergeGroupData(groupData);
    groupDao.insertGroup(mission, groupDto);
    // Each member gets a group-derived mission entry only if none exists. An existing direct
    // assignment keeps its flag.
    for (String userName : groupData.getUserList()) {
      if (eddsUserMissionDao.getEddsUserMission(userName, mission) == null) {
        EddsUserMissionDto eddsUserMissionDto = new EddsUserMissionDto();
        eddsUserMissionDto.setMissionId(mission);
        eddsUserMissionDto.setAssignedFromGroup(true);
        eddsUserMissionDao.insertEddsUserMission(userName, eddsUserMissionDto);
      }
      for (String role : groupData.getRoleList()) {
        // Roles the user already holds, directly or from another group, are left as they are.
        // Their used quota entries therefore are not duplicated.
        if (eddsUserRoleDao.getEddsUserRole(userName, mission, role) == null) {
          EddsUserRoleDto eddsUserRoleDto = new EddsUserRoleDto();
          eddsUserRoleDto.setRoleId(role);
          eddsUserRoleDto.setAssignedFromGroup(true);
          eddsUserRoleDao.insertEddsUserRole(userName, mission, eddsUserRoleDto);
          RoleDto roleDto = roleDao.getRole(mission, role);
          if (roleDto.getQuotaSetList() != null) {
            for (String quotaSetName : roleDto.getQuotaSetList()) {
              UsedQuotaDto usedQuotaDto = createEmptyQuotaUsage(quotaSetName);
              usedQuotaDao.insertUsedQuota(userName, mission, role, usedQuotaDto);
            }
          }
        }
      }
      // Applied per member. A user whose assignments all existed already is still forced to change
      // password.
      if (groupData.isPwdChangeForced()) {
        eddsUserDao.forcePwdChange(userName);
      }
    }
  }

  /**
   * Update group data.
   *
   * @param groupData group data to update
   */
  public void updateGroup(GroupData groupData, String mission) {
    GroupDto groupDto = new GroupDto();
    groupDto.mergeGroupData(groupData);
    updateGroup(groupDto, mission, groupData.isPwdChangeForced());

  }

  /**
   * Remove a role assignment for a user.
   *
   * @param username name of user
   * @param mission current mission name
   * @param role name of role being removed
   * @param groupName name of group being removed
   */
  protected void removeRoleAssignment(String username, String mission, String role,
      String groupName) {
    // Only roles that were assigned from a group are removed
    EddsUserRoleDto userRole = eddsUserRoleDao.getEddsUserRole(username, mission, role);
    if (userRole != null) {
      if (!userRole.isAssignedFromGroup()) {
        return;
      }
    } else {
      return;
    }
    List<GroupDto> groups = groupDao.getAllGroups(mission);
    boolean presentInAnotherGroup = false;
    for (GroupDto group : groups) {
      // The group being changed is skipped, so its own old membership does not keep the role
      // alive.
      if (!group.getGroupName().equals(groupName)) {
        // Check if the user is still in the group and has the role
        if (group.getUserList() != null && group.getUserList().contains(username)) {
          if (group.getRoleList() != null && group.getRoleList().contains(role)) {
            presentInAnotherGroup = true;
            break;
          }
        }
      }
    }
    // The role is deleted only when no other group in the mission still gives it to this user.
    if (!presentInAnotherGroup) {
      eddsUserRoleDao.deleteEddsUserRole(username, mission, role);
    }
  }

  /**
   * Update an existing group in ldap.
   *
   * @param groupDto group to update
   * @param mission mission id
   * @param forcePwdChange change password forced
   */
  protected void updateGroup(GroupDto groupDto, String mission, Boolean forcePwdChange) {
    GroupDto existingGroupData = groupDao.getGroup(mission, groupDto.getGroupName());
    // A group stored without users or roles has nothing to clean up, so only the new assignments
    // below are applied.
    if (existingGroupData.getUserList() != null && existingGroupData.getRoleList() != null) {
      List<String> removedUsers = new ArrayList<String>(existingGroupData.getUserList());
      removedUsers.removeAll(groupDto.getUserList());
      List<String> removedRoles = new ArrayList<String>(existingGroupData.getRoleList());
      removedRoles.removeAll(groupDto.getRoleList());
      for (String user : existingGroupData.getUserList()) {
        // A removed member loses every role of the old group, not only the removed ones.
        if (removedUsers.contains(user)) {
          // User removed from group
          for (String role : existingGroupData.getRoleList()) {
            removeRoleAssignment(user, mission, role, groupDto.getGroupName());
          }
          // Once a user holds no role in the mission, the mission entry is dropped too. A directly
          // held role keeps it.
          if (eddsUserRoleDao.getEddsUserRoleDetails(user, mission).isEmpty()) {
            eddsUserMissionDao.deleteEddsUserMission(user, mission);
          }
        } else {
          // User still exists so need to make sure roles are the same
          // Find the roles that were removed (and thus may need to be deleted for user)
          for (String role : removedRoles) {
            removeRoleAssignment(user, mission, role, groupDto.getGroupName());
          }
          if (eddsUserRoleDao.getEddsUserRoleDetails(user, mission).isEmpty()) {
            eddsUserMissionDao.deleteEddsUserMission(user, mission);
          }
        }
      }
    }
    // The group is stored after the cleanup, because removeRoleAssignment reads the other groups.
    // This one is excluded by name, so it does not matter whether it holds the old or new lists.
    groupDao.updateGroup(mission, groupDto);
    // Now add the new assignments (note if there is an existing user/role assignment it is
    // silently ignored)
    for (String userName : groupDto.getUserList()) {
      if (eddsUserMissionDao.getEddsUserMission(userName, mission) == null) {
        EddsUserMissionDto eddsUserMissionDto = new EddsUserMissionDto();
        eddsUserMissionDto.setMissionId(mission);
        eddsUserMissionDto.setAssignedFromGroup(true);
        eddsUserMissionDao.insertEddsUserMission(userName, eddsUserMissionDto);
      }
      for (String role : groupDto.getRoleList()) {
        if (eddsUserRoleDao.getEddsUserRole(userName, mission, role) == null) {
          EddsUserRoleDto eddsUserRoleDto = new EddsUserRoleDto();
          eddsUserRoleDto.setAssignedFromGroup(true);
          eddsUserRoleDto.setRoleId(role);
          eddsUserRoleDao.insertEddsUserRole(userName, mission, eddsUserRoleDto);
          // Determine all quota sets for role and create empty used quota entries
          List<String> quotaSets = roleDao.getRole(mission, role).getQuotaSetList();
          if (quotaSets != null) {
            for (String quotaSet : quotaSets) {
              usedQuotaDao
                  .insertUsedQuota(userName, mission, role, createEmptyQuotaUsage(quotaSet));
            }
          }
        }
      }
      // forcePwdChange is a Boolean. Unboxing a null value here throws NullPointerException.
      if (forcePwdChange) {
        eddsUserDao.forcePwdChange(userName);
      }
    }
  }

  /**
   * Suspend group data.
   *
   * @param groupName name of group to suspend
   * @param mission name of mission
   */
  public void suspendGroup(String groupName, String mission) {
    groupDao.suspendGroup(mission, groupName);
  }

  /**
   * Resume group data.
   *
   * @param groupName name of group to resume
   * @param mission name of mission
   */
  public void resumeGroup(String groupName, String mission) {
    groupDao.resumeGroup(mission, groupName);
  }

  /**
   * Delete group data and associated roles.
   *
   * @param groupName name of group to delete
   * @param mission name of mission to delete
   */
  public void deleteGroupData(String groupName, String mission) {
    // A missing group is tolerated here, but deleteGroup below is still called for it.
    GroupDto existingGroupData = groupDao.getGroup(mission, groupName);
    if (existingGroupData != null
        && existingGroupData.getUserList() != null && existingGroupData.getRoleList() != null) {
      for (String user : existingGroupData.getUserList()) {
        if (existingGroupData.getRoleList() != null) {
          for (String role : existingGroupData.getRoleList()) {
            removeRoleAssignment(user, mission, role, groupName);
          }
        }
        // A user whose last role in the mission came from this group also loses the mission entry.
        if (eddsUserRoleDao.getEddsUserRoleDetails(user, mission).isEmpty()) {
          eddsUserMissionDao.deleteEddsUserMission(user, mission);
        }
      }
    }
    groupDao.deleteGroup(mission, groupName);
  }

  /**
   * Create an operation dataset.
   *
   * @param operationData operation dataset to be created
   * @param missionId mission id
   */
  public void createOperationSet(OperationSetData operationData, String missionId) {
    OperationDataSetDto operationDataSetDto = new OperationDataSetDto();
    operationDataSetDto.mergeOperationSetData(operationData);
    operationDataSetDao.insertOperationDataSet(missionId, operationDataSetDto);
  }

  /**
   * Updates an operation set.
   *
   * @param operationData update details
   * @param missionId mission id
   */
  public void update(OperationSetData operationData, String missionId) {
    OperationDataSetDto operationDataSetDto = new OperationDataSetDto();
    operationDataSetDto.mergeOperationSetData(operationData);
    operationDataSetDao.updateOperationDataSet(missionId, operationDataSetDto);
  }

  /**
   * Deletes the particular operation set data.
   *
   * @param operationDataName name of the operation set
   * @param missionId mission id
   */
  public void deleteOperationSetData(String operationDataName, String missionId) {
    operationDataSetDao.deleteOperationDataSet(missionId, operationDataName);
  }

  /**
   * Creates the data access object and stores in ldap database.
   *
   * @param dataAccess data access data
   * @param missionId mission id
   */
  public void createDataAccessSet(DataAccessData dataAccess, String missionId) {
    DataAccessSetDto dataAccessSetDto = new DataAccessSetDto();
    dataAccessSetDto.mergeDataAccessSet(dataAccess);
    dataAccessSetDao.insertDataAccessSet(missionId, dataAccessSetDto);
  }

  /**
   * Update the data access set data.
   *
   * @param dataAccess data access data
   * @param missionId mission id
   */
  public void updateDataAccessSet(DataAccessData dataAccess, String missionId) {
    DataAccessSetDto dataAccessSetDto = new DataAccessSetDto();
    dataAccessSetDto.mergeDataAccessSet(dataAccess);
    dataAccessSetDao.updateDataAccessSet(missionId, dataAccessSetDto);
  }

  /**
   * Deletes the particular data access data.
   *
   * @param dataAccessName name of the data access
   * @param missionId mission id
   */
  public void deleteDataAccessData(String dataAccessName, String missionId) {
    dataAccessSetDao.deleteDataAccessSet(missionId, dataAccessName);
  }

  /**
   * Create a mission with the given mission name.
   *
   * @param missionData mission data
   */
  public void createMission(MissionData missionData) {
    MissionDto missionDto = new MissionDto();
    missionDto.mergeOperationSetData(missionData);
    missionDao.insertMission(missionDto);
  }

  /**
   * Deletes the particular mission data.
   *
   * @param missionName name of the mission
   * @throws EddsException  Throws eddsException
   * @throws DatatypeConfigurationException  Throws DatatypeConfigurationException
   */
  public void deleteMissionData(String missionName)
      throws EddsException, DatatypeConfigurationException {
    List<EddsUserDto> userAccounts = eddsUserDao.getAllEddsUsers();
    for (EddsUserDto userAccount : userAccounts) {
      // Rebuilds each user's full account details, including contacts, missions and roles, so
      // updateUserAccount can apply the same reconciliation as a normal account update.
      UserAccountDetails userAccountDetails = userAccount.getAsUserAccountDetails();
      Map<String, EddsUserContactDto> contactDetails =
          eddsUserContactDao.getEddsUserContactDetails(userAccount.getName());

      for (EddsUserContactDto contact : contactDetails.values()) {
        userAccountDetails.getContactDetailsList().add(contact.getAsContactDetailsElement());
      }

      Map<String, EddsUserMissionDto> missionDetails =
          eddsUserMissionDao.getEddsUserMissionDetails(userAccount.getName());

      for (EddsUserMissionDto mission : missionDetails.values()) {
        UserMissionElement missionElem = mission.getAsUserMissionElement();
        List<EddsUserRoleDto> roleDetails =
            eddsUserRoleDao.getEddsUserRoleDetails(userAccount.getName(), mission.getMissionId());

        for (EddsUserRoleDto role : roleDetails) {
          missionElem.getRoleList().add(role.getRoleId());
        }
        userAccountDetails.getMissionList().add(missionElem);
      }

      boolean updateRequired = false;

      if (userAccount.getMissionAdminList() != null
          && userAccount.getMissionAdminList().contains(missionName)) {
        // Admin rights for the deleted mission are removed from the rebuilt details.
        userAccountDetails.getMissionAdminList().remove(missionName);
        updateRequired = true;
      }

      Iterator<UserMissionElement> iter = userAccountDetails.getMissionList().iterator();
      while (iter.hasNext()) {
        UserMissionElement missionElem = iter.next();
        // Delete the mission entry
        if (missionElem.getMissionId().equals(missionName)) {
          // Removing the mission from the request makes updateUserAccount delete its direct roles.
          // Group-derived roles and the mission entry may remain, which the explicit delete below
          // handles.
          iter.remove();
          updateRequired = true;
        }
      }

      if (updateRequired) {
        updateUserAccount(userAccountDetails);
      }
      if (missionDetails.containsKey(missionName)) {
        // The mission entry may already be gone after updateUserAccount, so a
        // NameNotFoundException is logged and ignored.
        try {
          eddsUserMissionDao.deleteEddsUserMission(userAccount.getName(), missionName);
        } catch (NameNotFoundException e) {
          logger.trace("Failed to delete user mission assignment - maybe already removed", e);
        }
      }
    }

    // Now delete all groups
    List<GroupDto> groups = groupDao.getAllGroups(missionName);
    // Groups are deleted directly without deleteGroupData, because users' assignments for this
    // mission were already cleared above.
    for (GroupDto group : groups) {
      groupDao.deleteGroup(missionName, group.getGroupName());
    }

    // The mission is deleted last, after every user and group reference to it has been removed.
    missionDao.deleteMission(missionName);
  }

  /**
   * Update the mission data.
   *
   * @param missionData reflects the updated mission data
   */
  public void updateMission(MissionData missionData) {
    MissionDto missionDto = new MissionDto();
    missionDto.mergeOperationSetData(missionData);

    missionDao.updateMission(missionDto);
  }


  /**
   * Create the default admin user if no users exist.
   * @throws EddsException exception in case password cannot be encrypted.
   */
  public void createDefaultUser() throws EddsException {

    try {
      // The admin account is created only when the directory holds no users at all. An existing
      // admin with any other name also prevents it.
      if (eddsUserDao.getAllEddsUsers().isEmpty()) {
        EddsUserDto eddsUserDto = new EddsUserDto();
        eddsUserDto.setName(DEFAULT_USER);

        eddsUserDto.setUid(ftpLinuxAccountName);
        eddsUserDto.setUidNumber(Integer.parseInt(ftpLinuxAccountId));
        eddsUserDto.setGidNumber(Integer.parseInt(ftpLinuxGroupId));

        // As in createNewEddsUser, this fails with NullPointerException when the users directory
        // property is not set.
        Path homeDir = Paths.get(deliveryManagerUsersDir, DEFAULT_USER);
        eddsUserDto.setHomeDirectory(homeDir.toString());

        String password = PasswordHelper.getEncrytedPassword(DEFAULT_PASSWORD);
        eddsUserDto.setPassword(password);
        eddsUserDto.setDescription(DEFAULT_ACCOUNT_DESC);
        eddsUserDto.setPasswordExpiration(false);
        eddsUserDto.setCentralLdapUser(false);
        eddsUserDto.setEnablingStatus(true);
        eddsUserDto.setEddsAdminUser(true);
        // The built-in default password must be changed at the first login.
        eddsUserDto.setForcePwdChange(true);
        eddsUserDto.setUserPasswordLastChangedDate(new Date());

        eddsUserDao.insertEddsUser(eddsUserDto);
        logger.info("Default user created");

      } else {
        logger.info("Default user does not need to be created");
      }
    } catch (EddsException e) {
      throw new EddsException("Unable to encrypt password");
    }
  }
}
