/*
 * Decides whether a logged-in operator may list a mission's groups, roles and permission sets, see
 * users, view logs, or create, update, delete, suspend, resume or edit the attributes of a user
 * account. The main entry, isAuthorised, first refuses operators whose password has expired or
 * must be changed, or whose account is disabled. It lets EDDS administrators through and otherwise
 * sends the request to one private check per request kind, and each check writes its verdict and
 * message into the shared AuthorisationResponse. Create and update checks also require that any
 * privilege granted is held by the operator, mission by mission, using LDAP-backed permission
 * lookups. Final vetoes then block self-deletion, self-suspension, self-disabling and removal of
 * the last EDDS administrator.
 */
package esa.egos.edds.ldap.authorisation;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.ldap.LdapException;
import esa.egos.edds.model.DataSourceAccess;
import esa.egos.edds.model.MissionData;
import esa.egos.edds.model.OperationElement;
import esa.egos.edds.model.UserAccount;
import esa.egos.edds.model.UserAccountCreate;
import esa.egos.edds.model.UserAccountDetails;
import esa.egos.edds.model.UserAttributes;
import esa.egos.edds.model.UserMissionElement;
import esa.egos.edds.model.UserOperationElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.naming.NamingException;

/**
 * This class provides support for checking if the operator is authorised to perform the requested operations on an
 * user account, or to get the logs or to view an user account and checking if the new account and the new privileges
 * added to an user account are a subset of the privileges of the operator which is creating them.
 *
 */
public class UserManagementAuthorisationHelper extends AuthorisationCommonHelper {

    /**
     * Operations that manage data access sets; holding any one of them in a mission is enough to
     * pass isAuthorisedForTheDataSet for this list.
     */
    private static final List<OperationElement> DATA_ACCESS_OPERATIONS = Arrays.asList(
		OperationElement.CREATE_DATA_ACCESS_SET, OperationElement.DELETE_DATA_ACCESS_SET,
		OperationElement.UPDATE_DATA_ACCESS_SET);

    /**
     * Operations that manage quota sets, matched on an any-of basis like the other lists.
     */
    private static final List<OperationElement> QUOTA_SET_OPERATIONS = Arrays.asList(OperationElement.CREATE_QUOTA_SET,
	    OperationElement.DELETE_QUOTA_SET, OperationElement.UPDATE_QUOTA_SET);

    /**
     * Operations that manage operation sets, matched on an any-of basis.
     */
    private static final List<OperationElement> OPERATION_SET_OPERATIONS = Arrays.asList(
	    OperationElement.CREATE_OPERATIONS_SET, OperationElement.DELETE_OPERATIONS_SET,
	    OperationElement.UPDATE_OPERATIONS_SET);

    /**
     * Role management operations; holding any of them also grants visibility of access, operation
     * and quota sets, as the public checks below combine this list with the others.
     */
    private static final List<OperationElement> ROLE_OPERATIONS = Arrays.asList(OperationElement.ASSIGN_ROLE_TO_GROUP,
	    OperationElement.CREATE_ROLE, OperationElement.DELETE_ROLE, OperationElement.RESUME_ROLE,
	    OperationElement.SUSPEND_ROLE, OperationElement.UPDATE_ROLE, OperationElement.ASSIGN_DATA_ACCESS_SET_TO_ROLE,
	    OperationElement.ASSIGN_OPERATIONS_SET_TO_ROLE, OperationElement.ASSIGN_QUOTA_SET_TO_ROLE,
	    OperationElement.UNASSIGN_DATA_ACCESS_SET_FROM_ROLE, OperationElement.UNASSIGN_OPERATIONS_SET_FROM_ROLE,
	    OperationElement.UNASSIGN_QUOTA_SET_FROM_ROLE, OperationElement.UNASSIGN_ROLE_FROM_GROUP);

    /**
     * Group management operations; every public mission check accepts this list, so a group
     * manager can read all mission data sets.
     */
    private static final List<OperationElement> GROUP_OPERATIONS = Arrays.asList(OperationElement.CREATE_GROUP,
	    OperationElement.DELETE_GROUP, OperationElement.SUSPEND_GROUP, OperationElement.RESUME_GROUP,
	    OperationElement.UPDATE_GROUP, OperationElement.ASSIGN_ROLE_TO_GROUP, OperationElement.UNASSIGN_ROLE_FROM_GROUP);

    /**
     * Returns true if LDAP reports the user as an EDDS administrator or as an administrator of
     * this mission; otherwise true only if one of the user's operations in that mission appears in
     * eligibleOperations. For example, a user holding only UPDATE_ROLE in mission M passes with
     * ROLE_OPERATIONS but fails with GROUP_OPERATIONS. LDAP naming errors are rethrown as
     * LdapException.
     */
    private boolean isAuthorisedForTheDataSet(UserAccountDetails userAccountdetails, String mission, List<OperationElement> eligibleOperations) throws EddsException {
	boolean result = false;
	try {
	    result = ldap.isEddsAdminUser(userAccountdetails.getName()) || ldap.isEddsMissionAdminUser(userAccountdetails.getName(), mission);

	    if(!result) {
		Set<OperationElement> userOperations = getPermissionsForMission(userAccountdetails.getName(), userAccountdetails.getMissionList(), mission);
		// The labelled break leaves both loops at the first match, since one shared operation is
		// enough.
		operationLoop: for (OperationElement operation : userOperations) {
		    for (OperationElement eligibleOperation : eligibleOperations) {
			if (eligibleOperation.equals(operation)) {
			    result = true;
			    break operationLoop;
			}
		    }
		}
	    }
	} catch (NamingException e) {
	    throw new LdapException("Error contacting the LDAP server", e);
	}
	return result;
    }

