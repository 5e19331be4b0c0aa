package esa.egos.edds.ldap.dao;

import esa.egos.edds.ldap.dto.EddsUserRoleDto;

import java.util.List;

/**
 * Roles granted to a user are scoped by both the user and the mission, so the same role name can
 * appear under several missions.
 */
public interface EddsUserRoleDao {

    /**
     * Return the roles object for a given user and mission.
     *
     * @param userName The user of the user.
     * @param missionName The name of the mission.
     * @return The user roles objects.
     */
    List<EddsUserRoleDto> getEddsUserRoleDetails(String userName, String missionName);

    /**
     * Return a specific role for a user and mission.
     *
     * @param userName The name of the user.
     * @param missionName The name of the mission.
     * @param eddsUserRoleName Name of role, as StringValue.
     * @return The role object.
     */
    EddsUserRoleDto getEddsUserRole(String userName, String missionName, String eddsUserRoleName);

    /**
     * Create a new role for a user and mission.
     *
     * @param userName The name of the user.
     * @param missionName The name of the mission.
     * @param eddsUserRole The role object to insert into the directory service.
     */
    void insertEddsUserRole(String userName, String missionName, EddsUserRoleDto eddsUserRole);

    /**
     * Update a existing role for a user and mission.
     *
     * @param userName The name of the user.
     * @param missionName The name of the mission.
     * @param eddsUserRole The role object to update in the directory service.
     */
    void updateEddsUserRole(String userName, String missionName, EddsUserRoleDto eddsUserRole);

    /**
     * Delete a role for a user and mission.
     *
     * @param userName The name of the user.
     * @param missionName The name of the mission.
     * @param eddsUserRoleName Name of role, as StringValue.
     */
    void deleteEddsUserRole(String userName, String missionName, String eddsUserRoleName);

}
