/*
 * Drives UserQuotaUsageHelper's counters and limit checks, then reads the stored counters through
 * UsedQuotaDao and the mission's disk total through MissionDao. QuotaFixture makes the mission,
 * quota sets, roles and users. Going by how the assertions use them, the quotaSet values are
 * requests per period, data per period, disk space and ongoing requests, with null meaning no
 * limit. The tests cover period resets, the strictest of several quota sets deciding, disk use
 * kept per user and for the mission, and time-window restrictions.
 */
package esa.egos.edds.ldap.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Date;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.junit.Before;
import org.junit.Test;

import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.ldap.dao.MissionDao;
import esa.egos.edds.ldap.dao.UsedQuotaDao;
import esa.egos.edds.ldap.dto.UsedQuotaDto;
import esa.egos.edds.model.AccountRequest;
import esa.egos.edds.model.Mission;
import esa.egos.edds.model.MissionData;
import esa.egos.edds.model.QuotaSetData;
import esa.egos.edds.model.TimeWindow;
import esa.egos.edds.quota.QuotaFixture;

/**
 * The usage rules on the stand-in directory, for users made by the user management requests.
 */
public class UserQuotaUsageHelperTest {

    /**
     * 2 * 24 * 3600 = 172,800 fits in an int, and the long 1000L then gives 172,800,000
     * milliseconds.
     */
    private static final long TWO_DAYS = 2 * 24 * 3600 * 1000L;

    private UserQuotaUsageHelper usage;
    private UsedQuotaDao usedQuotas;
    private MissionDao missions;

    @Before
    public void setUp() throws Exception {
        usage = ServerTestSupport.bean(UserQuotaUsageHelper.class);
        usedQuotas = ServerTestSupport.bean(UsedQuotaDao.class);
        missions = ServerTestSupport.bean(MissionDao.class);
    }

    @Test
    public void countersRestartWhenTheirPeriodHasPassed() throws Exception {
        String mission = QuotaFixture.mission();
        QuotaFixture.createQuotaSet(mission, QuotaFixture.quotaSet("daily", 2, 100, null, null));
        QuotaFixture.createRole(mission, "viewer", "daily");
        String user = QuotaFixture.createUser(mission, "viewer");
        usage.incrementRequestsMade(mission, user, "viewer");
        usage.incrementRequestsMade(mission, user, "viewer");
        usage.addDataUsage(mission, user, "viewer", 100L);
        // Two requests and 100 of data reach the daily limits of 2 and 100.
        assertTrue(usage.isRequestsPerPeriodLimitReached(mission, user, "viewer"));
        assertTrue(usage.isDataPerPeriodLimitReached(mission, user, "viewer"));

        // the checks find the period passed, answer from zero and store the reset
        backdate(mission, user, "daily");
        assertFalse(usage.isRequestsPerPeriodLimitReached(mission, user, "viewer"));
        assertFalse(usage.isDataPerPeriodLimitReached(mission, user, "viewer"));
        UsedQuotaDto stored = usedQuotas.getUsedQuota(user, mission, "viewer", "daily");
        assertEquals(Long.valueOf(0), stored.getRequestsInPeriod());
        assertEquals(Long.valueOf(0), stored.getDataInPeriod());
        // The reset is stored with the current time, so its stamp falls within the last minute.
        assertTrue(stored.getRequestsLastUpdated().getTime() > System.currentTimeMillis() - 60000);

        // the updates restart the count before adding to it
        usage.incrementRequestsMade(mission, user, "viewer");
        usage.addDataUsage(mission, user, "viewer", 70L);
        backdate(mission, user, "daily");
        usage.incrementRequestsMade(mission, user, "viewer");
        usage.addDataUsage(mission, user, "viewer", 30L);
        stored = usedQuotas.getUsedQuota(user, mission, "viewer", "daily");
        // Had the counts not restarted, 1 + 1 requests and 70 + 30 of data would read 2 and 100.
        assertEquals(Long.valueOf(1), stored.getRequestsInPeriod());
        assertEquals(Long.valueOf(30), stored.getDataInPeriod());
        backdate(mission, user, "daily");
        // After another backdate the stored 30 no longer counts, so 0 + 99 stays under 100.
        assertFalse(usage.isDataPerPeriodLimitReached(mission, user, "viewer", 99L));
    }

