package esa.egos.edds.ldap.authorisation;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.model.DataAccessData;
import esa.egos.edds.model.DataAccessSet;
import esa.egos.edds.model.DataSourceAccess;
import esa.egos.edds.model.Group;
import esa.egos.edds.model.GroupData;
import esa.egos.edds.model.Mission;
import esa.egos.edds.model.OperationElement;
import esa.egos.edds.model.OperationSet;
import esa.egos.edds.model.OperationSetData;
import esa.egos.edds.model.QuotaSet;
import esa.egos.edds.model.Role;
import esa.egos.edds.model.UserAccountDetails;
import esa.egos.edds.model.UserRole;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

/**
 * <p>Implementation class for the authorisation checks applicable to mission management requests</p>
 */
public class MissionManagementAuthorisationHelper extends AuthorisationCommonHelper {

  private static final String AUTHORISATION_STATUS_CHANGE = "User is attempting to suspend a group he belongs to";

  private static final String AUTHORISATION_MESSAGE_NOT_ADMIN = "User is not an EDDS Administrator";

  /**
   * Checks if the operator is allowed to create, update or delete data access sets.
   *
   * @param operatorsUserDetails the details of operator who is performing the operation
   * @param dataAccessSetToModify contains the data needed to create/update/delete
   * @param mission The mission in which all above operations are performed
   * @return AuthorisationResponse indicating whether authorisation was successful or not.
   * @throws NamingException
   * @throws EddsException
   */
  public AuthorisationResponse isAuthorisedForChangingDataAccessSets(UserAccountDetails operatorsUserDetails,
      DataAccessSet dataAccessSetToModify, String mission)
      throws NamingException, EddsException {

    AuthorisationResponse result = new AuthorisationResponse();

    // Step 1. Presume unauthorised until a check step succeeds.
    result.setAuthorised(false);

    // Step 2. Do individual checks on whether the user can perform
    // the operation at all.

    boolean pwdExpired = passwordChecker.isPasswordExpired(operatorsUserDetails);
    // A null flag counts as false, so a missing value never unboxes into a NullPointerException
    // and never grants anything.
    boolean forcePwdChange = operatorsUserDetails.isForcePwdChange() != null && operatorsUserDetails
        .isForcePwdChange();
    boolean operatorEnabled = operatorsUserDetails.isEnablingStatus() != null && operatorsUserDetails
        .isEnablingStatus();
    boolean operatorIsEddsAdmin =
        operatorsUserDetails.isEddsAdminUser() != null && operatorsUserDetails.isEddsAdminUser();
    // A forced password change is treated exactly like an expired password from here on.
    pwdExpired = pwdExpired || forcePwdChange;

    // These checks only record a reason. If the account is both expired and disabled, both
    // messages are recorded, the disabled one last.
    if (pwdExpired) {
      result.setAuthorised(false);
      result.setMessage("User " + operatorsUserDetails.getName() + "'s password has expired and must be changed");
    }
    if (!operatorEnabled) {
      result.setAuthorised(false);
      result.setMessage("User " + operatorsUserDetails.getName() + "'s account is disabled");
    }

    // EDDS administrators pass straight away and skip every operation-specific check below.
    if (operatorEnabled && !pwdExpired) {
      result.setAuthorised(operatorIsEddsAdmin);

      if (!result.isAuthorised()) {
        result.setMessage("User is not an EDDS Administrator.");
      }

      if (!result.isAuthorised()) {
        // Mission administrators of the requested mission also pass without any per-operation
        // check.
        result.setAuthorised(operatorsUserDetails.getMissionAdminList().contains(mission));
        if (!result.isAuthorised()) {
          result.setMessage("User is not an EDDS Mission Administrator.");
        }
      }

      // now do mission specific checks: the user should have the requested operation in some role.

      if (!result.isAuthorised()) {
        // Operations the user holds for this mission through their roles. Every remaining decision
        // is made against this set.
        Set<OperationElement> userMissionMgmtOperations = getPermissionsForMission(operatorsUserDetails.getName(),
            operatorsUserDetails.getMissionList(), mission);

        Set<DataSourceAccess> userMissionDataAccessSets =
            getAllUserDataAccessSets(operatorsUserDetails.getName(), operatorsUserDetails.getMissionList(), mission);

        // Only the first non-null of create, delete and update is examined. If none is set, the
        // result stays unauthorised.
        if (dataAccessSetToModify.getCreate() != null) {
          // Creating needs the create operation, and every data source access in the new set must
          // already be held by the operator. This stops an operator from handing out access they
          // do not have.
          if (userMissionMgmtOperations.contains(OperationElement.CREATE_DATA_ACCESS_SET)) {
            // check that the data access set being created compies with the admins generic profile
            result.setAuthorised(
                containsAll(userMissionDataAccessSets, dataAccessSetToModify.getCreate().getDataSourceAccessList()));
          }
        } else if (dataAccessSetToModify.getDelete() != null) {
          result.setAuthorised(userMissionMgmtOperations.contains(OperationElement.DELETE_DATA_ACCESS_SET));
        } else if (dataAccessSetToModify.getUpdate() != null) {
          if (userMissionMgmtOperations.contains(OperationElement.UPDATE_DATA_ACCESS_SET)) {
            // The existing set is fetched from LDAP, so lookup failures propagate as
            // NamingException or EddsException rather than a refusal.
            DataAccessData existingDataAccessSet =
                ldap.lookUp(dataAccessSetToModify.getUpdate().getName(),
                    mission);

            // the code belows checks if the sanitised update request contains any new
            // elements to be added to the data access set. They are stored in newDataAccessElements
            List<DataSourceAccess> newDataAccessElements =
                new ArrayList<>(dataAccessSetToModify.getUpdate().getDataSourceAccessList());

            newDataAccessElements.removeAll(existingDataAccessSet.getDataSourceAccessList());

            // The whole requested list is checked, not just the additions. An update is allowed
            // only if every element it ends up with is within the operator's own data access.
            result.setAuthorised(containsAll(userMissionDataAccessSets,
                dataAccessSetToModify.getUpdate().getDataSourceAccessList()));
          }
        }

        // Any refusal from the operation checks adds this generic message after the earlier
        // administrator message.
        if (!result.isAuthorised()) {
          result.setMessage("User does not have the required permissions to perform the request");
        }
      }
    }
    return result;
  }

