/*
 * Works out a user's effective permissions for one mission from directory lookups made through the
 * injected ldap helper. Roles come from the user's own mission entry and from every enabled group
 * that lists the username, and only enabled roles are kept. Those roles are then expanded into
 * operation elements through their operation sets, or into data-source accesses through their data
 * access sets. isAuthorizedForRequestType combines the account checks (password expiry, forced
 * change, account and group enablement), admin rights and data access into one
 * AuthorisationResponse. Data accesses are compared as "dataSource:element" strings, not by object
 * equality.
 */
package esa.egos.edds.ldap.authorisation;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.ldap.LdapException;
import esa.egos.edds.ldap.lookup.LdapLookupHelper;
import esa.egos.edds.model.DataAccessData;
import esa.egos.edds.model.DataSourceAccess;
import esa.egos.edds.model.GroupData;
import esa.egos.edds.model.MissionData;
import esa.egos.edds.model.OperationElement;
import esa.egos.edds.model.OperationSetData;
import esa.egos.edds.model.UserAccountDetails;
import esa.egos.edds.model.UserMissionElement;
import esa.egos.edds.model.UserRole;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.naming.NamingException;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AuthorisationCommonHelper {
	
	@Autowired
	protected LdapLookupHelper ldap;
	
	@Autowired
	protected PasswordExpiryChecker passwordChecker;
		
	/**
	 * Gathers data-source accesses from enabled roles reached in two ways: mission entries whose
	 * id equals mission, and enabled groups containing username. Each access object returned by
	 * the lookup is changed in place to carry this mission id before it is added. There is no
	 * break after a matching mission entry, so every entry for the same mission is processed.
	 */
	protected Set<DataSourceAccess> getAllUserDataAccessSets( String username, List<UserMissionElement> userMissions, String mission) 
		throws NamingException, LdapException {
						
		Set<DataSourceAccess> dataAccessSetList = new HashSet<DataSourceAccess>();
		
		for(UserMissionElement missionElement : userMissions) {
			
			if( missionElement.getMissionId().equals(mission) ) {										// Get entry in list for the specified mission					
			
				for( String roleName : missionElement.getRoleList() ) {									// For each role in this mission entry
					
					UserRole userRole = ldap.lookUpUserRole(roleName, mission);							// Get UserRoleData for role
				
					if( userRole.isEnablingStatus() ) {													// If role is enabled, look up list of data access sets
	
						for(String dataAccessSet : userRole.getDataAccessSet()) {						// Get DataSourceAccess objects for each entry in data access set list
							DataAccessData dataAccessSetData = ldap.lookUp(dataAccessSet, mission);		
							
							for(DataSourceAccess dataAccess : dataAccessSetData.getDataSourceAccessList() ) {
								dataAccess.setMissionId(mission);
								dataAccessSetList.add( dataAccess );
							}
						}
					}
					
				}
			} 
		}
		
		List<GroupData> allGroupData = ldap.lookUpAllGroupData(mission);
		
		
		for( GroupData groupData : allGroupData ) {
								
			// Membership is an exact match of username in the group's user list, and disabled
			// groups contribute nothing.
			if( groupData.getUserList().contains(username) && groupData.isEnablingStatus() ) {			// If the group is enabled and the user's in it...
					
				for( String roleName : groupData.getRoleList() ) {										// For each role in group entry
					
					UserRole userRole = ldap.lookUpUserRole(roleName, mission);							// Get UserRoleData for role
				
					if( userRole.isEnablingStatus() ) {													// If role is enabled, look up list of data access sets
						
						for(String dataAccessSet : userRole.getDataAccessSet()) {						// Get DataSourceAccess objects for each entry in data access set list
							
							DataAccessData dataAccessSetData = ldap.lookUp(dataAccessSet, mission);		
							
							for(DataSourceAccess dataAccess : dataAccessSetData.getDataSourceAccessList() ) {									
								dataAccess.setMissionId(mission);
								dataAccessSetList.add( dataAccess );
							}
						}
					}
				
				}
				
			}
		} 
	
		return dataAccessSetList;
	}
	
	
	/**
	 * Calls getAllUserDataAccessSets once per mission returned by lookUpAllMissions and unions the
	 * results. Group data is looked up again on every pass, so the number of lookups grows with
	 * the number of missions.
	 */
	protected Set<DataSourceAccess> getAllUserDataAccessSetsForAllMissions( String username, List<UserMissionElement> userMissions) throws NamingException, LdapException {

		Set<DataSourceAccess> dataAccessSetList = new HashSet<DataSourceAccess>();
		
		List<MissionData> allMissions = ldap.lookUpAllMissions();
		
		for(MissionData mission : allMissions) {
			
			dataAccessSetList.addAll(getAllUserDataAccessSets(username, userMissions, mission.getName()));		
		
		}
		
		return dataAccessSetList;	
	}
	
	
	/**
	 * Returns the enabled roles keyed by role name. A role reached both through the mission entry
	 * and through a group is stored once, because the second put under the same name replaces the
	 * first.
	 */
	protected Map<String, UserRole> getAllUserRoles( String username, List<UserMissionElement> userMissions, String mission ) 
		throws NamingException, LdapException {
		
		Map<String, UserRole> userRoles = new HashMap<String, UserRole>();
		
		for(UserMissionElement missionElement : userMissions) {
		
			if( missionElement.getMissionId().equals(mission) ) {										// Get entry in list for the specified mission					
				
				for( String roleName : missionElement.getRoleList() ) {									// For each role in this mission entry
					
									
					UserRole userRole = ldap.lookUpUserRole(roleName, mission);							// Get UserRoleData for role
				
					if( userRole.isEnablingStatus() ) {													// If role is enabled, add it to list of roles													
						
						userRoles.put(userRole.getName(), userRole);
						
					}						
				}
				
				// Only the first mission entry matching the mission is used; any later entries
				// with the same mission id are ignored here.
				break;
			} 
		}
		
		List<GroupData> groupData = ldap.lookUpAllGroupData(mission);
		
		for ( GroupData group : groupData ) {
			
			if( group.isEnablingStatus() && group.getUserList().contains(username) ) {
			
				for( String roleName : group.getRoleList() ) {											// For each role in group entry
					
									
					UserRole userRole = ldap.lookUpUserRole(roleName, mission);							// Get UserRoleData for role
				
					if( userRole.isEnablingStatus() ) {													// If role is enabled, add it to list of roles													
						
						userRoles.put(userRole.getName(), userRole);
						
					}						
				}
				
			
			}
		}
		
		
		return userRoles;
	}
	
	/**
	 * Unions the operation elements of every operation set of every role in the map. It does no
	 * enablement check itself; the map returned by getAllUserRoles already holds only enabled
	 * roles.
	 */
	protected Set<OperationElement> getOperationsForRoles( Map<String, UserRole> roleMap, String mission ) 
			throws NamingException, LdapException {
			
			Set<OperationElement> combinedOperations = new HashSet<OperationElement>();
						
			for( Map.Entry<String, UserRole> userRole : roleMap.entrySet() ){			
				
				UserRole userRoleData = userRole.getValue();
				
				for( String operationSet : userRoleData.getOperationSet() ) {

					OperationSetData opData = ldap.lookUpOperationSetData(operationSet, mission);
					
					for( OperationElement opDataElement : opData.getOperationList() ) {
									
						combinedOperations.add( opDataElement );
					}
				}
			}
			
			return combinedOperations;
		}

	/**
	 * A null account flag counts as disabled. When the account flag is true, every group in any of
	 * the user's missions that lists the user must also be enabled. For example, an enabled
	 * account in two groups, one of them disabled, yields false. When the account flag is false,
	 * no group lookups are made.
	 */
	protected boolean checkIfAccountIsEnabled(UserAccountDetails operatorsUserDetails) throws NamingException  {
		boolean enabled = ( operatorsUserDetails.isEnablingStatus() != null && operatorsUserDetails.isEnablingStatus().booleanValue() ) ;
		
		if( enabled ) {
			for( UserMissionElement mission : operatorsUserDetails.getMissionList() ) {
				
				List<GroupData> groupData = ldap.lookUpAllGroupData(mission.getMissionId());
				
				for( GroupData group : groupData ) {
					
					if( group.getUserList().contains(operatorsUserDetails.getName()) ) {
						
						// Once false, the result stays false; the loops still run to the end.
						enabled = enabled && group.isEnablingStatus();		// true if still enabled, false if any group it is in is disabled
					}
				}
			}
		}
		
		return enabled;
	}
	
	/**
	 * This overload looks up each role by name and never checks the role's enabling status, so
	 * operations from disabled roles are included.
	 */
	protected Set<OperationElement> getOperationsForRoles(List<String> roleList, String mission ) 
		throws NamingException, LdapException {
		
		Set<OperationElement> combinedOperations = new HashSet<OperationElement>();
					
		for( String userRole : roleList ){			
			
			UserRole userRoleData = ldap.lookUpUserRole(userRole, mission);
			
			for( String operationSet : userRoleData.getOperationSet() ) {

				OperationSetData opData = ldap.lookUpOperationSetData(operationSet, mission);
				
				for( OperationElement opDataElement : opData.getOperationList() ) {
								
					combinedOperations.add( opDataElement );
				}
			}
		}
		
		return combinedOperations;
	}
	
	/**
	 * Gathers roles the same way as getAllUserRoles but keeps only their names in a set, so
	 * duplicates merge. Each role is then looked up a second time to expand its operation sets
	 * into operations.
	 */
	protected Set<OperationElement> getPermissionsForMission( String username, 
            List<UserMissionElement> userMissions, 
            String mission ) 
			throws NamingException, LdapException 		{
		
		Set<String> userRoles = new HashSet<String>();											// Set of roles for user for this mission
			
		Set<OperationElement> userMissionMgmtOperations = new HashSet<OperationElement>();
		
		for( UserMissionElement userMission : userMissions ) {
			
			if ( userMission.getMissionId().equals(mission) ) {
				
				for( String roleName : userMission.getRoleList() ) {
					
					UserRole role = ldap.lookUpUserRole(roleName, mission);
					
					if( role.isEnablingStatus() ) {
						userRoles.add(roleName);
					}
				}
				
			}
		}			
							
		List<GroupData> groupData = ldap.lookUpAllGroupData(mission);
	
		for ( GroupData group : groupData ) {
		
			if( group.getUserList().contains(username) && group.isEnablingStatus() ) {
				
				for( String roleName : group.getRoleList() ) {
					
					UserRole role = ldap.lookUpUserRole(roleName, mission);
					
					if( role.isEnablingStatus() ) {
						userRoles.add(roleName);
					}
				}
			
			}
		}
		
		
		for( String role : userRoles ) {														// For each of the user's roles
			
			UserRole roleData = ldap.lookUpUserRole(role, mission);
				
			for( String operationSet : roleData.getOperationSet() ) {							// Get the list of operation sets from the role
				
				OperationSetData operationSetData = ldap.lookUpOperationSetData(operationSet, mission);
				
				userMissionMgmtOperations.addAll(operationSetData.getOperationList());
			}
		}
		
		return userMissionMgmtOperations;
		
	}
	
	/**
	 * A null global admin flag counts as false. Admin access is granted through either the global
	 * flag or the mission appearing in the user's mission admin list.
	 */
	protected boolean checkAdminAccess( UserAccountDetails operatorsUserDetails, String mission ) {
						
		return (( operatorsUserDetails.isEddsAdminUser() != null) && ( operatorsUserDetails.isEddsAdminUser().booleanValue() )) 
		  || operatorsUserDetails.getMissionAdminList().contains(mission);		
	}
	
	/**
	 * Both checks always run. Each failing check appends its own message to result, so an expired
	 * and disabled account gets two messages. The setAuthorised(false) calls here are overwritten
	 * by the caller's final setAuthorised. The method returns true only when both checks pass.
	 */
	protected boolean checkAccountAccess( UserAccountDetails operatorsUserDetails, AuthorisationResponse result ) 
		throws EddsException, NamingException {
						
		// Check password expiry
		boolean pwdExpired = passwordChecker.isPasswordExpired(operatorsUserDetails);
		
		// A null force-change flag counts as not forced.
		pwdExpired = pwdExpired || ( ( operatorsUserDetails.isForcePwdChange() != null ) && operatorsUserDetails.isForcePwdChange());		// if password must be changed by user
		
		if (pwdExpired) {
			result.setAuthorised(false);
			result.setMessage("User " + operatorsUserDetails.getName() + "\'s password has expired and must be changed");					
		}													
		
		// Check account is enabled	
		boolean enabled = checkIfAccountIsEnabled(operatorsUserDetails);
		
		if (!enabled) {
			result.setAuthorised(false);
			result.setMessage("User " + operatorsUserDetails.getName() + "\'s account is disabled");					
		}
		
		
		return enabled && !pwdExpired;
		
	}
	
	/**
	 * Roles are resolved before any account check. Because of && and || short-circuiting, the
	 * admin and data checks run only if account access passes, and the data check is skipped for
	 * admins. On any failure a generic message is appended after the specific ones. For example,
	 * an expired password yields "User x's password has expired and must be changed" followed by
	 * "User does not have the required permissions for this request type".
	 */
	public AuthorisationResponse isAuthorizedForRequestType(
			String mission,
			UserAccountDetails operatorsUserDetails, 
			DataSourceAccess type ) throws NamingException, EddsException 
			{
		
		Map<String, UserRole> allUserRoles = getAllUserRoles( operatorsUserDetails.getName(), operatorsUserDetails.getMissionList(), mission );
		
		AuthorisationResponse result = new AuthorisationResponse();					
		result.setAuthorised(checkAccountAccess(operatorsUserDetails, result) 
				&&
				(
				checkAdminAccess(operatorsUserDetails, mission )
				||
				checkDataAccess( mission, allUserRoles, type )  )
				);
		
		if(!result.isAuthorised()) {
			result.setMessage("User does not have the required permissions for this request type");
		}		
		return result;
		
	}

	/**
	 * Unions the data access entries of all the given roles and tests whether the request's
	 * "source:element" key is among their keys. Mission id is not part of the key, and role
	 * enablement is not rechecked here.
	 */
	protected boolean checkDataAccess( String mission, Map<String, UserRole> userRoles, DataSourceAccess dataSourceAccessRequest ) 
			throws NamingException, LdapException {
		
		Set<DataSourceAccess> dataAccessOperations = new HashSet<DataSourceAccess>();						
		
		for( UserRole userRole : userRoles.values() ) {

			for(String dataAccessSet : userRole.getDataAccessSet()) {						// Get DataSourceAccess objects for each entry in data access set list
				DataAccessData dataAccessSetData = ldap.lookUp(dataAccessSet, mission);		
	
				dataAccessOperations.addAll(dataAccessSetData.getDataSourceAccessList());
			}
							
		}
		
		return convertToComparable(dataAccessOperations).contains(convertSingle.apply(dataSourceAccessRequest));
		
	}
	
		
	/**
	 * True when every key in the collection is among the set's keys, so an empty collection gives
	 * true.
	 */
	protected boolean containsAll(Set<DataSourceAccess> userMissionDataAccessSets,
			Collection<DataSourceAccess> dataSourceAccessList) {
		return convertToComparable(userMissionDataAccessSets).containsAll(convertToComparable(dataSourceAccessList));
	}

	
	/**
	 * The key is built by string concatenation, so a null field becomes "null". Two accesses with
	 * the same source and element match whatever their other fields hold.
	 */
	protected static Function<? super DataSourceAccess, ? extends String> convertSingle 
		= new Function<DataSourceAccess, String>() {
		        @Override
		        public String apply(DataSourceAccess dsa) {
		            return dsa.getDataSource() + ":" + dsa.getDataAccessDataElement() ;
		        }
		    };

	/**
	 * Keys that coincide collapse into one entry of the returned set.
	 */
	protected static Set<String> convertToComparable(Collection<DataSourceAccess> dataAccess) {
	    return dataAccess.stream().
	            map(convertSingle).
	            collect(Collectors.toSet());
	}

	

}