    @Test
    public void limitsAreReachedAtTheMaximumOfTheStrictestQuotaSet() throws Exception {
        String mission = QuotaFixture.mission();
        QuotaFixture.createQuotaSet(mission, QuotaFixture.quotaSet("small", null, 100, 50, 3));
        QuotaFixture.createQuotaSet(mission, QuotaFixture.quotaSet("large", 10, 1000, 500, 2));
        QuotaFixture.createQuotaSet(mission, QuotaFixture.quotaSet("none", null, null, null, null));
        QuotaFixture.createRole(mission, "viewer", "small", "large");
        QuotaFixture.createRole(mission, "free", "none");
        // The viewer role carries small and large; the free role carries only none.
        String user = QuotaFixture.createUser(mission, "viewer", "free");

        usage.addDataUsage(mission, user, "viewer", 99L);
        assertFalse(usage.isDataPerPeriodLimitReached(mission, user, "viewer"));
        assertFalse(usage.isDataPerPeriodLimitReached(mission, user, "viewer", 0L));
        // The extra amount is added to what is stored: 99 + 0 = 99 stays under small's 100, while
        // 99 + 1 = 100 reaches it.
        assertTrue(usage.isDataPerPeriodLimitReached(mission, user, "viewer", 1L));
        usage.addDataUsage(mission, user, "viewer", 1L);
        assertTrue(usage.isDataPerPeriodLimitReached(mission, user, "viewer"));
        // Each quota set keeps its own counter, so large also holds 100 although only small's
        // limit is reached.
        assertEquals(Long.valueOf(100), usedQuotas.getUsedQuota(user, mission, "viewer", "large").getDataInPeriod());

        usage.addDiskSpaceUsage(mission, user, "viewer", 49L, false);
        assertFalse(usage.isDiskSpaceLimitReached(mission, user, "viewer"));
        assertFalse(usage.isQuotaDiskSpaceLimitReached(mission, user, "viewer", 0L));
        // The same rule holds for disk: 49 + 0 stays under small's 50, while 49 + 1 reaches it.
        assertTrue(usage.isQuotaDiskSpaceLimitReached(mission, user, "viewer", 1L));
        usage.addDiskSpaceUsage(mission, user, "viewer", 1L, false);
        assertTrue(usage.isDiskSpaceLimitReached(mission, user, "viewer"));
        // User additions also go to the mission total: 49 + 1 = 50.
        assertEquals(BigInteger.valueOf(50), missions.getMission(mission).getUsedDiskSpace());

        // small allows 3 ongoing requests and large allows 2; the lower one is returned.
        assertEquals(Long.valueOf(2), usage.getMaxNumberOfOngoingRequests(mission, "viewer"));
        // A role whose quota sets set no limit returns null, and the checks for it report no limit
        // even for a million.
        assertNull(usage.getMaxNumberOfOngoingRequests(mission, "free"));
        assertFalse(usage.isRequestsPerPeriodLimitReached(mission, user, "free"));
        assertFalse(usage.isDataPerPeriodLimitReached(mission, user, "free", 1000000L));
        assertFalse(usage.isQuotaDiskSpaceLimitReached(mission, user, "free", 1000000L));
    }

    @Test
    public void diskUseIsKeptPerUserAndForTheMission() throws Exception {
        String mission = QuotaFixture.mission();
        QuotaFixture.createQuotaSet(mission, QuotaFixture.quotaSet("disk", null, null, 50, null));
        QuotaFixture.createRole(mission, "viewer", "disk");
        String user = QuotaFixture.createUser(mission, "viewer");

        // a created mission has no disk limit
        usage.addDiskSpaceUsage(mission, user, "viewer", 30L, false);
        // Before any update the mission has no maximum, so even a million more is allowed.
        assertFalse(usage.isMissionDiskSpaceLimitReached(mission, 1000000L));
        MissionData limit = new MissionData();
        limit.setName(mission);
        limit.setMaxDiskSpace(BigInteger.valueOf(100));
        // The used value sent is -1, yet the checks below still see the 30 already used, so the
        // update does not store this value.
        limit.setDiskSpaceUsed(BigInteger.valueOf(-1));
        AccountRequest request = new AccountRequest();
        request.setMission(new Mission());
        request.getMission().setUpdate(limit);
        QuotaFixture.manage(request, mission);
        assertFalse(usage.isMissionDiskSpaceLimitReached(mission));
        assertFalse(usage.isMissionDiskSpaceLimitReached(mission, 69L));
        // 30 + 69 = 99 stays under the mission maximum of 100; 30 + 70 = 100 reaches it.
        assertTrue(usage.isMissionDiskSpaceLimitReached(mission, 70L));

        // an administrator's files count for the mission only; usage never drops below zero
        usage.addDiskSpaceUsage(mission, user, "viewer", 70L, true);
        assertTrue(usage.isMissionDiskSpaceLimitReached(mission));
        assertEquals(Long.valueOf(30), usedQuotas.getUsedQuota(user, mission, "viewer", "disk").getDiskSpaceUsed());
        usage.addDiskSpaceUsage(mission, user, "viewer", -40L, false);
        // 30 - 40 stops at 0 for the user, while the mission goes from 100 down to 60.
        assertEquals(Long.valueOf(0), usedQuotas.getUsedQuota(user, mission, "viewer", "disk").getDiskSpaceUsed());
        assertEquals(BigInteger.valueOf(60), missions.getMission(mission).getUsedDiskSpace());

        usage.addDiskSpaceUsage(mission, user, "viewer", 20L, false);
        usage.resetDiskSpaceUsage(mission, user, "viewer");
        assertEquals(Long.valueOf(0), usedQuotas.getUsedQuota(user, mission, "viewer", "disk").getDiskSpaceUsed());
        // The reset puts the user back to 0, and the mission total reads zero too, not 80 - 20 =
        // 60.
        assertEquals(BigInteger.ZERO, missions.getMission(mission).getUsedDiskSpace());

        usage.removeQuotaUsage(mission, user, "viewer", "disk");
        assertNull(usedQuotas.getUsedQuota(user, mission, "viewer", "disk"));
        // Removing the quota set's entry leaves the role with no entries at all.
        assertTrue(usedQuotas.getAllUsedQuotaForRole(user, mission, "viewer").isEmpty());

        // an entry stored without disk usage counts from zero
        UsedQuotaDto unused = new UsedQuotaDto();
        unused.setQuotaSetName("disk");
        // The inserted entry has only a quota set name and no disk value.
        usedQuotas.insertUsedQuota(user, mission, "viewer", unused);
        assertFalse(usage.isDiskSpaceLimitReached(mission, user, "viewer"));
        usage.addDiskSpaceUsage(mission, user, "viewer", 50L, false);
        assertEquals(Long.valueOf(50), usedQuotas.getUsedQuota(user, mission, "viewer", "disk").getDiskSpaceUsed());
        // 0 + 50 reaches the limit of 50.
        assertTrue(usage.isDiskSpaceLimitReached(mission, user, "viewer"));
    }

