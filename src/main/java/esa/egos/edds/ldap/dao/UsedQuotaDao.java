package esa.egos.edds.ldap.dao;

import esa.egos.edds.ldap.dto.UsedQuotaDto;

import java.util.List;

/**
 * Usage records are keyed by the mission, role, user and quota set id together, so each user and
 * role pair has its own usage per quota set.
 */
public interface UsedQuotaDao {

    /**
     * Return a list of all the used quotas for a given mission, role and user.
     *
     * @param userName The name of the user.
     * @param missionName The name of the mission.
     * @param roleName The name of the role.
     * @return A list of used quota objects
     */
    List<UsedQuotaDto> getAllUsedQuotaForRole(String userName, String missionName, String roleName);

    /**
     * Return a specific used quota.
     *
     * @param userName The name of the user.
     * @param missionName The name of the mission.
     * @param roleName The name of the role.
     * @param quotaSetId The unique identifier of the quota set.
     * @return The used quota object.
     */
    UsedQuotaDto getUsedQuota(String userName, String missionName, String roleName, String quotaSetId);

    /**
     * Create a new used quota object.
     *
     * @param userName The name of the user.
     * @param missionName The name of the mission.
     * @param roleName The name of the role.
     * @param usedQuota The used quota object to insert into the directory service.
     */
    void insertUsedQuota(String userName, String missionName, String roleName, UsedQuotaDto usedQuota);

    /**
     * Update an existing used quota.
     *
     * @param userName The name of the user.
     * @param missionName The name of the mission.
     * @param roleName The name of the role.
     * @param usedQuota The used quota object to update in the directory service.
     */
    void updateUsedQuota(String userName, String missionName, String roleName, UsedQuotaDto usedQuota);

    /**
     * Delete an existing used quota.
     *
     * @param userName The name of the user who has used the quota.
     * @param missionName The name of the mission.
     * @param roleName The name of the role.
     * @param quotaSetId The unique id of the used quota to delete.
     */
    void deleteUsedQuota(String userName, String missionName, String roleName, String quotaSetId);
}