    /**
     * Checks if the operator is authorised to get the Mission Access Sets
     *
     * @param userAccountdetails
     *            is the logged user details
     * @param mission
     *            is the mission where LoggedUser is trying to get the Mission Access Sets
     * @return true if LoggedUser is authorised and false if not.
     * @throws EddsException
     *             If there is an LDAP server communication error
     */
    public boolean isAuthorisedForMissionAccessSets(UserAccountDetails userAccountdetails, String mission)
	    throws EddsException {
	// The checks are short-circuited, so a group manager causes no further LDAP lookups for the
	// role and data access lists.
	boolean result = isAuthorisedForTheDataSet(userAccountdetails, mission, GROUP_OPERATIONS)
		|| isAuthorisedForTheDataSet(userAccountdetails, mission, ROLE_OPERATIONS)
		|| isAuthorisedForTheDataSet(userAccountdetails, mission, DATA_ACCESS_OPERATIONS);
	return result;
    }

    /**
     * Checks if the operator is authorised to get the Mission Operation Sets
     *
     * @param userAccountdetails
     *            is the logged user details
     * @param mission
     *            is the mission where LoggedUser is trying to get the Mission Operation Sets
     * @return true if LoggedUser is authorised and false if not.
     * @throws EddsException
     *             If there is an LDAP server communication error
     */
    public boolean isAuthorisedForMissionOperationDataSets(UserAccountDetails userAccountdetails, String mission)
	    throws EddsException {
	// Same pattern as the access set check, with operation set management as the third qualifying
	// list.
	boolean result = isAuthorisedForTheDataSet(userAccountdetails, mission, GROUP_OPERATIONS)
		|| isAuthorisedForTheDataSet(userAccountdetails, mission, ROLE_OPERATIONS)
		|| isAuthorisedForTheDataSet(userAccountdetails, mission, OPERATION_SET_OPERATIONS);
	return result;
    }

    /**
     * Checks if the operator is authorised to get the Mission Quota Sets
     *
     * @param userAccountdetails
     *            is the logged user details
     * @param mission
     *            is the mission where LoggedUser is trying to get the Mission Quota Sets
     * @return true if LoggedUser is authorised and false if not.
     * @throws EddsException
     *             If there is an LDAP server communication error
     */
    public boolean isAuthorisedForMissionQuotaSets(UserAccountDetails userAccountdetails, String mission)
	    throws EddsException {
	// Same pattern, with quota set management as the third qualifying list.
	boolean result = isAuthorisedForTheDataSet(userAccountdetails, mission, GROUP_OPERATIONS)
		|| isAuthorisedForTheDataSet(userAccountdetails, mission, ROLE_OPERATIONS)
		|| isAuthorisedForTheDataSet(userAccountdetails, mission, QUOTA_SET_OPERATIONS);
	return result;
    }

    /**
     * Checks if the operator is authorised to get the Mission Roles
     *
     * @param userAccountdetails
     *            is the logged user details
     * @param mission
     *            is the mission where LoggedUser is trying to get the Mission Roles
     * @return true if LoggedUser is authorised and false if not.
     * @throws EddsException
     *             If there is an LDAP server communication error
     */
    public boolean isAuthorisedForMissionRoles(UserAccountDetails userAccountdetails, String mission)
	    throws EddsException {
	// Only group and role managers qualify; managing a single kind of set is not enough to read
	// roles.
	boolean result = isAuthorisedForTheDataSet(userAccountdetails, mission, GROUP_OPERATIONS)
		|| isAuthorisedForTheDataSet(userAccountdetails, mission, ROLE_OPERATIONS);
	return result;
    }

    /**
     * Checks if the operator is authorised to get the Mission Groups
     *
     * @param userAccountdetails
     *            is the logged user details
     * @param mission
     *            is the mission where LoggedUser is trying to get the Mission Groups
     * @return true if LoggedUser is authorised and false if not.
     * @throws EddsException
     *             If there is an LDAP server communication error
     */
    public boolean isAuthorisedForMissionGroups(UserAccountDetails userAccountdetails, String mission) throws EddsException {
	return isAuthorisedForTheDataSet(userAccountdetails, mission, GROUP_OPERATIONS);
    }

    /**
     * Checks if an operator is authorised to see users
     *
     * @param userAccountDetails
     *            are the details of the user to check
     * @return true if the user can see users, and false if not.
     */
    public boolean isAuthorisedToSeeUsers(UserAccountDetails userAccountDetails) {

	boolean result = false;

	// Works only from the supplied details, with no LDAP call. A null admin flag or null list
	// counts as not granting, and a non-empty user operation list of any content is enough.
	if ((userAccountDetails.isEddsAdminUser() != null && userAccountDetails.isEddsAdminUser())
		|| (userAccountDetails.getMissionAdminList() != null && !userAccountDetails.getMissionAdminList().isEmpty())
		|| (userAccountDetails.getUserOperationList() != null && !userAccountDetails.getUserOperationList()
			.isEmpty())) {
	    result = true;
	}

	return result;
    }

    /**
     * Returns false when the operator administers no mission. It returns true when the user has no
     * missions at all, and otherwise only if every mission of the user is administered by the
     * operator. Example: an admin of [A, B] covers a user in [A] but not one in [A, C].
     */
    private boolean operatorIsMissionAdminForUser(List<String> operatorMissionAdminList, List<UserMissionElement> userMissionList) {
		boolean missionAdmin = false;
		if (!operatorMissionAdminList.isEmpty()) {
		    // A user without missions is treated as covered by any mission administrator.
		    missionAdmin = userMissionList.isEmpty() ;

		    if (!missionAdmin) {
		    	missionAdmin = true;

		    	for (UserMissionElement missionElement : userMissionList) {
		    		// The AND keeps the result false once any mission of the user is outside the
		    		// operator's admin list.
		    		missionAdmin &= operatorMissionAdminList.contains(missionElement.getMissionId());
				}
			}
		}

		return missionAdmin;
	}

