/*
 * Carries out account administration requests against the LDAP directory and reports their
 * outcome. performUserManagementRequest first registers the request through daoAccess to get a
 * request id. It then takes the first non-null kind of change in the account request and hands it
 * to the matching execute method. Each execute method writes an audit line, calls the LDAP helper,
 * and records the delivery state as completed or as an error before it rethrows. On success the
 * original request is republished on the usermanagement updates destination, with headers naming
 * what changed. Three small entry points, bound to a Camel UserName header, handle login counters,
 * last login time and suspension directly, and return an empty string or an error text.
 */
package esa.egos.edds.ldap;

import esa.egos.edds.common.AuditLog;
import esa.egos.edds.common.EddsException;
import esa.egos.edds.common.Utility;
import esa.egos.edds.db.DaoAccess;
import esa.egos.edds.ldap.lookup.LdapLookupHelper;
import esa.egos.edds.ldap.update.LdapManagementHelper;
import esa.egos.edds.logging.EddsLogger;
import esa.egos.edds.messaging.JmsMessageSender;
import esa.egos.edds.model.AccountRequestMessagePart;
import esa.egos.edds.model.DataAccessData;
import esa.egos.edds.model.DataAccessSet;
import esa.egos.edds.model.Group;
import esa.egos.edds.model.GroupData;
import esa.egos.edds.model.GroupRoleAssignment;
import esa.egos.edds.model.Mission;
import esa.egos.edds.model.MissionData;
import esa.egos.edds.model.OperationSet;
import esa.egos.edds.model.OperationSetData;
import esa.egos.edds.model.QuotaSet;
import esa.egos.edds.model.QuotaSetData;
import esa.egos.edds.model.Role;
import esa.egos.edds.model.State;
import esa.egos.edds.model.User;
import esa.egos.edds.model.UserAccount;
import esa.egos.edds.model.UserAccountCreate;
import esa.egos.edds.model.UserAccountDetails;
import esa.egos.edds.model.UserAttributes;
import esa.egos.edds.model.UserRole;

import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Header;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class performs the actual execution of the user management requests
 * 
 */

public class UserManagement {

    /**
     * Shared by both auditLog overloads. Every change is logged here before its LDAP call, so a
     * failed attempt still leaves an audit line.
     */
    private static final Logger AUDIT_LOG = AuditLog.get();

    /**
     * Diagnostic logger for errors and for tracing which branch of a request was taken.
     */
    private static final EddsLogger logger = new EddsLogger(UserManagement.class);

    /**
     * Republishes processed requests. It is reached only after the directory change has succeeded.
     */
    @Autowired
    private JmsMessageSender messageSender;

    /**
     * Registers incoming requests, which yields the request id, and stores each request's final
     * delivery state.
     */
    @Autowired
    private DaoAccess daoAccess;

    /**
     * Performs every write to the directory: creating, deleting, updating, suspending and resuming
     * users, groups, roles, missions and sets.
     */
    @Autowired
    private LdapManagementHelper ldapManagementHelper;

    /**
     * Read-only directory access. It loads current roles and group data so they can be changed and
     * written back.
     */
    @Autowired
    private LdapLookupHelper ldapLookup;

    /**
     * Update the number of incorrect logins
     * 
     * @param username
     *            of the user whose incorrect logins are updated
     * @param value
     *            number of incorrect logins
     * @return resulting message and status of the updating
     */
    public String incrementNumberOfIncorrectLogins(@Header("UserName") String username, Integer value) {
        // An empty string means success; any other value is the error text.
        String result = "";
        try {
            // Audited before the update, so the entry appears even when the update fails.
            auditLog("Incrementing number of incorrect logins", username);
            ldapManagementHelper.updateIncorrectLogins(username, value);
        } catch (Exception e) {
            // The exception is turned into a returned message instead of being thrown, so the
            // calling route goes on. The stack trace goes only to the log.
            result = Utility.extractErrorMessage(e);
            logger.error(result, e);
        }
        return result;
    }

