/*
 * Answers account, role, group, mission, quota, data-access and operation-set queries by calling
 * the matching DAO and converting each returned DTO into its model type. Each by-name lookup
 * throws LdapException with a "not found" message when its DAO returns null, while the list
 * lookups loop over the DAO's results and convert them one by one. User account details are built
 * in steps: the user entry, then its missions, then each mission's roles, then contacts, with
 * group-derived missions and roles optionally left out. The admin checks and the per-mission user
 * listing share one rule: a global admin flag or membership in the mission admin list.
 */
package esa.egos.edds.ldap.lookup;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.common.Function;
import esa.egos.edds.common.Predicate;
import esa.egos.edds.common.Utility;
import esa.egos.edds.ldap.LdapException;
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
import esa.egos.edds.model.DataAccessData;
import esa.egos.edds.model.GroupData;
import esa.egos.edds.model.MissionData;
import esa.egos.edds.model.OperationSetData;
import esa.egos.edds.model.QuotaSetData;
import esa.egos.edds.model.UserAccountDetails;
import esa.egos.edds.model.UserMissionElement;
import esa.egos.edds.model.UserRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LdapLookupHelper  {

	/**
	 * Not required, so when no CentralLdapDao bean exists this field stays null and
	 * isUserInCentralLdap reports false for every user instead of failing.
	 */
	@Autowired(required=false)
	private CentralLdapDao centralLdapDao;
	
	@Autowired
	private EddsUserDao eddsUserDao;

	@Autowired
	private EddsUserContactDao eddsUserContactDao;
	
	@Autowired
	private EddsUserMissionDao eddsUserMissionDao;
	
	@Autowired
	private EddsUserRoleDao eddsUserRoleDao;
	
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

	public boolean isUserInCentralLdap(String username) {
		return centralLdapDao != null ? centralLdapDao.isUserInCentralLdap(username) : false;
	}

	// user role lookup
	
	public UserRole lookUpUserRole(String userRole, String mission)
			throws LdapException {
		// The DAO takes the mission first and the role name second, the reverse of this method's
		// parameters.
		RoleDto roleDto = roleDao.getRole(mission, userRole);
		if (roleDto == null) {
			throw new LdapException("Role not found in LDAP");
		}
		return roleDto.getAsUserRole();
	}

	public List<UserRole> lookUpAllUserRoles(String mission) {
		List<UserRole> result = new ArrayList<>();
		List<RoleDto> allRoles = roleDao.getAllRoles(mission);
		
		for (RoleDto role: allRoles) {
			result.add(role.getAsUserRole());
		}
		
		return result;
	}

	
	// user account
	
	public UserAccountDetails lookUpUserAccountData(String user,
			boolean includeGroupAssignments) throws LdapException {
		// Stays null until conversion succeeds; it is only returned from inside the try block.
		UserAccountDetails result=null;
		
		EddsUserDto eddsUserDto = eddsUserDao.getEddsUser(user);
		if (eddsUserDto == null) {
			throw new LdapException("User not found in LDAP");
		}
		
		try {
			result = eddsUserDto.getAsUserAccountDetails();
			
			// Missions of user
			for (EddsUserMissionDto mission : eddsUserMissionDao
					.getEddsUserMissionDetails(user).values()) {
				// Skipping a group-derived mission also skips the lookup of its roles, so none of
				// that mission's roles reach the result, even directly assigned ones.
				if (mission.isAssignedFromGroup() && !includeGroupAssignments) {
					// If it is assigned from group and group entries are
					// not wanted then skip it
					continue;
				}

				UserMissionElement missionElem = mission
						.getAsUserMissionElement();

				// Add user roles
				List<EddsUserRoleDto> userRoles = eddsUserRoleDao
						.getEddsUserRoleDetails(user, mission.getMissionId());
				for (EddsUserRoleDto userRole : userRoles) {
					// Within a kept mission, each role is filtered on its own, so a directly
					// assigned mission can still lose its group-derived roles when
					// includeGroupAssignments is false.
					if (userRole.isAssignedFromGroup() && !includeGroupAssignments) {
						// If it is assigned from group and group entries are
						// not wanted then skip it
						continue;
					}
					
					missionElem.getRoleList().add(userRole.getRoleId());
				}

				result.getMissionList().add(missionElem);
			}

			// Add contacts
			for (EddsUserContactDto userContact : eddsUserContactDao
					.getEddsUserContactDetails(user).values()) {
				result.getContactDetailsList().add(
						userContact.getAsContactDetailsElement());
			}
			
			return result;
		} catch (DatatypeConfigurationException e) {
			throw new LdapException("Unable to parse date for user in LDAP", e);
		}
	}
	
	public List<UserAccountDetails> lookUpAllUserAccountData() throws LdapException {
		List<UserAccountDetails> result = new ArrayList<>();

		for (EddsUserDto user : eddsUserDao.getAllEddsUsers()) {
			// Always includes group assignments, and reuses the single-user lookup, so each user
			// costs its own user, mission, role and contact queries; a user that the single-user
			// lookup cannot find makes the whole call throw.
			result.add(lookUpUserAccountData(user.getName(), true));
		}

		return result;
	}
	
	public boolean isEddsAdminUser(String user) throws LdapException{
		EddsUserDto eddsUserDto = eddsUserDao.getEddsUser(user);
		if (eddsUserDto == null) {
			throw new LdapException("User not found in LDAP");
		}
		// The admin flag is a nullable Boolean, so null counts as not admin; an admin whose
		// enabling status is false also yields false.
		return eddsUserDto.isEddsAdminUser() != null && eddsUserDto.isEddsAdminUser() && eddsUserDto.isEnablingStatus();
	}

	public boolean isEddsMissionAdminUser(String user, String mission) throws LdapException{
		EddsUserDto eddsUserDto = eddsUserDao.getEddsUser(user);
		if (eddsUserDto == null) {
			throw new LdapException("User not found in LDAP");
		}
		// True when the user is a global admin or lists this mission among the missions it
		// administers, and in both cases only if the account is enabled. Example: not a global
		// admin, admin list containing the mission, enabled, gives true; the same user disabled
		// gives false.
		return (((eddsUserDto.isEddsAdminUser() != null && eddsUserDto.isEddsAdminUser()) || 
				(eddsUserDto.getMissionAdminList() != null && eddsUserDto.getMissionAdminList().contains(mission))) &&	eddsUserDto.isEnablingStatus());
	}

	
	// group data lookup 

	public GroupData lookUpGroupData(String groupName, String mission)
			throws NamingException, LdapException {
		// Mission comes first in the DAO call, the reverse of this method's parameters.
		GroupDto groupDto = groupDao.getGroup(mission, groupName);
		if (groupDto == null) {
			throw new LdapException("Group not found in LDAP");
		}
		
		return groupDto.getAsGroupData();
	}
	
	public List<GroupData> lookUpAllGroupData(String mission)
			throws NamingException {

		List<GroupData> result = new ArrayList<>();

		List<GroupDto> allGroups = new ArrayList<>();
		
		// A null or empty mission returns an empty list without querying the DAO.
		if (!StringUtils.isEmpty(mission)) {
			allGroups.addAll(groupDao.getAllGroups(mission));
		}
		
		for (GroupDto group : allGroups) {
			result.add(group.getAsGroupData());
		}

		return result;
	}

	
	// operation data set lookup 

	public OperationSetData lookUpOperationSetData(String operationDataName,
			String mission) throws LdapException {
		OperationDataSetDto operationSet = operationDataSetDao.getOperationDataSet(mission, operationDataName);
		if (operationSet == null) {
			throw new LdapException("Operation Set not found in LDAP");
		}
		
		return operationSet.getAsOperationSetData();
	}

	
	// quota set lookup
	
	public QuotaSetData lookUpQuotaSet(String quotaName, String mission) throws LdapException {
		QuotaSetDto quotaDto = quotaSetDao.getQuotaSet(mission, quotaName);
		if (quotaDto == null) {
			throw new LdapException("Quota Set not found in LDAP");
		}
		
		try {
			return quotaDto.getAsQuotaSetData();
		} catch (EddsException e) {
			// Conversion problems in the quota DTO are rewrapped so callers only handle
			// LdapException.
			throw new LdapException("Problem parsing LDAP data", e);
		}
	}

	
	// data access lookup
	
	public DataAccessData lookUp(String dataAccessName, String mission) throws LdapException {
		// This overload, with two strings, looks up a data access set; the one-argument overload
		// below looks up a mission.
		DataAccessSetDto dataAccessSet = dataAccessSetDao.getDataAccessSet(mission, dataAccessName);
		if (dataAccessSet == null) {
			throw new LdapException("Data Access Set not found in LDAP");
		}
		
		return dataAccessSet.getAsDataAccessData();
	}
	
	
	// mission lookup
	
	public MissionData lookUp(String missionName) throws LdapException {
		MissionDto mission = missionDao.getMission(missionName);
		
		if (mission == null) {
			throw new LdapException("Mission not found in LDAP");
		}
		
		return mission.getAsMissionData();
	}
	
	public List<MissionData> lookUpAllMissions() throws NamingException {
		List<MissionData> missionData = new ArrayList<>();
		
		List<MissionDto> allMissions = missionDao.getAllMissions();
		for (MissionDto mission : allMissions) {
			missionData.add(mission.getAsMissionData());
		}
		
		return missionData;
	}

	public List<String> getAllUserRoles(final String user, final String mission) {
		List<EddsUserRoleDto> eddsUserRoles = eddsUserRoleDao.getEddsUserRoleDetails(user, mission);
		// Returns every role id the DAO reports for this user and mission, with no filtering of
		// group-assigned roles.
		return Utility.map(eddsUserRoles, new Function<EddsUserRoleDto, String>() {
			@Override
			public String operate(EddsUserRoleDto from) {
				return from.getRoleId();
			}
		});
	}
	
	public List<String> getAllUsers(final String missionId) {
		List<EddsUserDto> users = eddsUserDao.getAllEddsUsers();
		Utility.filter(users, new Predicate<EddsUserDto>() {

			@Override
			public boolean check(EddsUserDto user) {
				boolean result = false;
				// Global admins and admins of this mission are kept without a further query; the
				// enabling status is not checked here, unlike in isEddsMissionAdminUser.
				if(((user.isEddsAdminUser() != null && user.isEddsAdminUser()) || 
						(user.getMissionAdminList() != null && user.getMissionAdminList().contains(missionId)))) {
					result = true;
				}else{
				// Only for users that are not admins, one mission-detail query per user; the user
				// is kept when the mission id is a key of the returned map.
				Map<String, EddsUserMissionDto> userMissions = eddsUserMissionDao.getEddsUserMissionDetails(user.getName());
				result = userMissions.containsKey(missionId);
				}
				return result;
			}
		});
		
		// Maps the users list, as it stands after the filter call, to names.
		List<String> userNames = Utility.map(users, new Function<EddsUserDto, String>() {
			@Override
			public String operate(EddsUserDto user) {
				return user.getName();
			}
		});
		
		return userNames;
	}

	/**
	 * Lets the injected user DAO be replaced after wiring; every user lookup in this class reads
	 * this field.
	 */
	public void setEddsUserDao(EddsUserDao eddsUserDao) {
		this.eddsUserDao = eddsUserDao;
	}
}