    /**
     * Grants creation either through mission-admin coverage of all the new user's missions, or
     * through CREATE_USER_ACCOUNT when each of those missions is also one of the operator's own.
     * It then requires that the new account's mission admin rights, user operations, per-mission
     * operations and data access sets fall within the operator's, and that it is not an EDDS
     * administrator. Declares NamingException because the per-mission permission lookups can reach
     * LDAP.
     */
    private void checkCreateUserOperation(UserAccountDetails operatorsUserDetails, UserAccountCreate newUserData, AuthorisationResponse result)
	    throws NamingException, LdapException {
	result.setAuthorised(false);

	boolean missionAdmin = operatorIsMissionAdminForUser(operatorsUserDetails.getMissionAdminList(), newUserData.getMissionList());
	// Holding admin rights on any mission relaxes the user operation subset check below, even for
	// missions the new user is not in.
	boolean anyMissionAdmin = !operatorsUserDetails.getMissionAdminList().isEmpty();

	boolean createUserPermission = false;

	if (operatorsUserDetails.getUserOperationList().contains(UserOperationElement.CREATE_USER_ACCOUNT)) {
	    // A new user with no missions needs nothing beyond CREATE_USER_ACCOUNT at this stage.
	    if (newUserData.getMissionList().isEmpty()) {
		createUserPermission = true;
	    } else {
		boolean allMissionsMatch = true;

		for (UserMissionElement newUserMission : newUserData.getMissionList()) {
		    boolean missionFound = false;

		    for (UserMissionElement operatorMission : operatorsUserDetails.getMissionList()) {
			if (operatorMission.getMissionId().equals(newUserMission.getMissionId())) {
			    missionFound = true;
			    break;
			}
		    }

		    // Each new mission must match an operator mission by id. Example: operator in [A, B],
		    // new user in [A, C] gives false because C is not found.
		    allMissionsMatch = allMissionsMatch && missionFound;
		}

		createUserPermission = allMissionsMatch;
		if(!createUserPermission) {
		    result.setMessage("New user's mission list is not a subset of the operator's list.");
		}
	    }
	}

		// Either route is enough at this stage; the subset checks below can still revoke the
		// grant.
		result.setAuthorised(missionAdmin || createUserPermission);
	if (result.isAuthorised()) {
	    result.setMessage("User has permission to create accounts or is a mission administrator");
	    boolean userHasEqualOrLessMissionAdminRights = true;
	    // users can only create a user with less or equal mission administrator rights than their own
	    if (newUserData.getMissionAdminList().size() > 0) {
		// Example: an operator administering [A, B] may grant admin on [A], but not on [C], and
		// not on [A, B, C] because that list is longer.
		userHasEqualOrLessMissionAdminRights = newUserData.getMissionAdminList().size() <= operatorsUserDetails.getMissionAdminList().size()
			&& operatorsUserDetails.getMissionAdminList().containsAll(newUserData.getMissionAdminList());
	    }

	    boolean userOperationListIsASubset = false;
	    // users can only create a user with a subset of their own permissions
	    if (operatorsUserDetails.getUserOperationList().isEmpty()) {
		// An operator without user operations can only create users that have none, unless the
		// operator administers some mission.
		userOperationListIsASubset = anyMissionAdmin || newUserData.getUserOperationList().isEmpty() || missionAdmin;
	    } else {
		// Mission administrators may grant any user operation; other operators may only grant
		// operations in their own list.
		userOperationListIsASubset = anyMissionAdmin || operatorsUserDetails.getUserOperationList().containsAll(newUserData.getUserOperationList());
	    }
	    if(!userOperationListIsASubset) {
		result.setMessage("New user's user operation list is not a subset of the operator's list.");
	    }

	    boolean operationListIsASubset = true;
	    boolean dataAccessSetIsASubset = true;
	    for (UserMissionElement missionElement : newUserData.getMissionList()) {

		boolean missionOperationListIsASubset = false;
		boolean missionDataAccessSetIsASubset = false;

		// Missions that the operator administers need no per-mission comparison.
		if(missionAdmin && operatorsUserDetails.getMissionAdminList().contains(missionElement.getMissionId())) {
		    missionOperationListIsASubset = true;
		    missionDataAccessSetIsASubset = true;
		} else {

		    // Otherwise the effective operations in this mission are derived from each account's
		    // name and mission list, and the new user's must be contained in the operator's.
		    Set<OperationElement> operatorOperations = getPermissionsForMission(operatorsUserDetails.getName(), operatorsUserDetails.getMissionList(),
			    missionElement.getMissionId());
		    Set<OperationElement> newUserOperations = getPermissionsForMission(newUserData.getName(), newUserData.getMissionList(), missionElement.getMissionId());
		    missionOperationListIsASubset = operatorOperations.containsAll(newUserOperations);

		    Set<DataSourceAccess> operatorDataAccessSets = getAllUserDataAccessSets(operatorsUserDetails.getName(), operatorsUserDetails.getMissionList(),
			    missionElement.getMissionId());
		    Set<DataSourceAccess> newUserDataAccessSets = getAllUserDataAccessSets(newUserData.getName(), newUserData.getMissionList(),
			    missionElement.getMissionId());
		    // Uses the class's own containsAll for DataSourceAccess sets rather than
		    // Set.containsAll.
		    missionDataAccessSetIsASubset = containsAll(operatorDataAccessSets, newUserDataAccessSets);
		}

		// Accumulates over missions, so a single failing mission fails the whole check.
		operationListIsASubset = operationListIsASubset && missionOperationListIsASubset;
		dataAccessSetIsASubset = dataAccessSetIsASubset && missionDataAccessSetIsASubset;
	    }
	    // Messages set here can be overwritten by later ones; the closing branch replaces them on
	    // any failure.
	    if(!operationListIsASubset) {
		result.setMessage("New user's operation list is not a subset of the operator's list.");
	    }
	    if(!dataAccessSetIsASubset) {
		result.setMessage("New user's data access set is not a subset of the operator's list.");
	    }

	    // Creating an EDDS administrator is always refused here, whatever the subset results.
	    if (!newUserData.isEddsAdminUser() && userHasEqualOrLessMissionAdminRights && userOperationListIsASubset && operationListIsASubset && dataAccessSetIsASubset) {
		result.setAuthorised(true);
	    } else {
		result.setAuthorised(false);
		result.setMessage("New user's permissions is not a subset of the operator's.");
	    }
	}
    }