    /**
     * Update last login time of a user to the given date
     * 
     * @param username
     *            of the user whose last login time needs to be updated
     * @param date
     *            new last login time
     * @return result after updating last login
     */
    public String updateLastLogin(@Header("UserName") String username, Date date) {
        String result = "";
        try {
            auditLog("Updating last login time", username);
            // The date is not checked here. Whatever the helper does with it, null included,
            // applies unchanged.
            ldapManagementHelper.updateLastLogin(username, date);
        } catch (Exception e) {
            result = Utility.extractErrorMessage(e);
            // Same error contract as the other direct entry points: logged, then returned as text.
            logger.error(result, e);
        }
        return result;
    }

    /**
     * Suspend user account
     * 
     * @param username
     *            of the user that wants to be suspended
     * @return result after suspension
     */
    public String suspendUser(@Header("UserName") String username) {
        String result = "";
        try {
            auditLog("Suspending user account", username);
            // This is the same helper call as the suspend branch of a user account request. Here
            // there is no request id, no delivery state and no update message.
            ldapManagementHelper.suspendUserAccount(username);
        } catch (Exception e) {
            result = Utility.extractErrorMessage(e);
            logger.error(result, e);
        }
        return result;
    }

    /**
     * Main user management method
     * 
     * @param xmlRequest
     *            all the information needed to perform the task
     * @return result after update
     */
    public String performUserManagementRequest(AccountRequestMessagePart xmlRequest) {

        // Stays empty on success. It is set to the exception message only when an EddsException
        // reaches the catch below.
        String result = "";

        try {

            // The request is registered before any directory change, so its id exists for the
            // audit lines and delivery-state updates written by the execute methods. If
            // registration throws, nothing else runs.
            String requestId = daoAccess.manageAccount(xmlRequest);
            // Headers for the outgoing update message. Their keys tell receivers which kinds of
            // data the change touches.
            Map<String, Object> header = new HashMap<>();
            // Mission and user describe the requester's context. They feed the audit lines and the
            // mission-scoped helper calls.
            String mission = xmlRequest.getMissionId();
            User user = xmlRequest.getUser();

            // Only the first non-null kind of change is processed, in this fixed order. A request
            // with both a user account and a group change applies only the user account part. If
            // none is set, nothing runs or is sent, and an empty result is returned for a request
            // that was still registered.
            if (xmlRequest.getAccountRequest().getUserAccount() != null) {
                logger.trace("Change to User Management");
                UserAccount userAccountToModify = xmlRequest.getAccountRequest().getUserAccount();
                // Runs before the send. If it throws, the catch below skips the send, so only
                // changes that succeeded are announced.
                executeUserAccountChange(userAccountToModify, requestId, mission, user);
                // Create, update and attribute changes name one user. Delete, resume and suspend
                // fall through to the generic Users header.
                if (userAccountToModify.getCreate() != null) {
                    header.put("UserName", userAccountToModify.getCreate().getName());
                } else if (userAccountToModify.getUpdate() != null) {
                    header.put("UserName", userAccountToModify.getUpdate().getName());
                } else if (userAccountToModify.getUpdateUserAttributes() != null) {
                    header.put("UserName", userAccountToModify.getUpdateUserAttributes().getName());
                } else {
                    header.put("Users", "Users");
                }

                // Every branch uses the same destination and flags, with the whole original
                // request as the body.
                messageSender.send(true, false, "esa.egos.edds.updates.usermanagement", xmlRequest, header);
            } else if (xmlRequest.getAccountRequest().getDataAccessSet() != null) {
                logger.trace("Change to Data Access Set");
                executeDataAccessSetChange(xmlRequest.getAccountRequest().getDataAccessSet(), requestId, mission, user);
                // Marks groups, roles and datasets. A delete in this branch also rewrites the
                // roles that listed the set.
                header.put("MISSION_NAME", mission);
                header.put("groups", "groups");
                header.put("roles", "roles");
                header.put("datasets", "datasets");
                messageSender.send(true, false, "esa.egos.edds.updates.usermanagement", xmlRequest, header);
            } else if (xmlRequest.getAccountRequest().getGroup() != null) {
                logger.trace("Change to Groups");
                executeGroupChange(xmlRequest.getAccountRequest().getGroup(), requestId, mission, user);
                // Only groups are marked, even for role assignment, since that edits the group's
                // own role list and not the roles.
                header.put("MISSION_NAME", mission);
                header.put("groups", "groups");
                messageSender.send(true, false, "esa.egos.edds.updates.usermanagement", xmlRequest, header);
            } else if (xmlRequest.getAccountRequest().getMission() != null) {
                logger.trace("Change to Missions");
                executeMissionChange(xmlRequest.getAccountRequest().getMission(), requestId, mission, user);
                // Mission changes carry only the mission name header, with no data-kind markers.
                header.put("MISSION_NAME", mission);
                messageSender.send(true, false, "esa.egos.edds.updates.usermanagement", xmlRequest, header);
            } else if (xmlRequest.getAccountRequest().getOperationSet() != null) {
                logger.trace("Change to Operation Set");
                executeOperationSetChange(xmlRequest.getAccountRequest().getOperationSet(), requestId, mission, user);
                // Same markers as for data access sets, with operations in place of datasets. A
                // delete here also rewrites roles.
                header.put("MISSION_NAME", mission);
                header.put("groups", "groups");
                header.put("roles", "roles");
                header.put("operations", "operations");
                messageSender.send(true, false, "esa.egos.edds.updates.usermanagement", xmlRequest, header);
            } else if (xmlRequest.getAccountRequest().getQuotaSet() != null) {
                logger.trace("Change to Quota Set");
                executeQuotaSetChange(xmlRequest.getAccountRequest().getQuotaSet(), requestId, mission, user);
                // Same markers again, with quotas. Quota set deletion likewise rewrites roles.
                header.put("MISSION_NAME", mission);
                header.put("groups", "groups");
                header.put("roles", "roles");
                header.put("quotas", "quotas");
                messageSender.send(true, false, "esa.egos.edds.updates.usermanagement", xmlRequest, header);
            } else if (xmlRequest.getAccountRequest().getRole() != null) {
                logger.trace("Change to Role");
                executeRoleChange(xmlRequest.getAccountRequest().getRole(), requestId, mission, user);
                // Role changes mark groups as well as roles.
                header.put("MISSION_NAME", mission);
                header.put("groups", "groups");
                header.put("roles", "roles");
                messageSender.send(true, false, "esa.egos.edds.updates.usermanagement", xmlRequest, header);
            }

        } catch (EddsException e) {
            logger.error(Utility.extractErrorMessage(e), e);
            // Unlike the direct entry points, this returns the raw exception message and not the
            // extracted one.
            result = e.getMessage();
        }
        return result;
    }