  /**
   * Checks if the operator has the permissions to configure groups.
   *
   *
   * @param operatorsUserDetails the details of operator who is performing the operation
   * @param groupToModify the operation requested by the operator
   * @param mission The mission under which the operation is requested.
   * @return AuthorisationResponse indicating whether authorisation was successful or not.
   * @throws NamingException
   * @throws EddsException
   */
  public AuthorisationResponse isAuthorisedForChangingGroups(UserAccountDetails operatorsUserDetails,
      Group groupToModify, String mission) throws NamingException, EddsException {

    AuthorisationResponse result = new AuthorisationResponse();

    // Step 1. Presume unauthorised until a check step succeeds.
    result.setAuthorised(false);

    // Step 2. Do individual checks on whether the user can perform
    // the operation at all.

    boolean pwdExpired = passwordChecker.isPasswordExpired(operatorsUserDetails);
    boolean forcePwdChange = operatorsUserDetails.isForcePwdChange() != null && operatorsUserDetails
        .isForcePwdChange();
    boolean operatorEnabled = operatorsUserDetails.isEnablingStatus() != null && operatorsUserDetails
        .isEnablingStatus();
    boolean operatorIsEddsAdmin =
        operatorsUserDetails.isEddsAdminUser() != null && operatorsUserDetails.isEddsAdminUser();
    pwdExpired = pwdExpired || forcePwdChange;

    if (pwdExpired) {
      result.setAuthorised(false);
      result.setMessage("User " + operatorsUserDetails.getName() + "'s password has expired and must be changed");
    }
    if (!operatorEnabled) {
      result.setAuthorised(false);
      result.setMessage("User " + operatorsUserDetails.getName() + "'s account is disabled");
    }

    if (operatorEnabled && !pwdExpired) {
      result.setAuthorised(operatorIsEddsAdmin);

      if (!result.isAuthorised()) {
        result.setMessage("User is not an EDDS Administrator.");
      }

      if (!result.isAuthorised()) {
        result.setAuthorised(operatorsUserDetails.getMissionAdminList().contains(mission));
        if (!result.isAuthorised()) {
          result.setMessage("User is not an EDDS Mission Administrator.");
        }
      }

      // now do mission specific checks: the user should have the requested operation in some role.

      if (!result.isAuthorised()) {
        // The same permission model as for data access sets: the operation must appear among the
        // user's mission operations.
        Set<OperationElement> userMissionMgmtOperations = getPermissionsForMission(operatorsUserDetails.getName(),
            operatorsUserDetails.getMissionList(), mission);

        // When a group is created, the operations granted by its roles must be a subset of the
        // operator's own. For example, roles yielding {A, B} are accepted only if the operator
        // holds both A and B.
        if (groupToModify.getCreate() != null) {
          result.setAuthorised(userMissionMgmtOperations.contains(OperationElement.CREATE_GROUP));
          if (result.isAuthorised()) {
            Set<OperationElement> userOperations = getPermissionsForMission(operatorsUserDetails.getName(),
                operatorsUserDetails.getMissionList(), mission);

            Set<OperationElement> groupOperations = getOperationsForRoles(groupToModify.getCreate()
                .getRoleList(), mission);
            // now check that new group with the given roles does not contain more operations than the user itself has assigned
            if (!userOperations.containsAll(groupOperations)) {
              result.setAuthorised(false);
              result.setMessage("New group contains more operations than user: "
                  + operatorsUserDetails.getName() + " has assigned.");
            }
          }
        } else if (groupToModify.getDelete() != null) {
          result.setAuthorised(userMissionMgmtOperations.contains(OperationElement.DELETE_GROUP));
        } else if (groupToModify.getUpdate() != null) {
          result.setAuthorised(userMissionMgmtOperations.contains(OperationElement.UPDATE_GROUP));
          if (result.isAuthorised()) {
            Set<OperationElement> userOperations = getPermissionsForMission(operatorsUserDetails.getName(),
                operatorsUserDetails.getMissionList(), mission);

            GroupData existingGroupData = ldap.lookUpGroupData(groupToModify.getUpdate().getName(), mission);

            // Only roles that the update adds are collected. Roles the group already has do not
            // count against the operator, even if they exceed the operator's rights.
            List<String> updatedGroupRoleList = new ArrayList<>();
            for (String roleName : groupToModify.getUpdate().getRoleList()) {
              if (!existingGroupData.getRoleList().contains(roleName)) {
                updatedGroupRoleList.add(roleName);
              }
            }
            // If no roles are added, this set is empty and containsAll is trivially true.
            final Set<OperationElement> newGroupOperations = getOperationsForRoles(updatedGroupRoleList, mission);
            // now check that the newly added roles do not contain more operations than the user itself has assigned
            if (!userOperations.containsAll(newGroupOperations)) {
              result.setAuthorised(false);
              result.setMessage("New group contains more operations than user: "
                  + operatorsUserDetails.getName() + " has assigned.");
            }
          }
        } else if (groupToModify.getAssign() != null) {
          result.setAuthorised(userMissionMgmtOperations.contains(OperationElement.ASSIGN_ROLE_TO_GROUP));
        } else if (groupToModify.getResume() != null) {
          result.setAuthorised(userMissionMgmtOperations.contains(OperationElement.RESUME_GROUP));
        } else if (groupToModify.getSuspend() != null) {
          result.setAuthorised(userMissionMgmtOperations.contains(OperationElement.SUSPEND_GROUP));
        } else if (groupToModify.getUnassign() != null) {
          result.setAuthorised(userMissionMgmtOperations.contains(OperationElement.UNASSIGN_ROLE_FROM_GROUP));
        }

        // This follows the more specific "more operations than user" message if one was set
        // above.
        if (!result.isAuthorised()) {
          result.setMessage("User does not have the required permissions to perform the request");
        }
      }
    }

    // This runs after every other path, including for EDDS and mission administrators. No one may
    // suspend a group they are a member of.
    if (result.isAuthorised()) {
      if (groupToModify.getSuspend() != null) {
        // Suspend holds the group name. Membership is read from LDAP rather than taken from the
        // request.
        GroupData groupData = ldap.lookUpGroupData(groupToModify.getSuspend(), mission);
        if (groupData.getUserList().contains(operatorsUserDetails.getName())) {
          result.setAuthorised(false);
        }
      } else if (groupToModify.getUpdate() != null) {
        // For an update, membership is taken from the requested user list. An update that disables
        // a group listing the operator counts as a suspension of their own group.
        if (groupToModify.getUpdate().getUserList().contains(operatorsUserDetails.getName())
            && !groupToModify.getUpdate().isEnablingStatus()) {
          // the user is trying to update a group he belongs and suspend it
          result.setAuthorised(false);
        }
      }
      // Only reached when this final check flips the result, because result was authorised on
      // entry to this block.
      if (!result.isAuthorised()) {
        result.setMessage(AUTHORISATION_STATUS_CHANGE);
      }
    }
    return result;
  }