    /**
     * Loads the stored account from LDAP and compares the update against it, so rights the user
     * already holds may stay even if the operator lacks them; only additions must be within the
     * operator's rights. A stored EDDS administrator is always refused at the end, after all other
     * checks.
     */
    private void checkUpdateUserOperation(UserAccountDetails operatorsUserDetails, UserAccountDetails updatedUserData, AuthorisationResponse result)
	    throws NamingException, EddsException {
	result.setAuthorised(false);

	boolean missionAdmin = false;
	boolean anyMissionAdmin = !operatorsUserDetails.getMissionAdminList().isEmpty();

	UserAccountDetails existingUserDetails = ldap.lookUpUserAccountData(updatedUserData.getName(), true);

	// Works out mission-admin coverage. With no missions in the update, the stored missions must
	// be covered. With no stored missions, every updated mission must be administered by the
	// operator. Otherwise each updated mission must be administered or already assigned. Example:
	// an admin of [A] updating a user stored in [B] passes with [A, B] and fails with [B, C].
	if (!operatorsUserDetails.getMissionAdminList().isEmpty()) {
	    if(updatedUserData.getMissionList().isEmpty()) {
		missionAdmin = operatorIsMissionAdminForUser(operatorsUserDetails.getMissionAdminList(), existingUserDetails.getMissionList());
	    } else {
		if(existingUserDetails.getMissionList().isEmpty()) {
		    missionAdmin = true;
		    for (UserMissionElement updatedMissionDetails : updatedUserData.getMissionList()) {
			missionAdmin &= operatorsUserDetails.getMissionAdminList().contains(updatedMissionDetails.getMissionId());
		    }
		} else {
		    missionAdmin = true;
		    for (UserMissionElement updatedMissionDetails : updatedUserData.getMissionList()) {

			boolean missionAllowed = operatorsUserDetails.getMissionAdminList().contains(updatedMissionDetails.getMissionId());

			for (UserMissionElement missionElement : existingUserDetails.getMissionList()) {
			    if(missionElement.getMissionId().equals(updatedMissionDetails.getMissionId())) {
				missionAllowed = true;
				break;
			    }
			}

			missionAdmin &= missionAllowed;
		    }
		}
	    }
	}

	// Coverage or UPDATE_USER_ACCOUNT grants the update at this stage; the checks below may revoke
	// it.
	result.setAuthorised(missionAdmin || operatorsUserDetails.getUserOperationList().contains(UserOperationElement.UPDATE_USER_ACCOUNT));
		if (result.isAuthorised()) {
		result.setMessage("User has permission to create accounts or is a mission administrator");

	    // Set when the update supplies an admin flag that differs from the stored one, whether
	    // granting or revoking the role.
	    boolean makingAdminUser = (updatedUserData.isEddsAdminUser() != null) && (updatedUserData.isEddsAdminUser() != existingUserDetails.isEddsAdminUser());
	    if(makingAdminUser) {
		result.setMessage("Only EDDS Administrators can create EDDS Administrators");
	    }

	    boolean userHasEqualOrLessMissionAdminRights = true;
	    // users can only update a user with less or equal mission administrator rights than their own
	    if (updatedUserData.getMissionAdminList().size() > 0 || !existingUserDetails.getMissionAdminList().isEmpty()) {
		if(operatorsUserDetails.getMissionAdminList().containsAll(existingUserDetails.getMissionAdminList())) {
		    userHasEqualOrLessMissionAdminRights = operatorsUserDetails.getMissionAdminList().containsAll(updatedUserData.getMissionAdminList());
		} else {
		    // the updated mission admin list must keep every mission admin right of the existing user
		    // that the operator does not hold himself, and add none that the operator does not hold
		    userHasEqualOrLessMissionAdminRights = updatedUserData.getMissionAdminList().containsAll(existingUserDetails.getMissionAdminList()
			    .stream().filter(m -> !operatorsUserDetails.getMissionAdminList().contains(m)).collect(Collectors.toList()))
			    && operatorsUserDetails.getMissionAdminList().containsAll(updatedUserData.getMissionAdminList()
			    .stream().filter(m -> !existingUserDetails.getMissionAdminList().contains(m)).collect(Collectors.toList()));
		}
	    }


	    boolean userOperationListIsASubset = false;
	    // An operator with user operations may send an empty list. Otherwise only the operations
	    // the stored user does not already hold must be in the operator's list, unless the
	    // operator administers some mission.
	    if (!operatorsUserDetails.getUserOperationList().isEmpty()) {
		if(updatedUserData.getUserOperationList().isEmpty()) {
		    userOperationListIsASubset = true;
		} else {
		    List<UserOperationElement> updatedOperations = new ArrayList<>();
		    for (UserOperationElement operation : updatedUserData.getUserOperationList()) {
			if(!existingUserDetails.getUserOperationList().contains(operation)) {
			    updatedOperations.add(operation);
			}
		    }

		    userOperationListIsASubset = anyMissionAdmin || operatorsUserDetails.getUserOperationList().containsAll(updatedOperations);
		}
	    } else {
		// An operator without user operations may only send an empty list, unless the operator
		// administers some mission.
		userOperationListIsASubset = anyMissionAdmin || updatedUserData.getUserOperationList().isEmpty() || missionAdmin;
	    }
	    if(!userOperationListIsASubset) {
		result.setMessage("New user's operation list is not a subset of the operator's list.");
	    }

	    boolean userMissionListIsASubset = false;
	    // Only missions not already assigned to the stored user are checked, and each must be one
	    // of the operator's missions. Example: operator in [A], stored [B], update [A, B] passes;
	    // update [C] fails.
	    if (!operatorsUserDetails.getMissionList().isEmpty()) {
		List<UserMissionElement> updatedMissions = new ArrayList<>();
		for (UserMissionElement mission : updatedUserData.getMissionList()) {
		    boolean missionFound = false;
		    for (UserMissionElement existingMission : existingUserDetails.getMissionList()) {
			if (existingMission.getMissionId().equals(mission.getMissionId())) {
			    missionFound = true;
			    break;
			}
		    }
		    if(!missionFound) {
			updatedMissions.add(mission);
		    }
		}
		if(updatedMissions.size() > 0) {
		    boolean allMissionsMatch = true;
		    for (UserMissionElement newUserMission : updatedMissions) {
			boolean missionFound = false;
			for (UserMissionElement operatorMission : operatorsUserDetails.getMissionList()) {
			    if (operatorMission.getMissionId().equals(newUserMission.getMissionId())) {
				missionFound = true;
				break;
			    }
			}
			allMissionsMatch = allMissionsMatch && missionFound;
		    }
		    userMissionListIsASubset = allMissionsMatch;
		    if(!allMissionsMatch) {
			result.setMessage("New user's mission list is not a subset of the operator's list.");
		    }
		} else {
		    userMissionListIsASubset = true;
		}
	    } else {
		// An operator with no missions must leave the mission list unchanged, compared by element
		// equality and size, unless that operator has mission-admin coverage.
		userMissionListIsASubset = (existingUserDetails.getMissionList().containsAll(updatedUserData.getMissionList())
			&& existingUserDetails.getMissionList().size() == updatedUserData.getMissionList().size()) || missionAdmin;
	    }
	    if(!userMissionListIsASubset) {
		result.setMessage("New user's mission list is not a subset of the operator's list.");
	    }

	    boolean operationListIsASubset = true;
	    boolean dataAccessSetIsASubset = true;
	    // For each updated mission, permissions the stored user already has are removed before
	    // comparing, so only new grants are checked against the operator.
	    for (UserMissionElement missionElement : updatedUserData.getMissionList()) {

		boolean missionOperationListIsASubset = false;
		boolean missionDataAccessSetIsASubset = false;

		if (missionAdmin && operatorsUserDetails.getMissionAdminList().contains(missionElement.getMissionId())) {
		    missionOperationListIsASubset = true;
		    missionDataAccessSetIsASubset = true;
		} else {

		    Set<OperationElement> operatorOperations = getPermissionsForMission(operatorsUserDetails.getName(), operatorsUserDetails.getMissionList(),
			    missionElement.getMissionId());
		    Set<OperationElement> newUserOperations = getPermissionsForMission(updatedUserData.getName(), updatedUserData.getMissionList(), missionElement.getMissionId());
		    Set<OperationElement> existingUserOperations = getPermissionsForMission(existingUserDetails.getName(), existingUserDetails.getMissionList(),
			    missionElement.getMissionId());
		    // Example: stored user has VIEW_LOG_FILE in M and the update adds X; after removal
		    // only X remains, so an operator holding X passes.
		    for (OperationElement op : existingUserOperations) {
			newUserOperations.remove(op);
		    }
		    missionOperationListIsASubset = operatorOperations.containsAll(newUserOperations);

		    Set<DataSourceAccess> operatorDataAccessSets = getAllUserDataAccessSets(operatorsUserDetails.getName(), operatorsUserDetails.getMissionList(),
			    missionElement.getMissionId());
		    Set<DataSourceAccess> newUserDataAccessSets = getAllUserDataAccessSets(updatedUserData.getName(), updatedUserData.getMissionList(),
			    missionElement.getMissionId());
		    Set<DataSourceAccess> existingUserDataAccessSets = getAllUserDataAccessSets(existingUserDetails.getName(),
			    existingUserDetails.getMissionList(), missionElement.getMissionId());
		    // Data access sets are reduced the same way, leaving only entries the stored user does
		    // not already have.
		    newUserDataAccessSets = removeElements(newUserDataAccessSets, existingUserDataAccessSets);
		    missionDataAccessSetIsASubset = containsAll(operatorDataAccessSets, newUserDataAccessSets);
		}

		operationListIsASubset = operationListIsASubset && missionOperationListIsASubset;
		dataAccessSetIsASubset = dataAccessSetIsASubset && missionDataAccessSetIsASubset;
	    }
	    if(!operationListIsASubset) {
		result.setMessage("New user's operation list is not a subset of the operator's list.");
	    }
	    if(!dataAccessSetIsASubset) {
		result.setMessage("New user's data access set is not a subset of the operator's list.");
	    }

	    if (!makingAdminUser && userHasEqualOrLessMissionAdminRights && userOperationListIsASubset && userMissionListIsASubset && operationListIsASubset && dataAccessSetIsASubset) {
		result.setAuthorised(true);
	    } else {
		result.setAuthorised(false);
		result.setMessage("New user's permissions is not a subset of the operator's.");
	    }
	}
	// Final veto: an EDDS administrator account is never updatable through this path, overriding
	// any earlier grant.
	if (existingUserDetails.isEddsAdminUser() != null && existingUserDetails.isEddsAdminUser()) {
	    result.setAuthorised(false);
	    result.setMessage("User does not have permission to update an EDDS Administrator");
	}
    }

