/*
 * Checks and updates a user's quota usage per role and mission, plus a disk-space total for the
 * whole mission, all held through the injected DAOs. The role's quota sets come from
 * getRoleQuotaSets, and each limit check walks them and returns true at the first set whose limit
 * is met; sets that define no such limit are skipped. Per-period counters are reset lazily: when
 * the first cron boundary after the last update has already passed, the stored count is taken as
 * 0, and the check methods also write that 0 back. The add and increment methods rewrite every
 * stored usage entry for the user and role, and disk-space changes also adjust the mission total.
 * The time-range check tests a requested window against each set's allowed windows and maximum
 * span.
 */
package esa.egos.edds.ldap.update;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.ldap.LdapException;
import esa.egos.edds.ldap.dao.MissionDao;
import esa.egos.edds.ldap.dao.QuotaSetDao;
import esa.egos.edds.ldap.dao.RoleDao;
import esa.egos.edds.ldap.dao.UsedQuotaDao;
import esa.egos.edds.ldap.dto.MissionDto;
import esa.egos.edds.ldap.dto.QuotaSetDto;
import esa.egos.edds.ldap.dto.RoleDto;
import esa.egos.edds.ldap.dto.UsedQuotaDto;
import esa.egos.edds.logging.EddsLogger;
import esa.egos.edds.model.QuotaSetData;
import esa.egos.edds.model.TimeWindow;
import esa.egos.edds.time.AbsoluteTime;
import esa.egos.edds.time.TimeUtility;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The DAOs are injected into fields by Spring, so the methods work only on a Spring-managed
 * instance, not on one built with new.
 */
@Component
public class UserQuotaUsageHelper {

    private static EddsLogger logger = new EddsLogger(UserQuotaUsageHelper.class);
    @Autowired
    private QuotaSetDao quotaSetDao;
    @Autowired
    private RoleDao roleDao;
    @Autowired
    private UsedQuotaDao usedQuotaDao;
    @Autowired
    private MissionDao missionDao;

    /**
     * Returns true when any quota set with a request limit has a request count in the current
     * period that is at or above that limit. As a side effect, a count left over from an earlier
     * period is zeroed in storage. For example, with a limit of 10 and a stored count of 10 in the
     * same period the result is true; after the period rolls over, the count is stored as 0 and
     * that set passes.
     */
    public boolean isRequestsPerPeriodLimitReached(String missionName, String userName, String roleName)
            throws ParseException,
            DatatypeConfigurationException {

        List<QuotaSetDto> quotaSets = getRoleQuotaSets(roleName, missionName);

        boolean result = false;
        if (!quotaSets.isEmpty()) {
            for (QuotaSetDto quotaSet : quotaSets) {

                if (quotaSet.getMaxNumberOfRequestsPerPeriod() == null) {
                    continue;
                }

                UsedQuotaDto usedQuota =
                        usedQuotaDao.getUsedQuota(userName, missionName, roleName, quotaSet.getQuotaSetName());

                Long requests = usedQuota.getRequestsInPeriod();

                // The period is a Quartz cron expression. getNextValidTimeAfter(lastUpdated) gives
                // the first boundary after the last update, so a result before now means the count
                // belongs to a finished period. For example, with a daily midnight cron, a last
                // update yesterday at 15:00 and now today at 09:00, the next valid time is today
                // at 00:00, which is before now, so the count is reset.
                CronExpression cronExpression = new CronExpression(quotaSet.getRequestQuotaPeriod());
                if (cronExpression.getNextValidTimeAfter(usedQuota.getRequestsLastUpdated()).compareTo(new Date()) <
                        0) {
                    // A new DTO carries only the set name, the zeroed count and the current time
                    // into the update.
                    UsedQuotaDto updatedUsedQuotaDto = new UsedQuotaDto();
                    updatedUsedQuotaDto.setQuotaSetName(quotaSet.getQuotaSetName());
                    requests = 0L;
                    updatedUsedQuotaDto.setRequestsInPeriod(requests);
                    updatedUsedQuotaDto.setRequestsLastUpdated(new Date());

                    usedQuotaDao.updateUsedQuota(userName, missionName, roleName, updatedUsedQuotaDto);
                }

                // Because the test is >=, the limit counts as reached once the count equals the
                // maximum, so a set with limit 10 refuses the eleventh request.
                result = requests >= quotaSet.getMaxNumberOfRequestsPerPeriod();
                if (result) {
                    return result;
                }

            }
        }

        return result;

    }