  /**
   * Checks if the operator has the privileges to configure Missions.
   * The user has to be:
   *
   * <ol>Either an EDDS Administrator, or a Mission Administrator of the mission being updated or deleted</ol>
   *
   * @param operatorsUserDetails the details of operator who is performing the operation
   * @param missionToModify the mission and mission update operation details
   * @return AuthorisationResponse indicating whether authorisation was successful or not.
   * @throws NamingException
   * @throws EddsException
   */
  @SuppressWarnings("PMD.CyclomaticComplexity")
  public AuthorisationResponse isAuthorisedForChangingMissions(UserAccountDetails operatorsUserDetails,
      Mission missionToModify) throws NamingException, EddsException {
    AuthorisationResponse result = new AuthorisationResponse();

    // Step 1. Presume unauthorised until a check step succeeds.
    result.setAuthorised(false);

    // Step 2. Do individual checks on whether the user can perform
    // the operation at all.

    boolean pwdExpired = passwordChecker.isPasswordExpired(operatorsUserDetails);
    boolean forcePwdChange = operatorsUserDetails.isForcePwdChange() != null && operatorsUserDetails
        .isForcePwdChange();
    boolean operatorEnabled = operatorsUserDetails.isEnablingStatus() != null && operatorsUserDetails
        .isEnablingStatus();
    boolean operatorIsEddsAdmin =
        operatorsUserDetails.isEddsAdminUser() != null && operatorsUserDetails.isEddsAdminUser();
    pwdExpired = pwdExpired || forcePwdChange;

    if (pwdExpired) {
      result.setAuthorised(false);
      result.setMessage("User " + operatorsUserDetails.getName() + "'s password has expired and must be changed");
    }
    if (!operatorEnabled) {
      result.setAuthorised(false);
      result.setMessage("User " + operatorsUserDetails.getName() + "'s account is disabled");
    }

    // Missions have no operation-based path. Only EDDS administrators, or mission administrators
    // of the mission concerned, can pass.
    if (operatorEnabled && !pwdExpired) {
      result.setAuthorised(operatorIsEddsAdmin);
      if (!operatorIsEddsAdmin) {
        result.setMessage(AUTHORISATION_MESSAGE_NOT_ADMIN);
      }

      if (!result.isAuthorised()) {
        // An update names its mission through getName(), while delete carries the mission name
        // directly. Any other request type stays unauthorised.
        if (missionToModify.getUpdate() != null) {
          result.setAuthorised(operatorsUserDetails.getMissionAdminList()
              .contains(missionToModify.getUpdate().getName()));
        } else if (missionToModify.getDelete() != null) {
          if (operatorsUserDetails.getMissionAdminList().contains(missionToModify.getDelete())) {
            result.setAuthorised(true);
          } else {
            result.setMessage("User is not a Mission Administrator for this mission");
            result.setAuthorised(operatorsUserDetails.getMissionAdminList().contains(missionToModify.getDelete()));
          }
        }
      }

      // Any refusal ends with this generic message, after the earlier, more specific ones.
      if (!result.isAuthorised()) {
        result.setMessage("User does not have the required permissions to perform the request");
      }
    }
    return result;
  }