    /**
     * Returns a new set with the new entries whose convertSingle form is not among the converted
     * existing entries; neither argument is modified. The existing set is converted once, not once
     * per element.
     */
    private Set<DataSourceAccess> removeElements(Set<DataSourceAccess> newUserDataAccessSets, Set<DataSourceAccess> existingUserDataAccessSets) {
	final Set<String> existingComparables = convertToComparable(existingUserDataAccessSets);
	return newUserDataAccessSets.stream().filter(
		new Predicate<DataSourceAccess>() {
		    @Override
		    public boolean test(DataSourceAccess t) {
			return !existingComparables.contains(convertSingle.apply(t));
		    }
		}
		).collect(Collectors.toSet());

    }

    /**
     * Grants deletion when the operator covers all of the target's missions and holds every one of
     * the target's mission admin rights, or holds DELETE_USER_ACCOUNT. Example: an admin of [A]
     * cannot delete a user in [A] who administers [B]. Self-deletion and deleting an EDDS
     * administrator by a non-administrator are then refused.
     */
    private void checkDeleteUserOperation(UserAccountDetails operatorsUserDetails, String userToDelete, AuthorisationResponse result)
	    throws EddsException {
	result.setAuthorised(false);

	boolean authorized = false;
	boolean missionAdmin = false;

	UserAccountDetails existingUserDetails = ldap.lookUpUserAccountData(userToDelete, true);
	if (!operatorsUserDetails.getMissionAdminList().isEmpty()) {
		missionAdmin = operatorIsMissionAdminForUser(operatorsUserDetails.getMissionAdminList(), existingUserDetails.getMissionList());
		authorized = missionAdmin && operatorsUserDetails.getMissionAdminList().containsAll(existingUserDetails.getMissionAdminList());
	}

		result.setAuthorised(authorized || operatorsUserDetails.getUserOperationList().contains(UserOperationElement.DELETE_USER_ACCOUNT));
		if (result.isAuthorised()) {
		result.setMessage("User has permission to create accounts or is a mission administrator");
	}
	// The self-deletion veto is applied after the permission grant, so no permission overrides it.
	result.setAuthorised(result.isAuthorised() && !operatorsUserDetails.getName().equals(userToDelete));
	if (operatorsUserDetails.getName().equals(userToDelete)) {
	    result.setMessage("User is attempting to delete himself");
	}

	boolean existingIsEddsAdmin = existingUserDetails.isEddsAdminUser() != null && existingUserDetails.isEddsAdminUser();
	boolean operatorIsEddsAdmin = operatorsUserDetails.isEddsAdminUser() != null && operatorsUserDetails.isEddsAdminUser();
	// Equivalent to the target not being an EDDS administrator or the operator being one.
	boolean authorisedToDeleteAdmin = (!existingIsEddsAdmin) || (existingIsEddsAdmin && operatorIsEddsAdmin);
	result.setAuthorised(result.isAuthorised() && authorisedToDeleteAdmin);
	if (!authorisedToDeleteAdmin) {
	    result.setMessage("User does not have permission to delete an EDDS Administrator");
	}

    }