    /**
     * @param missionName mission
     * @param roleName role
     */
    public Long getMaxNumberOfOngoingRequests(String missionName, String roleName) {
        List<QuotaSetDto> quotaSets = getRoleQuotaSets(roleName, missionName);
        Long min = null;
        if (!quotaSets.isEmpty()) {
            for (QuotaSetDto quotaSet : quotaSets) {

                Long maxRequests = quotaSet.getMaxNumberOfOngoingRequests();

                if (maxRequests == null) {
                    continue;
                }

                // The first non-null limit seeds min, and the comparison below is then a no-op for
                // that same value.
                if (min == null) {
                    min = maxRequests;
                }

                if (maxRequests < min) {
                    min = maxRequests;
                }
            }
        }
        return min;
    }

    /**
     * Resolves the role's quota set names, in list order, to quota set DTOs of the same mission.
     * The list is empty when the role lists no quota sets.
     */
    public List<QuotaSetDto> getRoleQuotaSets(String roleName, String missionName) {
        List<QuotaSetDto> quotaSets = new ArrayList<>();
        RoleDto role = roleDao.getRole(missionName, roleName);
        if (role.getQuotaSetList() != null) {
            for (String quotaSet : role.getQuotaSetList()) {
                quotaSets.add(quotaSetDao.getQuotaSet(missionName, quotaSet));
            }
        }
        return quotaSets;
    }

    /**
     * Walks the stored usage entries for the user and role, not the role's quota sets, and adds
     * one request to each entry whose quota set has a request period. A missing quota set
     * definition throws LdapException, and entries handled before it keep their update.
     */
    public void incrementRequestsMade(String missionName, String userName, String roleName) throws ParseException,
            LdapException {

        List<UsedQuotaDto> usedQuotas = usedQuotaDao.getAllUsedQuotaForRole(userName, missionName, roleName);
        for (UsedQuotaDto usedQuota : usedQuotas) {
            Long requests = usedQuota.getRequestsInPeriod();
            Date lastUpdated = usedQuota.getRequestsLastUpdated();

            String quotaSetName = usedQuota.getQuotaSetName();

            QuotaSetDto quotaSet = quotaSetDao.getQuotaSet(missionName, quotaSetName);
            if (quotaSet == null) {
                throw new LdapException("Quota Set: " + quotaSetName + " for mission: " + missionName + " could "
                        + "not be found in LDAP");
            }

            String requestPeriodAttribute = quotaSet.getRequestQuotaPeriod();
            if (requestPeriodAttribute == null) {
                continue;
            }

            CronExpression cronExpression = new CronExpression(requestPeriodAttribute);

            // On rollover the count restarts at 0, so the increment below records the first
            // request of the new period as 1.
            if (cronExpression.getNextValidTimeAfter(lastUpdated).compareTo(new Date()) < 0) {
                requests = 0L;
            }

            requests++;

            UsedQuotaDto usedQuotaDto = new UsedQuotaDto();
            usedQuotaDto.setQuotaSetName(quotaSetName);
            usedQuotaDto.setRequestsLastUpdated(new Date());
            usedQuotaDto.setRequestsInPeriod(requests);
            usedQuotaDao.updateUsedQuota(userName, missionName, roleName, usedQuotaDto);
        }
    }