    /**
     * Short form for the direct entry points, which have no request context. For example,
     * ("Suspending user account", "user1") logs: Suspending user account - User: "user1".
     */
    private void auditLog(String activity, String username) {
        String message = String.format("%s - User: \"%s\"", activity, username);
        AUDIT_LOG.info(message);
    }

    /**
     * Full form used by the execute methods. A null mission or role prints as empty quotes, but
     * user itself must be non-null. Example: "Delete Group", target "g1", request "42", mission
     * null, role "admin", user "op1" gives Delete Group - Target: "g1"; RequestId: "42"; Mission:
     * ""; Current Role: "admin"; Current User: "op1".
     */
    private void auditLog(String activity, String requestId, String mission, User user, String target) {
        String missionName = mission == null ? "" : mission;
        String roleName = user.getRole() == null ? "" : user.getRole();
        String message = String.format(
                "%s - Target: \"%s\"; RequestId: \"%s\"; Mission: \"%s\"; Current Role: \"%s\"; Current User: \"%s\"",
                activity, target, requestId, missionName, roleName, user.getUserName());
        AUDIT_LOG.info(message);
    }

    /**
     * @param accountRequest
     * @param requestId
     * @param mission
     * @param currentUser
     * @throws EddsException
     */
    private void executeUserAccountChange(UserAccount accountRequest, String requestId, String mission,
            User currentUser) throws EddsException {
        try {
            // One operation is applied, tried in the order create, delete, resume, suspend,
            // update, attribute update. If none is set, the request is still marked completed.
            if (accountRequest.getCreate() != null) {
                UserAccountCreate accountData = accountRequest.getCreate();
                auditLog("Create new Edds user", requestId, mission, currentUser, accountData.getName());
                ldapManagementHelper.createNewEddsUser(accountData);
            } else if (accountRequest.getDelete() != null) {
                String accountName = accountRequest.getDelete();
                auditLog("Delete Edds user", requestId, mission, currentUser, accountName);
                ldapManagementHelper.deleteUser(accountName);
            } else if (accountRequest.getResume() != null) {
                String accountName = accountRequest.getResume();
                auditLog("Resume Edds user", requestId, mission, currentUser, accountName);
                ldapManagementHelper.resumeUserAccount(accountName);
            } else if (accountRequest.getSuspend() != null) {
                String accountName = accountRequest.getSuspend();
                auditLog("Suspend Edds user", requestId, mission, currentUser, accountName);
                ldapManagementHelper.suspendUserAccount(accountName);
            } else if (accountRequest.getUpdate() != null) {
                UserAccountDetails accountData = accountRequest.getUpdate();
                auditLog("Update Edds user", requestId, mission, currentUser, accountData.getName());
                ldapManagementHelper.updateUserAccount(accountData);
            } else if (accountRequest.getUpdateUserAttributes() != null) {
                UserAttributes accountData = accountRequest.getUpdateUserAttributes();
                auditLog("Update Edds user details", requestId, mission, currentUser, accountData.getName());
                ldapManagementHelper.updateUserAttributes(accountData);
            }
            // Reached only when the chosen helper call returned normally. Null means no error
            // detail is stored.
            daoAccess.updateDeliveryState(requestId, State.SERVER_COMPLETED, null);
        } catch (LdapException e) {
            daoAccess.updateDeliveryState(requestId, State.ERROR_SERVER_NOT_AVAILABLE, Utility.stackTraceToString(e));
            throw e;
        } catch (Throwable e) {
            EddsException error = new EddsException("Unexpected error during the elaboration of the request: "
                    + requestId + " Reason: " + e.getMessage(), e);
            daoAccess.updateDeliveryState(requestId, State.ERROR_SERVER_NOT_AVAILABLE, Utility.stackTraceToString(e));
            throw error;
        }
    }