    /**
     * Mission-admin coverage of the target's missions or RESUME_USER_ACCOUNT is enough; this check
     * has no self or EDDS administrator veto.
     */
    private void checkResumeUserOperation(UserAccountDetails operatorsUserDetails, String userToResume, AuthorisationResponse result)
	    throws EddsException {
	result.setAuthorised(false);

	boolean missionAdmin = false;

	UserAccountDetails existingUserDetails = ldap.lookUpUserAccountData(userToResume, true);
	if (!operatorsUserDetails.getMissionAdminList().isEmpty()) {
		missionAdmin = operatorIsMissionAdminForUser(operatorsUserDetails.getMissionAdminList(), existingUserDetails.getMissionList());
	}

		result.setAuthorised(missionAdmin || operatorsUserDetails.getUserOperationList().contains(UserOperationElement.RESUME_USER_ACCOUNT));
		if (result.isAuthorised()) {
		result.setMessage("User has permission to resume accounts or is a mission administrator");
	}
    }

    /**
     * Same grant rule as resume but with SUSPEND_USER_ACCOUNT, followed by vetoes on
     * self-suspension and on suspending an EDDS administrator.
     */
    private void checkSuspendUserOperation(UserAccountDetails operatorsUserDetails, String userToSuspend, AuthorisationResponse result)
	    throws EddsException {
	result.setAuthorised(false);

	boolean missionAdmin = false;

	UserAccountDetails existingUserDetails = ldap.lookUpUserAccountData(userToSuspend, true);
	if (!operatorsUserDetails.getMissionAdminList().isEmpty()) {
		missionAdmin = operatorIsMissionAdminForUser(operatorsUserDetails.getMissionAdminList(), existingUserDetails.getMissionList());
	}

		result.setAuthorised(missionAdmin || operatorsUserDetails.getUserOperationList().contains(UserOperationElement.SUSPEND_USER_ACCOUNT));
		if (result.isAuthorised()) {
		result.setMessage("User has permission to suspend accounts or is a mission administrator");
	}
	result.setAuthorised(result.isAuthorised() && !operatorsUserDetails.getName().equals(userToSuspend));
	if (operatorsUserDetails.getName().equals(userToSuspend)) {
	    result.setMessage("User is attempting to suspend himself");
	}
	if (existingUserDetails.isEddsAdminUser() != null && existingUserDetails.isEddsAdminUser()) {
	    result.setAuthorised(false);
	    result.setMessage("User does not have permission to suspend an EDDS Administrator");
	}
    }