    /**
     * Same pattern as the request check, but for data volume. Usage at or above the maximum counts
     * as reached: with a maximum of 1000, a usage of 1000 is true and 999 is false.
     */
    public boolean isDataPerPeriodLimitReached(String missionName, String userName, String roleName) throws ParseException {
        List<QuotaSetDto> quotaSets = getRoleQuotaSets(roleName, missionName);

        boolean result = false;
        if (!quotaSets.isEmpty()) {
            for (QuotaSetDto quotaSet : quotaSets) {

                Long maxData = quotaSet.getMaxAmountOfDataPerPeriod();

                if (maxData == null) {
                    continue;
                }

                String period = quotaSet.getDataQuotaPeriod();
                String quotaSetName = quotaSet.getQuotaSetName();
                UsedQuotaDto usedQuota = usedQuotaDao.getUsedQuota(userName, missionName, roleName, quotaSetName);
                Date lastUpdated = usedQuota.getDataLastUpdated();
                Long currentDataUsage = usedQuota.getDataInPeriod();

                CronExpression cronExpression = new CronExpression(period);

                if (cronExpression.getNextValidTimeAfter(lastUpdated).compareTo(new Date()) < 0) {
                    currentDataUsage = 0L;
                    UsedQuotaDto updatedUsedQuota = new UsedQuotaDto();
                    updatedUsedQuota.setQuotaSetName(quotaSetName);
                    updatedUsedQuota.setDataInPeriod(currentDataUsage);
                    updatedUsedQuota.setDataLastUpdated(new Date());
                    usedQuotaDao.updateUsedQuota(userName, missionName, roleName, updatedUsedQuota);
                }

                // maxData.compareTo(currentDataUsage) <= 0 reads as currentDataUsage >= maxData.
                result = maxData.compareTo(currentDataUsage) <= 0;
                if (result) {
                    return result;
                }

            }
        }

        return result;
    }

    /**
     * Adds useAmountData to each stored entry whose quota set has a data period, starting from 0
     * when the period has rolled over. For example, a stored 400 plus 50 gives 450 within the
     * period, or 50 after rollover. A missing quota set throws part-way, like
     * incrementRequestsMade.
     */
    public void addDataUsage(String missionName, String userName, String roleName,
                                Long useAmountData) throws ParseException,
            LdapException {

        List<UsedQuotaDto> usedQuotas = usedQuotaDao.getAllUsedQuotaForRole(userName, missionName, roleName);
        for (UsedQuotaDto usedQuota : usedQuotas) {
            Long dataInPeriod = usedQuota.getDataInPeriod();
            Date lastUpdated = usedQuota.getDataLastUpdated();

            String quotaSetName = usedQuota.getQuotaSetName();

            QuotaSetDto quotaSet = quotaSetDao.getQuotaSet(missionName, quotaSetName);
            if (quotaSet == null) {
                throw new LdapException("Quota Set: " + quotaSetName + " for mission: " + missionName + " could "
                        + "not be found in LDAP");
            }

            String period = quotaSet.getDataQuotaPeriod();
            if (period == null) {
                continue;
            }
            CronExpression cronExpression = new CronExpression(period);

            if (cronExpression.getNextValidTimeAfter(lastUpdated).compareTo(new Date()) < 0) {
                dataInPeriod = 0L;
            }

            dataInPeriod = dataInPeriod + useAmountData;

            UsedQuotaDto updatedUsedQuota = new UsedQuotaDto();
            updatedUsedQuota.setQuotaSetName(quotaSetName);
            updatedUsedQuota.setDataInPeriod(dataInPeriod);
            updatedUsedQuota.setDataLastUpdated(new Date());
            usedQuotaDao.updateUsedQuota(userName, missionName, roleName, updatedUsedQuota);
        }
    }

    /**
     * Disk space has no period, so nothing is reset here. A stored usage of null counts as 0, and
     * the result is true when usage is at or above a set's maximum.
     */
    public boolean isDiskSpaceLimitReached(String missionName, String userName, String roleName) {
        List<QuotaSetDto> quotaSets = getRoleQuotaSets(roleName, missionName);

        boolean result = false;
        if (quotaSets != null) {
            for (QuotaSetDto quotaSet : quotaSets) {

                Long maxSpace = quotaSet.getMaxDiskSpace();

                if (maxSpace == null) {
                    continue;
                }

                String quotaSetName = quotaSet.getQuotaSetName();
                UsedQuotaDto usedQuota = usedQuotaDao.getUsedQuota(userName, missionName, roleName, quotaSetName);
                Long diskSpaceUsed = usedQuota.getDiskSpaceUsed() != null ? usedQuota.getDiskSpaceUsed() : 0L;

                result = maxSpace.compareTo(diskSpaceUsed) <= 0;
                if (result) {
                    return result;
                }

            }
        }

        return result;

    }