    @Test
    public void timeRangeAndDurationRestrictionsNeedAPrimaryKeyAndAFittingWindow() throws Exception {
        String mission = QuotaFixture.mission();
        QuotaSetData window = QuotaFixture.quotaSet("window", null, null, null, null);
        window.getDataRangeRestriction().add(window("2020-01-01T00:00:00Z", "2020-01-31T00:00:00Z"));
        window.getDataRangeRestriction().add(window("2020-06-01T00:00:00Z", "2020-06-30T00:00:00Z"));
        // Together with the two windows added above, this limits each request to at most one hour.
        window.setDataDurationRestriction(DatatypeFactory.newInstance().newDuration("PT1H"));
        QuotaFixture.createQuotaSet(mission, window);
        QuotaFixture.createQuotaSet(mission, QuotaFixture.quotaSet("open", 5, null, null, null));
        // restricted carries both open and window, so window's rules apply to it; free carries
        // only open.
        QuotaFixture.createRole(mission, "restricted", "open", "window");
        QuotaFixture.createRole(mission, "free", "open");

        // Exactly one hour inside the second window, with a primary key, passes.
        assertFalse(restricted(mission, "restricted", "2020-06-01T00:00:00Z", "2020-06-01T01:00:00Z", true));
        // Ending exactly at a window's end still fits, so the end of a window is inclusive.
        assertFalse(restricted(mission, "restricted", "2020-01-30T23:00:00Z", "2020-01-31T00:00:00Z", true));
        // Without a primary key, the same kind of range inside the window is restricted.
        assertTrue(restricted(mission, "restricted", "2020-06-01T00:00:00Z", "2020-06-01T00:30:00Z", false));
        // One second over the hour is restricted.
        assertTrue(restricted(mission, "restricted", "2020-06-01T00:00:00Z", "2020-06-01T01:00:01Z", true));
        // Within the hour, but one second past the window's end.
        assertTrue(restricted(mission, "restricted", "2020-01-30T23:30:00Z", "2020-01-31T00:00:01Z", true));
        // Within the duration, but inside neither window.
        assertTrue(restricted(mission, "restricted", "2020-03-01T00:00:00Z", "2020-03-01T00:30:00Z", true));
        // free's only quota set has no range rules, so four days without a primary key pass.
        assertFalse(restricted(mission, "free", "2021-03-01T00:00:00Z", "2021-03-05T00:00:00Z", false));
    }

    /**
     * Moves both last-updated stamps two days back for the viewer role, which the checks then
     * treat as a passed period; only these fields are set on the update object.
     */
    private void backdate(String mission, String user, String quotaSet) {
        UsedQuotaDto lastPeriod = new UsedQuotaDto();
        lastPeriod.setQuotaSetName(quotaSet);
        lastPeriod.setRequestsLastUpdated(new Date(System.currentTimeMillis() - TWO_DAYS));
        lastPeriod.setDataLastUpdated(lastPeriod.getRequestsLastUpdated());
        usedQuotas.updateUsedQuota(user, mission, "viewer", lastPeriod);
    }

    private boolean restricted(String mission, String role, String start, String end, boolean primaryKey) throws Exception {
        return usage.isDataTimeRangeRestricted(mission, role, time(start), time(end), primaryKey);
    }

    private static TimeWindow window(String start, String end) throws Exception {
        TimeWindow window = new TimeWindow();
        window.setStartTime(time(start));
        window.setEndTime(time(end));
        return window;
    }

    /**
     * Parses the lexical dateTime form, where Z marks UTC.
     */
    private static XMLGregorianCalendar time(String time) throws Exception {
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(time);
    }
}