    /**
     * Grants through coverage, UPDATE_USER_PERSONAL_ATTRIBUTES, or editing one's own account, then
     * vetoes any change to an EDDS administrator account.
     */
    private void checkUpdateUserAttributesOperation(UserAccountDetails operatorsUserDetails, UserAttributes userAttribs, AuthorisationResponse result)
	    throws EddsException {
	result.setAuthorised(false);

	boolean missionAdmin = false;

	UserAccountDetails existingUserDetails = ldap.lookUpUserAccountData(userAttribs.getName(), true);
	if (!operatorsUserDetails.getMissionAdminList().isEmpty()) {
	    missionAdmin = operatorIsMissionAdminForUser(operatorsUserDetails.getMissionAdminList(), existingUserDetails.getMissionList());
	}

		result.setAuthorised(missionAdmin || operatorsUserDetails.getUserOperationList().contains(UserOperationElement.UPDATE_USER_PERSONAL_ATTRIBUTES));

	// Operators may always edit their own attributes, whatever their permissions.
	result.setAuthorised(result.isAuthorised() || operatorsUserDetails.getName().equals(userAttribs.getName()));

	if (result.isAuthorised()) {
	    result.setMessage("User has permission to update his own account, those of others or is a mission administrator");
	}
	if (existingUserDetails.isEddsAdminUser() != null && existingUserDetails.isEddsAdminUser()) {
	    result.setAuthorised(false);
	    result.setMessage("User does not have permission to update an EDDS Administrator");
	}
    }


    /**
     * Checks if an operator is authorised to view mission logs of at least one mission
     *
     * @param operatorsUserDetails
     *            are the details of the user to check
     * @return the authorisation response, holding the missions whose logs the user can see
     * @throws NamingException
     *             If there is an LDAP naming error
     * @throws EddsException
     *             If there is an LDAP server communication error
     */
    public LogAuthorisationResponse checkIfUserHasLogPermission(UserAccountDetails operatorsUserDetails) throws EddsException, NamingException {
	// Refuses when the password has expired or a change is forced, or when the account is
	// disabled. Otherwise EDDS administrators get every mission known to LDAP, mission
	// administrators get the missions they administer, and other users get each mission where
	// VIEW_LOG_FILE is among their permissions.
	boolean pwdExpired = passwordChecker.isPasswordExpired(operatorsUserDetails);
	boolean operatorIsEddsAdmin = operatorsUserDetails.isEddsAdminUser() != null && operatorsUserDetails.isEddsAdminUser();

	LogAuthorisationResponse result = new LogAuthorisationResponse();
	result.setAuthorised(false);
	// A forced password change is treated the same as an expired password.
	pwdExpired = pwdExpired || (operatorsUserDetails.isForcePwdChange() != null && operatorsUserDetails.isForcePwdChange());
	if (pwdExpired) {
	    result.setAuthorised(false);
	    result.setMessage("User " + operatorsUserDetails.getName() + "'s password has expired and must be changed");
	}
	boolean enabled = checkIfAccountIsEnabled(operatorsUserDetails);
	if (!enabled) {
	    result.setAuthorised(false);
	    result.setMessage("User " + operatorsUserDetails.getName() + "'s account is disabled");
	}
	// When both conditions fail, the disabled-account message is the one left in the response.
	if (enabled && !pwdExpired) {
		result.setAuthorised(operatorIsEddsAdmin);

		if (result.isAuthorised()) {
			List<MissionData> missionList = ldap.lookUpAllMissions();
			for (MissionData mission : missionList) {
			result.setMission(mission.getName());
		}
	    } else {
		result.setMessage("User is not an EDDS Administrator");
		// Mission administrators see logs only for the missions they administer, with no
		// per-mission permission lookup.
		result.setAuthorised(!operatorsUserDetails.getMissionAdminList().isEmpty());
		if (result.isAuthorised()) {
			result.getMissions().addAll(operatorsUserDetails.getMissionAdminList());
		} else {
		    result.setMessage("User is not an EDDS Mission Administrator");
		    // All missions are scanned, not just the first match, so every mission with log access
		    // is recorded.
		    for (UserMissionElement missionElement : operatorsUserDetails.getMissionList()) {
			Set<OperationElement> operations = getPermissionsForMission(operatorsUserDetails.getName(), operatorsUserDetails.getMissionList(),
				missionElement.getMissionId());
			if(operations.contains(OperationElement.VIEW_LOG_FILE)) {
			    result.setAuthorised(true);
			    result.setMission(missionElement.getMissionId());
			}
		    }
		    if(!result.isAuthorised()) {
			result.setMessage("User does not have permission to view logs for any mission");
		    }
		}
	    }
	}

	return result;
    }