    /**
     * @param dataAccessSet
     * @param requestId
     * @param mission
     * @param user
     * @throws EddsException
     */
    private void executeDataAccessSetChange(DataAccessSet dataAccessSet, String requestId, String mission, User user)
            throws EddsException {
        // There is no separate LdapException handler here, so LDAP failures are wrapped like any
        // other failure.
        try {
            // Branch order is create, delete, update; if none is set, the request is simply marked
            // completed.
            if (dataAccessSet.getCreate() != null) {
                DataAccessData dataAccessData = dataAccessSet.getCreate();
                auditLog("Create Data Access Set", requestId, mission, user, dataAccessData.getName());
                ldapManagementHelper.createDataAccessSet(dataAccessData, mission);
            } else if (dataAccessSet.getDelete() != null) {
                String dataAccessName = dataAccessSet.getDelete();
                auditLog("Delete Data Access Set", requestId, mission, user, dataAccessName);
                // The set is deleted first, then each mission role that lists it is rewritten
                // without it. If a role update fails, the set is already gone, later roles are
                // left untouched, and the request ends in the error state.
                ldapManagementHelper.deleteDataAccessData(dataAccessName, mission);
                List<UserRole> roles = ldapLookup.lookUpAllUserRoles(mission);
                // Example: deleting set S with roles R1 [S, T] and R2 [T] rewrites only R1, to
                // [T], and adds one Update Role audit line.
                for (UserRole role : roles) {
                    if (role.getDataAccessSet().contains(dataAccessName)) {
                        // The matching entry is removed from the role's own collection, which is
                        // then written back whole.
                        role.getDataAccessSet().remove(dataAccessName);
                        auditLog("Update Role", requestId, mission, user, role.getName());
                        ldapManagementHelper.updateRole(role, mission);
                    }
                }

            } else if (dataAccessSet.getUpdate() != null) {
                DataAccessData dataAccessData = dataAccessSet.getUpdate();
                auditLog("Update Data Access Set", requestId, mission, user, dataAccessData.getName());
                ldapManagementHelper.updateDataAccessSet(dataAccessData, mission);
            }
            daoAccess.updateDeliveryState(requestId, State.SERVER_COMPLETED, null);
        } catch (Throwable e) {
            EddsException error = new EddsException("Unexpected error during the elaboration of the request: "
                    + requestId + " Reason: " + e.getMessage(), e);
            daoAccess.updateDeliveryState(requestId, State.ERROR_SERVER_NOT_AVAILABLE, Utility.stackTraceToString(e));
            throw error;
        }
    }

