package esa.egos.edds.ldap.dao;

import esa.egos.edds.ldap.dto.RoleDto;

import java.util.List;

/**
 * Role definitions for a mission, as distinct from the grants per user in EddsUserRoleDao; roles
 * can be suspended and resumed.
 */
public interface RoleDao {

    /**
     * Return a list of all the roles for a given mission.
     *
     * @param missionName The name of the mission.
     * @return A list of role objects
     */
    List<RoleDto> getAllRoles(String missionName);

    /**
     * Return a specific role.
     *
     * @param missionName The name of the mission.
     * @param roleName The name of the role to return.
     * @return The role object.
     */
    RoleDto getRole(String missionName, String roleName);

    /**
     * Create a new role object.
     *
     * @param missionName The name of the mission.
     * @param role The role object to insert into the directory service.
     */
    void insertRole(String missionName, RoleDto role);

    /**
     * Update an existing role.
     *
     * @param missionName The name of the mission.
     * @param role The role object to update in the directory service.
     */
    void updateRole(String missionName, RoleDto role);

    /**
     * Delete an existing role.
     *
     * @param missionName The name of the mission.
     * @param roleName The name of the role to delete.
     */
    void deleteRole(String missionName, String roleName);

    /**
     * Set the status of a role to be resumed.
     *
     * @param missionName The name of the mission.
     * @param roleName The name of the role to resume.
     */
    void resumeRole(String missionName, String roleName);

    /**
     * Set the status of a role to be suspended.
     *
     * @param missionName The name of the mission.
     * @param roleName The name of the role to suspend.
     */
    void suspendRole(String missionName, String roleName);

}