  /**
   * Checks if the operator has the permissions to configure OperationSets.
   *
   *
   * @param operatorsUserDetails the details of operator who is performing the operation
   * @param operationSetToModify the operation requested by the operator
   * @param mission The mission under which the operation is requested.
   * @return AuthorisationResponse indicating whether authorisation was successful or not.
   * @throws NamingException
   * @throws EddsException
   */
  public AuthorisationResponse isAuthorisedForChangingOperationSets(UserAccountDetails operatorsUserDetails,
      OperationSet operationSetToModify, String mission) throws NamingException, EddsException {
    AuthorisationResponse result = new AuthorisationResponse();

    // Step 1. Presume unauthorised until a check step succeeds.
    result.setAuthorised(false);

    // Step 2. Do individual checks on whether the user can perform
    // the operation at all.

    boolean pwdExpired = passwordChecker.isPasswordExpired(operatorsUserDetails);
    boolean forcePwdChange = operatorsUserDetails.isForcePwdChange() != null && operatorsUserDetails
        .isForcePwdChange();
    boolean operatorEnabled = operatorsUserDetails.isEnablingStatus() != null && operatorsUserDetails
        .isEnablingStatus();
    boolean operatorIsEddsAdmin =
        operatorsUserDetails.isEddsAdminUser() != null && operatorsUserDetails.isEddsAdminUser();
    pwdExpired = pwdExpired || forcePwdChange;

    if (pwdExpired) {
      result.setAuthorised(false);
      result.setMessage("User " + operatorsUserDetails.getName() + "'s password has expired and must be changed");
    }
    if (!operatorEnabled) {
      result.setAuthorised(false);
      result.setMessage("User " + operatorsUserDetails.getName() + "'s account is disabled");
    }

    if (operatorEnabled && !pwdExpired) {
      result.setAuthorised(operatorIsEddsAdmin);

      if (!result.isAuthorised()) {
        result.setMessage("User is not an EDDS Administrator.");
      }

      if (!result.isAuthorised()) {
        result.setAuthorised(operatorsUserDetails.getMissionAdminList().contains(mission));
        if (!result.isAuthorised()) {
          result.setMessage("User is not an EDDS Mission Administrator.");
        }
      }

      // now do mission specific checks: the user should have the requested operation in some role.

      if (!result.isAuthorised()) {

        Set<OperationElement> userMissionMgmtOperations =
            getPermissionsForMission(operatorsUserDetails.getName(),
                operatorsUserDetails.getMissionList(), mission);

        // Creating needs the create operation, and every operation placed in the new set must
        // already be held by the operator.
        if (operationSetToModify.getCreate() != null) {
          if (userMissionMgmtOperations.contains(OperationElement.CREATE_OPERATIONS_SET)) {
            // check that the operation set being created complies with the admins generic profile
            result.setAuthorised(
                userMissionMgmtOperations.containsAll(operationSetToModify.getCreate().getOperationList()));
          }
        } else if (operationSetToModify.getDelete() != null) {
          result.setAuthorised(userMissionMgmtOperations.contains(OperationElement.DELETE_OPERATIONS_SET));
        } else if (operationSetToModify.getUpdate() != null) {
          if (userMissionMgmtOperations.contains(OperationElement.UPDATE_OPERATIONS_SET)) {
            // The existing set is looked up from LDAP before the decision, so a missing set
            // surfaces as an exception.
            OperationSetData existingOperationSet =
                ldap.lookUpOperationSetData(operationSetToModify.getUpdate().getName(),
                    mission);

            // the code belows checks if the update request contains any new
            // elements to be added to the operation set. They are stored in newOperations
            List<OperationElement> newOperations =
                new ArrayList<>(operationSetToModify.getUpdate().getOperationList());

            newOperations.removeAll(existingOperationSet.getOperationList());

            // The full requested operation list must lie within the operator's operations, not
            // only the newly added entries.
            result.setAuthorised(
                userMissionMgmtOperations.containsAll(operationSetToModify.getUpdate().getOperationList()));
          }
        }

        if (!result.isAuthorised()) {
          result.setMessage("User does not have the required permissions to perform the request");
        }
      }
    }
    return result;
  }

