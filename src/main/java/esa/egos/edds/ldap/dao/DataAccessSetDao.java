package esa.egos.edds.ldap.dao;

import esa.egos.edds.ldap.dto.DataAccessSetDto;

import java.util.List;

/**
 * CRUD access to data access sets, which are always scoped by mission name; the data access set
 * name identifies an entry within a mission.
 */
public interface DataAccessSetDao {

    /**
     * Return a list of all the data access sets for a given mission.
     *
     * @param missionName The name of the mission.
     * @return A list of data access set objects
     */
    List<DataAccessSetDto> getAllDataAccessSets(String missionName);

    /**
     * Return a specific data access set.
     * 
     * @param missionName The name of the mission.
     * @param dataAccessSetName The name of the data access set to return.
     * @return The data access set object.
     */
    DataAccessSetDto getDataAccessSet(String missionName, String dataAccessSetName);

    /**
     * Create a new data access set object.
     * 
     * @param missionName The name of the mission.
     * @param dataAccessSet The data access set object to insert into the directory service.
     */
    void insertDataAccessSet(String missionName, DataAccessSetDto dataAccessSet);

    /**
     * Update an existing data access set.
     * 
     * @param missionName The name of the mission.
     * @param dataAccessSet The data access set object to update in the directory service.
     */
    void updateDataAccessSet(String missionName, DataAccessSetDto dataAccessSet);

    /**
     * Delete an existing data access set.
     * 
     * @param missionName The name of the mission.
     * @param dataAccessSetName The name of the data access set to delete.
     */
    void deleteDataAccessSet(String missionName, String dataAccessSetName);
}