    /**
     * @param group
     * @param requestId
     * @param mission
     * @param user
     * @throws EddsException
     */
    private void executeGroupChange(Group group, String requestId, String mission, User user) throws EddsException {
        try {
            // Branch order is create, delete, resume, suspend, update, assign, unassign.
            if (group.getCreate() != null) {
                GroupData groupData = group.getCreate();
                auditLog("Create Group", requestId, mission, user, groupData.getName());
                ldapManagementHelper.createGroup(groupData, mission);
            } else if (group.getDelete() != null) {
                String groupName = group.getDelete();
                auditLog("Delete Group", requestId, mission, user, groupName);
                ldapManagementHelper.deleteGroupData(groupName, mission);
            } else if (group.getResume() != null) {
                String groupName = group.getResume();
                auditLog("Resume Group", requestId, mission, user, groupName);
                ldapManagementHelper.resumeGroup(groupName, mission);
            } else if (group.getSuspend() != null) {
                String groupName = group.getSuspend();
                auditLog("Suspend Group", requestId, mission, user, groupName);
                ldapManagementHelper.suspendGroup(groupName, mission);
            } else if (group.getUpdate() != null) {
                GroupData groupData = group.getUpdate();
                auditLog("Update Group", requestId, mission, user, groupData.getName());
                ldapManagementHelper.updateGroup(groupData, mission);
            } else if (group.getAssign() != null) {
                GroupRoleAssignment groupRoleAssignment = group.getAssign();
                // Assignment is read-modify-write: the current group is loaded, the requested
                // roles are added to its role list, and the whole group is written back through
                // updateGroup.
                GroupData groupData = ldapLookup.lookUpGroupData(groupRoleAssignment.getGroupName(), mission);
                groupData.getRoleList().addAll(group.getAssign().getRoleList());
                auditLog("Assign Roles to Group", requestId, mission, user,
                        groupRoleAssignment.getGroupName() + " -> " + groupRoleAssignment.getRoleList());
                ldapManagementHelper.updateGroup(groupData, mission);
            } else if (group.getUnassign() != null) {
                GroupRoleAssignment groupRoleAssignment = group.getUnassign();
                GroupData groupData = ldapLookup.lookUpGroupData(groupRoleAssignment.getGroupName(), mission);
                // removeAll drops every entry equal to a requested role and ignores roles the
                // group lacks. [A, B, C] minus [B, D] leaves [A, C].
                groupData.getRoleList().removeAll(group.getUnassign().getRoleList());
                auditLog("Unassign roles from Group", requestId, mission, user,
                        groupRoleAssignment.getGroupName() + " -> " + groupRoleAssignment.getRoleList());
                ldapManagementHelper.updateGroup(groupData, mission);
            }
            daoAccess.updateDeliveryState(requestId, State.SERVER_COMPLETED, null);
        } catch (LdapException e) {
            daoAccess.updateDeliveryState(requestId, State.ERROR_SERVER_NOT_AVAILABLE, Utility.stackTraceToString(e));
            throw e;
        } catch (Throwable e) {
            EddsException error = new EddsException("Unexpected error during the elaboration of the request: "
                    + requestId + " Reason: " + e.getMessage(), e);
            daoAccess.updateDeliveryState(requestId, State.ERROR_SERVER_NOT_AVAILABLE, Utility.stackTraceToString(e));
            throw error;
        }
    }