    /**
     * A mission maximum that is null or zero means no mission limit, so the result is false. A
     * null used value also gives false.
     */
    public boolean isMissionDiskSpaceLimitReached(String missionName) {
        MissionDto missionDto = missionDao.getMission(missionName);
        BigInteger maxSpaceMission = missionDto.getMaxDiskSpace();
        if (maxSpaceMission == null || maxSpaceMission.equals(BigInteger.ZERO)) {
            return false;
        }
        BigInteger usedSpace = missionDto.getUsedDiskSpace();
        if (usedSpace == null) {
            return false;
        }

        if (maxSpaceMission.compareTo(usedSpace) <= 0) {
            logger.info(String.format("Mission quota exceed. Max space %s <= used space %s", maxSpaceMission.toString(), usedSpace.toString()));
            return true;
        }
        return false;
    }

    /**
     * Tests the projected mission usage, the current value plus diskSpaceChanged, which may be
     * negative. For example, a maximum of 100, 80 used and a change of 20 give 100, so the result
     * is true. diskSpaceChanged is unboxed and must not be null.
     */
    public boolean isMissionDiskSpaceLimitReached(String missionName, Long diskSpaceChanged) {
        MissionDto missionDto = missionDao.getMission(missionName);
        BigInteger maxSpaceMission = missionDto.getMaxDiskSpace();
        if (maxSpaceMission == null || maxSpaceMission.equals(BigInteger.ZERO)) {
            return false;
        }
        BigInteger usedSpace = missionDto.getUsedDiskSpace();
        if (usedSpace == null) {
            return false;
        }
        BigInteger updatedUsedDiskSpace = usedSpace.add(BigInteger.valueOf(diskSpaceChanged));

        if (maxSpaceMission.compareTo(updatedUsedDiskSpace) <= 0) {
            logger.info(String.format("Mission quota exceed. Max space %s <= used space %s", maxSpaceMission.toString(), updatedUsedDiskSpace.toString()));
            return true;
        }
        return false;
    }

    /**
     * Projects each set's disk usage by diskSpaceChanged before comparing. BigInteger keeps the
     * sum from overflowing a long. For example, a maximum of 500, 450 used and a change of 60 give
     * 510, so the result is true and the limit is logged.
     */
    public boolean isQuotaDiskSpaceLimitReached(String missionName, String userName, String roleName, Long diskSpaceChanged) {
        boolean result = false;
        List<QuotaSetDto> quotaSets = getRoleQuotaSets(roleName, missionName);
        if (quotaSets != null) {
            for (QuotaSetDto quotaSet : quotaSets) {

                if (quotaSet.getMaxDiskSpace() == null) {
                    continue;
                }

                BigInteger maxSpace = BigInteger.valueOf(quotaSet.getMaxDiskSpace());
                String quotaSetName = quotaSet.getQuotaSetName();
                UsedQuotaDto usedQuota = usedQuotaDao.getUsedQuota(userName, missionName, roleName, quotaSetName);
                // A null stored disk usage is treated as 0, as in isDiskSpaceLimitReached.
                BigInteger diskSpaceUsed = BigInteger.valueOf(usedQuota.getDiskSpaceUsed() != null
                        ? usedQuota.getDiskSpaceUsed() : 0L);
                BigInteger updatedUsedDiskSpace = diskSpaceUsed.add(BigInteger.valueOf(diskSpaceChanged));

                result = maxSpace.compareTo(updatedUsedDiskSpace) <= 0;
                if (result) {
                    logger.info("The limit for disk space usage on EDDS server is reached.");
                    return result;
                }

            }
        }
        return result;
    }


