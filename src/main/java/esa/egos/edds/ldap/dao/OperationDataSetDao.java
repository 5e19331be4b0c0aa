package esa.egos.edds.ldap.dao;

import esa.egos.edds.ldap.dto.OperationDataSetDto;

import java.util.List;

/**
 * Operation data sets are scoped per mission and identified by name within it.
 */
public interface OperationDataSetDao {

    /**
     * Return a list of all the operation data sets for a given mission.
     *
     * @param missionName The name of the mission.
     * @return A list of operation data set objects
     */
    List<OperationDataSetDto> getAllOperationDataSets(String missionName);

    /**
     * Return a specific operation data set.
     *
     * @param missionName The name of the mission.
     * @param operationDataSetName The name of the operation data set to return.
     * @return The operation data set object.
     */
    OperationDataSetDto getOperationDataSet(String missionName, String operationDataSetName);

    /**
     * Create a new operation data set object.
     *
     * @param missionName The name of the mission.
     * @param operationDataSet The operation data set object to insert into the directory service.
     */
    void insertOperationDataSet(String missionName, OperationDataSetDto operationDataSet);

    /**
     * Update an existing operation data set.
     *
     * @param missionName The name of the mission.
     * @param operationDataSet The operation data set object to update in the directory service.
     */
    void updateOperationDataSet(String missionName, OperationDataSetDto operationDataSet);

    /**
     * Delete an existing operation data set.
     *
     * @param missionName The name of the mission.
     * @param operationDataSetName The name of the operation data set to delete.
     */
    void deleteOperationDataSet(String missionName, String operationDataSetName);
}
