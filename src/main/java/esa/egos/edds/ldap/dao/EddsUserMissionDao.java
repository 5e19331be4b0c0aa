package esa.egos.edds.ldap.dao;

import esa.egos.edds.ldap.dto.EddsUserMissionDto;

import java.util.Map;

/**
 * Per-user mission entries, returned as a map keyed by mission name and addressed by user name and
 * mission name.
 */
public interface EddsUserMissionDao {

    /**
     * Return the missions object for a given user.
     *
     * @param userName The user of the user.
     * @return The user mission objects.
     */
    Map<String, EddsUserMissionDto> getEddsUserMissionDetails(String userName);

    /**
     * Return a specific mission for a user.
     *
     * @param userName The name of the user.
     * @param eddsUserMissionName Name of mission, as StringValue.
     * @return The mission object.
     */
    EddsUserMissionDto getEddsUserMission(String userName, String eddsUserMissionName);

    /**
     * Create a new mission for a user.
     *
     * @param userName The name of the user.
     * @param eddsUserMission The mission object to insert into the directory service.
     */
    void insertEddsUserMission(String userName, EddsUserMissionDto eddsUserMission);

    /**
     * Update a existing mission for a user.
     *
     * @param userName The name of the user.
     * @param eddsUserMission The mission object to update in the directory service.
     */
    void updateEddsUserMission(String userName, EddsUserMissionDto eddsUserMission);

    /**
     * Delete a mission for a user.
     *
     * @param userName The name of the user.
     * @param eddsUserMissionName Name of mission, as StringValue.
     */
    void deleteEddsUserMission(String userName, String eddsUserMissionName);

}
