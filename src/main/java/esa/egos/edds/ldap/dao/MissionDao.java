package esa.egos.edds.ldap.dao;

import esa.egos.edds.ldap.dto.MissionDto;

import java.util.List;

/**
 * Missions are top-level entries addressed by name alone, while most other DAOs take a mission
 * name as their scope.
 */
public interface MissionDao {

    /**
     * Return a list of all the missions in the local ldap's directory service.
     *
     * @return A list of mission objects
     */
    List<MissionDto> getAllMissions();

    /**
     * Return a specific mission.
     *
     * @param missionName The name of the mission to return.
     * @return Mission object.
     */
    MissionDto getMission(String missionName);

    /**
     * Create a new mission object.
     *
     * @param mission The mission object to insert into the directory service.
     */
    void insertMission(MissionDto mission);

    /**
     * Update an existing mission object.
     *
     * @param mission The mission object to update in the directory service.
     */
    void updateMission(MissionDto mission);

    /**
     * Delete an existing mission object.
     *
     * @param missionName The name of the mission to delete.
     */
    void deleteMission(String missionName);
}