    /**
     * Like the three-argument data check, but it tests usage plus a prospective amount, and a null
     * stored usage counts as 0. For example, a maximum of 1000, 900 used and 150 to add give 1050,
     * so the result is true.
     */
    public boolean isDataPerPeriodLimitReached(String missionName, String userName, String roleName, Long diskSpaceChanged) throws ParseException {
        List<QuotaSetDto> quotaSets = getRoleQuotaSets(roleName, missionName);

        boolean result = false;
        if (!quotaSets.isEmpty()) {
            for (QuotaSetDto quotaSet : quotaSets) {

                if (quotaSet.getMaxAmountOfDataPerPeriod() == null) {
                    continue;
                }

                BigInteger maxData = BigInteger.valueOf(quotaSet.getMaxAmountOfDataPerPeriod());

                String period = quotaSet.getDataQuotaPeriod();
                String quotaSetName = quotaSet.getQuotaSetName();
                UsedQuotaDto usedQuota = usedQuotaDao.getUsedQuota(userName, missionName, roleName, quotaSetName);
                Date lastUpdated = usedQuota.getDataLastUpdated();
                Long currentDataUsage = usedQuota.getDataInPeriod();

                CronExpression cronExpression = new CronExpression(period);

                // The rollover reset is written back before the projection, so it persists even
                // when the result is false.
                if (cronExpression.getNextValidTimeAfter(lastUpdated).compareTo(new Date()) < 0) {
                    currentDataUsage = 0L;
                    UsedQuotaDto updatedUsedQuota = new UsedQuotaDto();
                    updatedUsedQuota.setQuotaSetName(quotaSetName);
                    updatedUsedQuota.setDataInPeriod(currentDataUsage);
                    updatedUsedQuota.setDataLastUpdated(new Date());
                    usedQuotaDao.updateUsedQuota(userName, missionName, roleName, updatedUsedQuota);

                }
                BigInteger currentDataUsageBigIntVal =
                        (currentDataUsage != null) ? BigInteger.valueOf(currentDataUsage) : BigInteger.ZERO;
                BigInteger updatedDataUsage = currentDataUsageBigIntVal.add(BigInteger.valueOf(diskSpaceChanged));
                result = maxData.compareTo(updatedDataUsage) <= 0;
                if (result) {
                    logger.info("The limit for data usage per period is reached.");
                    return result;
                }

            }
        }

        return result;
    }

    /**
     * Applies a signed size change, first to each of the user's quota entries and then to the
     * mission total. A null usage, of an entry or of the mission, starts from 0.
     */
    public void addDiskSpaceUsage(String missionName, String userName, String roleName,
                                     Long diskSpaceChanged, boolean isAdmin) {
        // For admins the per-user entries are left alone, but the mission total below is still
        // changed.
        if (!isAdmin) {
            List<UsedQuotaDto> usedQuotas = usedQuotaDao.getAllUsedQuotaForRole(userName, missionName, roleName);

            for (UsedQuotaDto quotaUsage : usedQuotas) {

                Long usage = quotaUsage.getDiskSpaceUsed() != null ? quotaUsage.getDiskSpaceUsed() : 0L;

                UsedQuotaDto updatedUsedQuota = new UsedQuotaDto();
                updatedUsedQuota.setQuotaSetName(quotaUsage.getQuotaSetName());

                usage = usage + diskSpaceChanged;

                // The result is clamped at 0 so a large removal cannot leave negative usage. For
                // example, 30 used and a change of -50 give -20, which is stored as 0.
                if (usage < 0) {
                    logger.warn("Tried to set disk usage below 0! Setting to 0.");
                    usage = 0L;
                }
                updatedUsedQuota.setDiskSpaceUsed(usage);

                usedQuotaDao.updateUsedQuota(userName, missionName, roleName, updatedUsedQuota);
            }
        }
        // The mission total is read, changed and written back as a whole DTO after the per-user
        // loop.
        MissionDto missionDto = missionDao.getMission(missionName);
        BigInteger missionDiskSpace = missionDto.getUsedDiskSpace();
        if (missionDiskSpace == null) {
            missionDiskSpace = BigInteger.ZERO;
        }
        BigInteger updatedUsedDiskSpace = missionDiskSpace.add(BigInteger.valueOf(diskSpaceChanged));
        // The same clamp at zero applies to the mission total.
        if (updatedUsedDiskSpace.compareTo(BigInteger.ZERO) < 0) {
            logger.warn("Tried to set mission disk usage below 0! Setting to 0.");
            updatedUsedDiskSpace = BigInteger.ZERO;
        }
        missionDto.setUsedDiskSpace(updatedUsedDiskSpace);
        missionDao.updateMission(missionDto);
    }

    /**
     * Zeroes disk usage on every stored entry for the user and role. It then sets the mission
     * total to zero as a whole, not just this user's share of it.
     */
    public void resetDiskSpaceUsage(String missionName, String userName, String roleName) {
        List<UsedQuotaDto> usedQuotas = usedQuotaDao.getAllUsedQuotaForRole(userName, missionName, roleName);

        for (UsedQuotaDto quotaUsage : usedQuotas) {

            UsedQuotaDto updatedUsedQuota = new UsedQuotaDto();
            updatedUsedQuota.setQuotaSetName(quotaUsage.getQuotaSetName());

            updatedUsedQuota.setDiskSpaceUsed(0L);

            usedQuotaDao.updateUsedQuota(userName, missionName, roleName, updatedUsedQuota);
        }
        MissionDto missionDto = missionDao.getMission(missionName);
        missionDto.setUsedDiskSpace(BigInteger.ZERO);
        missionDao.updateMission(missionDto);

    }