  /**
   * Checks if the operator has the permissions to configure Quotas.
   *
   * @param operatorsUserDetails the details of operator who is performing the operation
   * @param quotaSetToModify the operation requested by the operator
   * @param mission The mission under which the operation is requested.
   * @return AuthorisationResponse indicating whether authorisation was successful or not.
   * @throws NamingException
   * @throws EddsException
   */
  public AuthorisationResponse isAuthorisedForChangingQuotaSets(UserAccountDetails operatorsUserDetails,
      QuotaSet quotaSetToModify, String mission) throws NamingException, EddsException {

    AuthorisationResponse result = new AuthorisationResponse();

    // Step 1. Presume unauthorised until a check step succeeds.
    result.setAuthorised(false);

    // Step 2. Do individual checks on whether the user can perform
    // the operation at all.

    boolean pwdExpired = passwordChecker.isPasswordExpired(operatorsUserDetails);
    boolean forcePwdChange = operatorsUserDetails.isForcePwdChange() != null && operatorsUserDetails
        .isForcePwdChange();
    boolean operatorEnabled = operatorsUserDetails.isEnablingStatus() != null && operatorsUserDetails
        .isEnablingStatus();
    boolean operatorIsEddsAdmin =
        operatorsUserDetails.isEddsAdminUser() != null && operatorsUserDetails.isEddsAdminUser();
    pwdExpired = pwdExpired || forcePwdChange;

    if (pwdExpired) {
      result.setAuthorised(false);
      result.setMessage("User " + operatorsUserDetails.getName() + "'s password has expired and must be changed");
    }
    if (!operatorEnabled) {
      result.setAuthorised(false);
      result.setMessage("User " + operatorsUserDetails.getName() + "'s account is disabled");
    }

    if (operatorEnabled && !pwdExpired) {
      result.setAuthorised(operatorIsEddsAdmin);

      if (!result.isAuthorised()) {
        result.setMessage("User is not an EDDS Administrator.");
      }

      if (!result.isAuthorised()) {
        result.setAuthorised(operatorsUserDetails.getMissionAdminList().contains(mission));
        if (!result.isAuthorised()) {
          result.setMessage("User is not an EDDS Mission Administrator.");
        }
      }

      // now do mission specific checks: the user should have the requested operation in some role.

      if (!result.isAuthorised()) {
        Set<OperationElement> userMissionMgmtOperations = getPermissionsForMission(operatorsUserDetails.getName(),
            operatorsUserDetails.getMissionList(), mission);

        // Quota sets need only the matching operation; the quota contents themselves are not
        // compared against the operator.
        if (quotaSetToModify.getCreate() != null) {
          result.setAuthorised(userMissionMgmtOperations.contains(OperationElement.CREATE_QUOTA_SET));
        } else if (quotaSetToModify.getDelete() != null) {
          result.setAuthorised(userMissionMgmtOperations.contains(OperationElement.DELETE_QUOTA_SET));
        } else if (quotaSetToModify.getUpdate() != null) {
          result.setAuthorised(userMissionMgmtOperations.contains(OperationElement.UPDATE_QUOTA_SET));
        }

        if (!result.isAuthorised()) {
          result.setMessage("User does not have the required permissions to perform the request");
        }
      }
    }
    return result;
  }