    /**
     * @param targetMission
     * @param requestId
     * @param currentMission
     * @param user
     *            by whom
     * @throws EddsException
     */
    private void executeMissionChange(Mission targetMission, String requestId, String currentMission, User user)
            throws EddsException {
        // The helpers act on the mission named inside the request. currentMission appears only in
        // the audit line.
        try {
            if (targetMission.getCreate() != null) {
                MissionData missionData = targetMission.getCreate();
                auditLog("Create Mission", requestId, currentMission, user, missionData.getName());
                ldapManagementHelper.createMission(missionData);
            } else if (targetMission.getDelete() != null) {
                String missionName = targetMission.getDelete();
                auditLog("Delete Mission", requestId, currentMission, user, missionName);
                ldapManagementHelper.deleteMissionData(missionName);
            } else if (targetMission.getUpdate() != null) {
                MissionData missionData = targetMission.getUpdate();
                auditLog("Update Mission", requestId, currentMission, user, missionData.getName());
                // A negative disk-space value is cleared to null before the update, so -1 never
                // reaches the helper, while zero and positive values pass through. The value must
                // be present, since a null raises an exception that ends the request in the error
                // state.
                if (missionData.getDiskSpaceUsed().compareTo(BigInteger.ZERO) < 0) {
                    missionData.setDiskSpaceUsed(null);
                }
                ldapManagementHelper.updateMission(missionData);
            }
            daoAccess.updateDeliveryState(requestId, State.SERVER_COMPLETED, null);
        } catch (LdapException e) {
            daoAccess.updateDeliveryState(requestId, State.ERROR_SERVER_NOT_AVAILABLE, Utility.stackTraceToString(e));
            throw e;
        } catch (Throwable e) {
            EddsException error = new EddsException("Unexpected error during the elaboration of the request: "
                    + requestId + " Reason: " + e.getMessage(), e);
            daoAccess.updateDeliveryState(requestId, State.ERROR_SERVER_NOT_AVAILABLE, Utility.stackTraceToString(e));
            throw error;
        }
    }

    /**
     * @param operationSet
     * @param requestId
     * @param mission
     * @param user
     * @throws EddsException
     */
    private void executeOperationSetChange(OperationSet operationSet, String requestId, String mission, User user)
            throws EddsException {
        // Like the data access set method, this has no LdapException handler, so every failure is
        // wrapped.
        try {
            if (operationSet.getCreate() != null) {
                OperationSetData operationSetData = operationSet.getCreate();
                auditLog("Create Operation Set", requestId, mission, user, operationSetData.getName());
                ldapManagementHelper.createOperationSet(operationSetData, mission);
            } else if (operationSet.getDelete() != null) {
                String operationSetName = operationSet.getDelete();
                auditLog("Delete Operation Set", requestId, mission, user, operationSetName);
                // The set is deleted, then removed from each mission role that lists it. Each
                // rewrite is audited as Update Role, and a failure midway leaves the remaining
                // roles unchanged.
                ldapManagementHelper.deleteOperationSetData(operationSetName, mission);
                List<UserRole> roles = ldapLookup.lookUpAllUserRoles(mission);
                for (UserRole role : roles) {
                    // Example: deleting O from roles [O] and [P] rewrites only the first, which
                    // ends up with an empty list.
                    if (role.getOperationSet().contains(operationSetName)) {
                        role.getOperationSet().remove(operationSetName);
                        auditLog("Update Role", requestId, mission, user, role.getName());
                        ldapManagementHelper.updateRole(role, mission);
                    }
                }
            } else if (operationSet.getUpdate() != null) {
                OperationSetData operationSetData = operationSet.getUpdate();
                auditLog("Update Operation Set", requestId, mission, user, operationSetData.getName());
                // Updates go through the helper's method named update, which receives the
                // operation set data and mission.
                ldapManagementHelper.update(operationSetData, mission);
            }
            daoAccess.updateDeliveryState(requestId, State.SERVER_COMPLETED, null);
        } catch (Throwable e) {
            EddsException error = new EddsException("Unexpected error during the elaboration of the request: "
                    + requestId + " Reason: " + e.getMessage(), e);
            daoAccess.updateDeliveryState(requestId, State.ERROR_SERVER_NOT_AVAILABLE, Utility.stackTraceToString(e));
            throw error;
        }
    }