    /**
     * Deletes the stored usage entry for one quota set. Its counters are not adjusted anywhere
     * else, including the mission disk total.
     */
    public void removeQuotaUsage(String missionName, String userName, String roleName, String quotaSetName) {
        usedQuotaDao.deleteUsedQuota(userName, missionName, roleName, quotaSetName);
    }

    /**
     * Returns true when the requested window breaks any quota set's time restrictions. If
     * primaryKey is false, a set that has any range or duration restriction rejects the request
     * outright. Otherwise the set's range test comes first, then its duration test.
     */
    public boolean isDataTimeRangeRestricted(String missionName, String roleName, XMLGregorianCalendar startTime,
                                             XMLGregorianCalendar endTime, boolean primaryKey) throws EddsException {
        List<QuotaSetDto> quotaSets = getRoleQuotaSets(roleName, missionName);

        for (QuotaSetDto quotaSet : quotaSets) {
            QuotaSetData quotaSetData = quotaSet.getAsQuotaSetData();
            List<TimeWindow> dataRangeRestriction = quotaSetData.getDataRangeRestriction();
            Duration dataDurationRestriction = quotaSetData.getDataDurationRestriction();

            if ( ((dataRangeRestriction != null && !dataRangeRestriction.isEmpty()) || dataDurationRestriction != null)
                    && !primaryKey) {
                return true;
            }

            if (isRangeRestricted(startTime, endTime, dataRangeRestriction)) {
                return true;
            }

            if (isDurationRestricted(startTime, endTime, dataDurationRestriction)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A window is restricted unless it lies wholly inside at least one allowed window. A null or
     * empty list places no restriction.
     */
    private boolean isRangeRestricted(XMLGregorianCalendar start, XMLGregorianCalendar end,
                                      List<TimeWindow> dataRangeRestriction) {

        if (dataRangeRestriction != null && !dataRangeRestriction.isEmpty()) {
            boolean passedAny = false;
            for (TimeWindow allowedRange : dataRangeRestriction) {
                if (isWithinRange(start, end, allowedRange)) {
                    passedAny = true;
                    break;
                }
            }
            if (!passedAny) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both ends are inclusive and compared as getFullTime values. For example, an allowed 10 to 20
     * accepts a request from 12 to 20 but rejects one from 9 to 15.
     */
    private boolean isWithinRange(XMLGregorianCalendar start, XMLGregorianCalendar end, TimeWindow allowedRange) {
        AbsoluteTime filterStartTime = TimeUtility.xmlToAbs(start);
        AbsoluteTime filterEndTime = TimeUtility.xmlToAbs(end);

        AbsoluteTime allowedStartTime = TimeUtility.xmlToAbs(allowedRange.getStartTime());
        AbsoluteTime allowedEndTime = TimeUtility.xmlToAbs(allowedRange.getEndTime());

        return allowedStartTime.getFullTime() <= filterStartTime.getFullTime() &&
                allowedEndTime.getFullTime() >= filterEndTime.getFullTime();
    }

    /**
     * The request is restricted when its end falls after start plus the allowed duration. The
     * start is cloned because XMLGregorianCalendar.add changes the object in place, and the
     * caller's start would otherwise shift.
     */
    private boolean isDurationRestricted(XMLGregorianCalendar start, XMLGregorianCalendar end,
                                         Duration durationRestriction) {

        if (durationRestriction != null) {
            XMLGregorianCalendar latestAllowedEnd = (XMLGregorianCalendar) start.clone();
            latestAllowedEnd.add(durationRestriction);

            // compare returns a negative value only for LESSER. So an end exactly at start plus
            // the duration is allowed, and an INDETERMINATE result also counts as not restricted.
            // For example, a start of 00:00 with P1D allows an end at 00:00 the next day, but not
            // one a second later.
            return latestAllowedEnd.compare(end) < 0;
        }

        return false;
    }

}