    /**
     * Checks if a logged in user is authorised to create, update, delete, suspend or resume a user account.
     *
     * @param operatorsUserDetails
     *            is the logged user details
     * @param userAccountToModify
     *            specifies what is user account to modify and what are the update to perform on it
     * @return the details of the authorisation response
     */
    public AuthorisationResponse isAuthorised(UserAccountDetails operatorsUserDetails, UserAccount userAccountToModify) throws NamingException, EddsException {
	// Refuses disabled accounts and expired or forced-change passwords. EDDS administrators are
	// then granted directly, and other operators go through the matching per-request check. The
	// self-deletion, self-suspension, self-disabling and last-administrator vetoes below apply to
	// every operator, administrators included.
	boolean pwdExpired = passwordChecker.isPasswordExpired(operatorsUserDetails);
	boolean operatorIsEddsAdmin = operatorsUserDetails.isEddsAdminUser() != null && operatorsUserDetails.isEddsAdminUser();

	AuthorisationResponse result = new AuthorisationResponse();
	result.setAuthorised(false);
	pwdExpired = pwdExpired || (operatorsUserDetails.isForcePwdChange() != null && operatorsUserDetails.isForcePwdChange());

	// An operator editing their own attributes bypasses the password check, so an expired or
	// forced-change password does not block that request.
	if(userAccountToModify.getUpdateUserAttributes() != null && userAccountToModify.getUpdateUserAttributes().getName().equals(operatorsUserDetails.getName())) {
	    pwdExpired = false;
	}

	if (pwdExpired) {
	    result.setAuthorised(false);
	    result.setMessage("User " + operatorsUserDetails.getName() + "'s password has expired and must be changed");
	}
	boolean enabled = checkIfAccountIsEnabled(operatorsUserDetails);
	if (!enabled) {
	    result.setAuthorised(false);
	    result.setMessage("User " + operatorsUserDetails.getName() + "'s account is disabled");
	}
	if (enabled && !pwdExpired) {
		// EDDS administrators skip the per-request checks entirely.
		result.setAuthorised(operatorIsEddsAdmin);
		if (!result.isAuthorised()) {
		    result.setMessage("User is not an EDDS Administrator, checking individual permissions");

		    // Only the first non-null request field is checked, in the order create, delete,
		    // resume, suspend, update, attributes; if none is set the result stays unauthorised.
		    if (userAccountToModify.getCreate() != null) {
				checkCreateUserOperation(operatorsUserDetails, userAccountToModify.getCreate(), result);
		    } else if (userAccountToModify.getDelete() != null) {
				checkDeleteUserOperation(operatorsUserDetails, userAccountToModify.getDelete(), result);
		    } else if (userAccountToModify.getResume() != null) {
				checkResumeUserOperation(operatorsUserDetails, userAccountToModify.getResume(), result);
		    } else if (userAccountToModify.getSuspend() != null) {
				checkSuspendUserOperation(operatorsUserDetails, userAccountToModify.getSuspend(), result);
		    } else if (userAccountToModify.getUpdate() != null) {
				checkUpdateUserOperation(operatorsUserDetails, userAccountToModify.getUpdate(), result);
		    } else if (userAccountToModify.getUpdateUserAttributes() != null) {
				checkUpdateUserAttributesOperation(operatorsUserDetails, userAccountToModify.getUpdateUserAttributes(), result);
		    }
		    if(!result.isAuthorised()) {
				result.setMessage("User does not have the required permissions to perform the request");
		    }
		}
		// These vetoes run for administrators too, since the per-request checks were skipped for
		// them.
		if (result.isAuthorised()) {
		    if (userAccountToModify.getDelete() != null) {
				result.setAuthorised(!userAccountToModify.getDelete().equals(operatorsUserDetails.getName()));
		    } else if (userAccountToModify.getSuspend() != null) {
				result.setAuthorised(!userAccountToModify.getSuspend().equals(operatorsUserDetails.getName()));
		    } else if (userAccountToModify.getUpdate() != null) {
				// A null enabling status counts as not enabled, so a self-update that omits the
				// field is also refused.
				final boolean accountToModifyEnabled = userAccountToModify.getUpdate().isEnablingStatus() != null && userAccountToModify.getUpdate().isEnablingStatus();

				// the account is suspended only if the update request is for the current user and the
				// enabling status field of the update request is not true.
				if (userAccountToModify.getUpdate().getName().equals(operatorsUserDetails.getName()) && !accountToModifyEnabled) {
					result.setAuthorised(false);
			    }
			}
			// The same message is used when the refusal comes from a self-update that disables the
			// account.
			if (!result.isAuthorised()) {
				result.setMessage("User " + operatorsUserDetails.getName() + " is attempting to delete or suspend their own account.");
		    }
		    if (userAccountToModify.getUpdate() != null) {
				// A null admin flag in the update also counts as removing the role.
				final boolean accountToModifyIsEddsAdmin = userAccountToModify.getUpdate().isEddsAdminUser() != null && userAccountToModify.getUpdate().isEddsAdminUser();

				// the EDDS administrator operator is removing his own EDDS administrator role
				if (operatorIsEddsAdmin && userAccountToModify.getUpdate().getName().equals(operatorsUserDetails.getName()) && !accountToModifyIsEddsAdmin) {
					// getting all the users
					final List<UserAccountDetails> allUsers = ldap.lookUpAllUserAccountData();

					// Every stored account is scanned; a single other EDDS administrator is enough
					// to allow the operator to drop the role.
					boolean adminUserExists = false;
					for (UserAccountDetails userAccount : allUsers) {
						// there are EDDS administrator users different from the operator
						// that is going to do this operation
						if (userAccount.isEddsAdminUser() != null && userAccount.isEddsAdminUser() && !userAccount.getName().equals(operatorsUserDetails.getName())) {
							adminUserExists = true;
						}
					}
					if (!adminUserExists) {
						result.setAuthorised(false);
						result.setMessage("There must be at least one EDDS Administrator user.");
					}
				}
			}
		}
	}
	return result;
    }

}