  /**
   * Checks if the operator has the permissions to configure Roles.
   *
   * @param operatorsUserDetails the details of operator who is performing the operation
   * @param roleToModify the operation requested by the operator
   * @param mission The mission under which the operation is requested.
   * @return AuthorisationResponse indicating whether authorisation was successful or not.
   * @throws NamingException
   * @throws EddsException
   */
  public AuthorisationResponse isAuthorisedForChangingRoles(UserAccountDetails operatorsUserDetails, Role roleToModify,
      String mission) throws NamingException, EddsException {
    AuthorisationResponse result = new AuthorisationResponse();

    // Step 1. Presume unauthorised until a check step succeeds.

    result.setAuthorised(false);

    // Step 2. Do individual checks on whether the user can perform
    // the operation at all.

    boolean pwdExpired = passwordChecker.isPasswordExpired(operatorsUserDetails);
    boolean operatorIsEddsAdmin =
        operatorsUserDetails.isEddsAdminUser() != null && operatorsUserDetails.isEddsAdminUser();
    pwdExpired =
        pwdExpired || operatorsUserDetails.isForcePwdChange() != null && operatorsUserDetails.isForcePwdChange();

    if (pwdExpired) {
      result.setAuthorised(false);
      result.setMessage("User " + operatorsUserDetails.getName() + "'s password has expired and must be changed");
    }

    // Unlike the other methods, the enabled state comes from the inherited checkIfAccountIsEnabled
    // helper rather than straight from the enabling flag.
    boolean enabled = checkIfAccountIsEnabled(operatorsUserDetails);
    if (!enabled) {
      result.setAuthorised(false);
      result.setMessage("User " + operatorsUserDetails.getName() + "'s account is disabled");
    }

    if (enabled && !pwdExpired) {
      result.setAuthorised(operatorIsEddsAdmin);

      if (!result.isAuthorised()) {
        result.setMessage("User is not an EDDS Administrator.");
      }

      if (!result.isAuthorised()) {
        result.setAuthorised(operatorsUserDetails.getMissionAdminList().contains(mission));
        if (!result.isAuthorised()) {
          result.setMessage("User is not an EDDS Mission Administrator.");
        }
      }

      // now do mission specific checks: the user should have the requested operation in some role.

      if (!result.isAuthorised()) {
        Set<OperationElement> userMissionMgmtOperations = getPermissionsForMission(operatorsUserDetails.getName(),
            operatorsUserDetails.getMissionList(),
            mission);

        if (roleToModify.getCreate() != null) {

          if (userMissionMgmtOperations.contains(OperationElement.CREATE_ROLE)) {

            // This is the union of the elements of every data access set named in the new role.
            // For example, sets {a, b} and {b, c} give {a, b, c}.
            Set<DataSourceAccess> dataAccessElementsInRole = new HashSet<>();
            for (String dataAccessName : roleToModify.getCreate().getDataAccessSet()) {
              DataAccessData dataAccessSet = ldap.lookUp(dataAccessName, mission);
              dataAccessElementsInRole.addAll(dataAccessSet.getDataSourceAccessList());
            }

            Set<OperationElement> operationElementsInRole = new HashSet<>();
            for (String operationSetName : roleToModify.getCreate().getOperationSet()) {
              OperationSetData operationSet = ldap.lookUpOperationSetData(operationSetName, mission);
              operationElementsInRole.addAll(operationSet.getOperationList());
            }

            // The role may grant only data access and operations that the operator already has
            // themselves.
            Set<DataSourceAccess> operatorsDataAccessElements = getAllUserDataAccessSets(operatorsUserDetails.getName(),
                operatorsUserDetails.getMissionList(), mission);

            Set<OperationElement> operatorsOperations = getPermissionsForMission(operatorsUserDetails.getName(),
                operatorsUserDetails.getMissionList(), mission);

            result.setAuthorised(containsAll(operatorsDataAccessElements, dataAccessElementsInRole)
                && operatorsOperations.containsAll(operationElementsInRole));
          }
        } else if (roleToModify.getDelete() != null) {
          result.setAuthorised(userMissionMgmtOperations.contains(OperationElement.DELETE_ROLE));
        } else if (roleToModify.getUpdate() != null) {
          if (userMissionMgmtOperations.contains(OperationElement.UPDATE_ROLE)) {

            UserRole existingRole = ldap.lookUpUserRole(roleToModify.getUpdate().getName(), mission);

            // Only data access sets added by the update are expanded and checked. Sets the role
            // already holds are not re-validated.
            List<String> newDataAccessSets = new ArrayList<>(roleToModify.getUpdate().getDataAccessSet());
            newDataAccessSets.removeAll(existingRole.getDataAccessSet());

            Set<DataSourceAccess> dataAccessElementsInRole = new HashSet<>();
            for (String dataAccessName : newDataAccessSets) {
              DataAccessData dataAccessSet = ldap.lookUp(dataAccessName, mission);
              dataAccessElementsInRole.addAll(dataAccessSet.getDataSourceAccessList());
            }

            // Operation sets are handled the same way: only additions are expanded and must lie
            // within the operator's operations.
            List<String> newOperations = new ArrayList<>(roleToModify.getUpdate().getOperationSet());
            newOperations.removeAll(existingRole.getOperationSet());

            Set<OperationElement> operationElementsInRole = new HashSet<>();
            for (String operationSetName : newOperations) {
              OperationSetData operationSet = ldap.lookUpOperationSetData(operationSetName, mission);
              operationElementsInRole.addAll(operationSet.getOperationList());
            }

            Set<DataSourceAccess> operatorsDataAccessElements = getAllUserDataAccessSets(operatorsUserDetails.getName(),
                operatorsUserDetails.getMissionList(), mission);

            Set<OperationElement> operatorsOperations = getPermissionsForMission(operatorsUserDetails.getName(),
                operatorsUserDetails.getMissionList(), mission);

            result.setAuthorised(containsAll(operatorsDataAccessElements, dataAccessElementsInRole)
                && operatorsOperations.containsAll(operationElementsInRole));
          }

          // This runs for every update request, even when UPDATE_ROLE was granted above, so the
          // role is always read from LDAP a second time.
          UserRole existingRoleDetails = ldap.lookUpUserRole(roleToModify.getUpdate().getName(), mission);
          UserRole newRoleDetails = roleToModify.getUpdate();

          // "Match" means the request adds nothing to this field. Removals still count as a match,
          // because only the subset direction is tested.
          boolean dataAccessSetMatch =
              existingRoleDetails.getDataAccessSet().containsAll(newRoleDetails.getDataAccessSet());

          boolean operationSetMatch =
              existingRoleDetails.getOperationSet().containsAll(newRoleDetails.getOperationSet());

          boolean quotaSetMatch = existingRoleDetails.getQuotaSet().containsAll(newRoleDetails.getQuotaSet());

          // This is the fallback for operators who lack UPDATE_ROLE or failed the subset checks.
          // It can only turn an assignment-only change into an authorised one.
          if (!result.isAuthorised()) {
            // at this point the user could still be authorised only for changes in assignments
            // however to assert this thre shouldn't be any changes in the the other fields except the assignments
            final boolean onlyAssignmentsChanged =
                existingRoleDetails.isEnablingStatus() == newRoleDetails.isEnablingStatus()
                    && existingRoleDetails.getDescription().equals(newRoleDetails.getDescription())
                    && existingRoleDetails.getPriority() == newRoleDetails.getPriority();

            // if the user has those permissions, then he should be authorised
            boolean assignmentAuthorised = false;
            // Each pair of assign/unassign permissions lets one field change, provided the other
            // two add nothing. Here the operation sets may change, while quota and data access
            // sets must not grow.
            if (userMissionMgmtOperations.contains(OperationElement.ASSIGN_OPERATIONS_SET_TO_ROLE) || userMissionMgmtOperations
                .contains(OperationElement.UNASSIGN_OPERATIONS_SET_FROM_ROLE)) {
              assignmentAuthorised = onlyAssignmentsChanged && quotaSetMatch && dataAccessSetMatch;
            }
            // Here data access sets may change, while quota and operation sets must not grow.
            if (userMissionMgmtOperations.contains(OperationElement.ASSIGN_DATA_ACCESS_SET_TO_ROLE) || userMissionMgmtOperations
                .contains(OperationElement.UNASSIGN_DATA_ACCESS_SET_FROM_ROLE)) {
              assignmentAuthorised = assignmentAuthorised || onlyAssignmentsChanged && quotaSetMatch && operationSetMatch;
            }
            // Here quota sets may change, while data access and operation sets must not grow.
            if (userMissionMgmtOperations.contains(OperationElement.ASSIGN_QUOTA_SET_TO_ROLE) || userMissionMgmtOperations
                .contains(OperationElement.UNASSIGN_QUOTA_SET_FROM_ROLE)) {
              assignmentAuthorised = assignmentAuthorised || onlyAssignmentsChanged && dataAccessSetMatch && operationSetMatch;
            }

            result.setAuthorised(assignmentAuthorised);

            if (!result.isAuthorised()) {
              result.setMessage("User is not authorised to change role assignments");
            }
          }
        } else if (roleToModify.getResume() != null) {
          result.setAuthorised(userMissionMgmtOperations.contains(OperationElement.RESUME_ROLE));
        } else if (roleToModify.getSuspend() != null) {
          result.setAuthorised(userMissionMgmtOperations.contains(OperationElement.SUSPEND_ROLE));
        }

        // When set, this generic message follows the assignment-specific message above.
        if (!result.isAuthorised()) {
          result.setMessage("User does not have the required permissions to perform the request");
        }
      }
    }
    return result;
  }
}
