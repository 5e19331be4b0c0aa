package esa.egos.edds.ldap.dao;

import esa.egos.edds.ldap.dto.GroupDto;

import java.util.List;

/**
 * Groups are scoped per mission, and besides CRUD they support suspend and resume by group name.
 */
public interface GroupDao {

    /**
     * Return a list of all the groups for a given mission.
     *
     * @param missionName The name of the mission.
     * @return A list of group objects
     */
    List<GroupDto> getAllGroups(String missionName);

    /**
     * Return a specific group.
     *
     * @param missionName The name of the mission.
     * @param groupName The name of the group to return.
     * @return The group object.
     */
    GroupDto getGroup(String missionName, String groupName);

    /**
     * Create a new group object.
     *
     * @param missionName The name of the mission.
     * @param group The group object to insert into the directory service.
     */
    void insertGroup(String missionName, GroupDto group);

    /**
     * Update an existing group.
     *
     * @param missionName The name of the mission.
     * @param group The group object to update in the directory service.
     */
    void updateGroup(String missionName, GroupDto group);

    /**
     * Delete an existing group.
     *
     * @param missionName The name of the mission.
     * @param groupName The name of the group to delete.
     */
    void deleteGroup(String missionName, String groupName);

    /**
     * Set the status of a group to be resumed.
     *
     * @param missionName The name of the mission.
     * @param groupName The name of the group to resume.
     */
    void resumeGroup(String missionName, String groupName);

    /**
     * Set the status of a group to be suspended.
     *
     * @param missionName The name of the mission.
     * @param groupName The name of the group to suspend.
     */
    void suspendGroup(String missionName, String groupName);

}