    /**
     * @param quotaSet
     * @param requestId
     * @param mission
     * @param user
     * @throws EddsException
     */
    private void executeQuotaSetChange(QuotaSet quotaSet, String requestId, String mission, User user)
            throws EddsException {
        try {
            // Branch order is create, delete, update.
            if (quotaSet.getCreate() != null) {
                QuotaSetData quotaSetData = quotaSet.getCreate();
                auditLog("Create new Quota Set", requestId, mission, user, quotaSetData.getName());
                ldapManagementHelper.createNewQuotaSet(quotaSetData, mission);
            } else if (quotaSet.getDelete() != null) {
                String quotaSetName = quotaSet.getDelete();
                auditLog("Delete Quota Set", requestId, mission, user, quotaSetName);
                // Same delete-then-detach sequence as for data access and operation sets.
                ldapManagementHelper.deleteQuotaSet(quotaSetName, mission);
                List<UserRole> roles = ldapLookup.lookUpAllUserRoles(mission);
                for (UserRole role : roles) {
                    // A role is rewritten only if it lists this quota set; the others are not
                    // written.
                    if (role.getQuotaSet().contains(quotaSetName)) {
                        role.getQuotaSet().remove(quotaSetName);
                        auditLog("Update Role", requestId, mission, user, role.getName());
                        ldapManagementHelper.updateRole(role, mission);
                    }
                }
            } else if (quotaSet.getUpdate() != null) {
                QuotaSetData quotaSetData = quotaSet.getUpdate();
                auditLog("Update Quota Set", requestId, mission, user, quotaSetData.getName());
                ldapManagementHelper.updateQuotaSet(quotaSetData, mission);
            }
            daoAccess.updateDeliveryState(requestId, State.SERVER_COMPLETED, null);
        } catch (LdapException e) {
            daoAccess.updateDeliveryState(requestId, State.ERROR_SERVER_NOT_AVAILABLE, Utility.stackTraceToString(e));
            throw e;
        } catch (Throwable e) {
            EddsException error = new EddsException("Unexpected error during the elaboration of the request: "
                    + requestId + " Reason: " + e.getMessage(), e);
            daoAccess.updateDeliveryState(requestId, State.ERROR_SERVER_NOT_AVAILABLE, Utility.stackTraceToString(e));
            throw error;
        }
    }

    /**
     * @param role
     * @param requestId
     * @param mission
     * @param user
     * @throws EddsException
     */
    private void executeRoleChange(Role role, String requestId, String mission, User user) throws EddsException {
        try {
            // Branch order is create, delete, resume, suspend, update.
            if (role.getCreate() != null) {
                UserRole userRole = role.getCreate();
                auditLog("Create new Role", requestId, mission, user, userRole.getName());
                ldapManagementHelper.createRole(userRole, mission);
            } else if (role.getDelete() != null) {
                String roleName = role.getDelete();
                auditLog("Delete Role", requestId, mission, user, roleName);
                // Deleting a role does not touch groups that list it here. Only set deletions
                // cascade into roles.
                ldapManagementHelper.deleteRole(roleName, mission);
            } else if (role.getResume() != null) {
                String roleName = role.getResume();
                auditLog("Resume Role", requestId, mission, user, roleName);
                ldapManagementHelper.resumeRole(roleName, mission);
            } else if (role.getSuspend() != null) {
                String roleName = role.getSuspend();
                auditLog("Suspend Role", requestId, mission, user, roleName);
                ldapManagementHelper.suspendRole(roleName, mission);
            } else if (role.getUpdate() != null) {
                UserRole userRole = role.getUpdate();
                auditLog("Update Role", requestId, mission, user, userRole.getName());
                ldapManagementHelper.updateRole(userRole, mission);
            }
            // Marked completed only once the chosen helper call has returned.
            daoAccess.updateDeliveryState(requestId, State.SERVER_COMPLETED, null);
        } catch (LdapException e) {
            daoAccess.updateDeliveryState(requestId, State.ERROR_SERVER_NOT_AVAILABLE, Utility.stackTraceToString(e));
            throw e;
        } catch (Throwable e) {
            EddsException error = new EddsException("Unexpected error during the elaboration of the request: "
                    + requestId + " Reason: " + e.getMessage(), e);
            daoAccess.updateDeliveryState(requestId, State.ERROR_SERVER_NOT_AVAILABLE, Utility.stackTraceToString(e));
            throw error;
        }
    }
}
