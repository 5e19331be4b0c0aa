package esa.egos.edds.ldap.dao;

import esa.egos.edds.ldap.dto.QuotaSetDto;

import java.util.List;

/**
 * Quota sets are scoped per mission and are identified by quota set id rather than by name.
 */
public interface QuotaSetDao {

    /**
     * Return a list of all the quota sets for a given mission.
     *
     * @param missionName The name of the mission.
     * @return A list of quota set objects
     */
    List<QuotaSetDto> getAllQuotaSets(String missionName);

    /**
     * Return a specific quota set.
     *
     * @param missionName The name of the mission.
     * @param quotaSetId The name of the quota set to return.
     * @return The quota set object.
     */
    QuotaSetDto getQuotaSet(String missionName, String quotaSetId);

    /**
     * Create a new quota set object.
     *
     * @param missionName The name of the mission.
     * @param quotaSet The quota set object to insert into the directory service.
     */
    void insertQuotaSet(String missionName, QuotaSetDto quotaSet);

    /**
     * Update an existing quota set.
     *
     * @param missionName The name of the mission.
     * @param quotaSet The quota set object to update in the directory service.
     */
    void updateQuotaSet(String missionName, QuotaSetDto quotaSet);

    /**
     * Delete an existing quota set.
     *
     * @param missionName The name of the mission.
     * @param quotaSetId The name of the quota set to delete.
     */
    void deleteQuotaSet(String missionName, String quotaSetId);
}
