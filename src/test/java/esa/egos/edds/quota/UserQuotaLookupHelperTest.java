/*
 * Tests the quota look-up against the server's own context, using QuotaFixture to build missions,
 * quota sets, roles and users. Usage is added through UserQuotaUsageHelper and read back through
 * UserQuotaLookupHelper. A batch request inserted with DaoAccess and moved over the state queue
 * makes the ongoing count rise, and when it leaves ACTIVE the usage is published on a topic
 * filtered by user name. Further tests cover counters that look reset once a daily period has
 * passed, with the stored values untouched, and a user with no roles on the mission.
 */
package esa.egos.edds.quota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.util.Date;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jms.core.JmsTemplate;

import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.db.DaoAccess;
import esa.egos.edds.db.model.RequestWithBLOBs;
import esa.egos.edds.ldap.LdapException;
import esa.egos.edds.ldap.dao.UsedQuotaDao;
import esa.egos.edds.ldap.dto.UsedQuotaDto;
import esa.egos.edds.ldap.update.UserQuotaUsageHelper;
import esa.egos.edds.model.BatchRequest;
import esa.egos.edds.model.ContextPart;
import esa.egos.edds.model.DataRequest;
import esa.egos.edds.model.DataSource;
import esa.egos.edds.model.Delivery;
import esa.egos.edds.model.PktTm;
import esa.egos.edds.model.RequestMessagePart;
import esa.egos.edds.model.ScheduleOnce;
import esa.egos.edds.model.ServerDelivery;
import esa.egos.edds.model.User;
import esa.egos.edds.model.UserQuotaDetails;
import esa.egos.edds.model.UserQuotaDetailsList;

/**
 * The quota look-up through the server's own context: users made by the user management requests,
 * usage kept on the stand-in directory, ongoing requests counted over the retrieve route, the
 * usage published when a batch request reported over the state route leaves ACTIVE.
 */
public class UserQuotaLookupHelperTest {

    /**
     * Published usage messages carry UserName and MISSION_NAME properties; consumers select on
     * UserName.
     */
    private static final String TOPIC = "esa.egos.edds.quota.usage";

    private UserQuotaLookupHelper lookup;
    private UserQuotaUsageHelper usage;

    /**
     * Both helpers are fetched from the server's context again before each test.
     */
    @Before
    public void setUp() throws Exception {
        lookup = ServerTestSupport.bean(UserQuotaLookupHelper.class);
        usage = ServerTestSupport.bean(UserQuotaUsageHelper.class);
    }

    @Test
    public void usageCountsAgainstTheRoleQuotaAndIsPublishedWhenABatchRequestEnds() throws Exception {
        String mission = QuotaFixture.mission();
        // The "small" set allows 2 requests and 100 data per day, 50 disk and 3 ongoing requests.
        QuotaFixture.createQuotaSet(mission, QuotaFixture.quotaSet("small", 2, 100, 50, 3));
        QuotaFixture.createRole(mission, "viewer", "small");
        String user = QuotaFixture.createUser(mission, "viewer");
        // A freshly created user shows zero for all four counters.
        assertDetails(single(lookup.getUserQuotaDetailsList(user, mission)), 0, 0, 0, 0);

        // The request limit is 2, so the limit reads as not reached before each of the two
        // increments and as reached right after them.
        for (int i = 0; i < 2; i++) {
            assertFalse(usage.isRequestsPerPeriodLimitReached(mission, user, "viewer"));
            usage.incrementRequestsMade(mission, user, "viewer");
        }
        assertTrue(usage.isRequestsPerPeriodLimitReached(mission, user, "viewer"));
        usage.addDataUsage(mission, user, "viewer", 60L);
        usage.addDiskSpaceUsage(mission, user, "viewer", 30L, false);

        // ACTIVE is reported over the state queue, so the ongoing count changes only once the
        // route has handled the message.
        String requestId = insertBatchRequest(mission, user, "viewer");
        JmsTemplate jms = new JmsTemplate(ServerTestSupport.bean("jmsConnectionFactory", ConnectionFactory.class));
        sendState(jms, requestId, "ACTIVE");
        UserQuotaDetails details = null;
        // details starts as null, so the loop always looks at least once; it then polls every 100
        // ms for up to about 10 s until one ongoing request is counted.
        for (int i = 0; i < 100 && (details == null || details.getOngoingRequests().intValue() == 0); i++) {
            Thread.sleep(100);
            details = single(lookup.getUserQuotaDetailsList(user, mission));
        }
        // 2 requests, 60 data, 30 disk and the one ACTIVE request.
        assertDetails(details, 2, 60, 30, 1);
        assertEquals(BigInteger.valueOf(2), details.getQuotaLimits().getMaxNumberOfRequestsPerPeriod());
        assertEquals(QuotaFixture.DAILY, details.getQuotaLimits().getRequestQuotaPeriod());
        assertEquals(BigInteger.valueOf(100), details.getQuotaLimits().getMaxAmountOfDataPerPeriod());
        assertEquals(BigInteger.valueOf(50), details.getQuotaLimits().getMaxDiskSpace());

        // The topic consumer has to exist before DELIVERED is sent, because a non-durable JMS
        // topic subscriber only receives messages published after it subscribed.
        Connection connection = ServerTestSupport.bean("jmsConnectionFactory", ConnectionFactory.class).createConnection();
        try {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = session.createConsumer(session.createTopic(TOPIC), "UserName = '" + user + "'");
            sendState(jms, requestId, "DELIVERED");
            // Waits up to 10 s; with no message, published is null and the next line fails.
            ObjectMessage published = (ObjectMessage) consumer.receive(10000);
            assertEquals(mission, published.getStringProperty("MISSION_NAME"));
            // The published usage keeps the counters but shows no ongoing request, since the
            // request has left ACTIVE.
            assertDetails(single((UserQuotaDetailsList) published.getObject()), 2, 60, 30, 0);
        } finally {
            connection.close();
        }
    }

    @Test
    public void aPassedPeriodShowsTheCountersResetWithoutStoringIt() throws Exception {
        String mission = QuotaFixture.mission();
        // "daily" has request and data limits with daily periods; "disk" has only a disk limit and
        // so no period.
        QuotaFixture.createQuotaSet(mission, QuotaFixture.quotaSet("daily", 5, 100, null, null));
        QuotaFixture.createQuotaSet(mission, QuotaFixture.quotaSet("disk", null, null, 50, null));
        QuotaFixture.createRole(mission, "viewer", "daily", "disk");
        String user = QuotaFixture.createUser(mission, "viewer");
        usage.incrementRequestsMade(mission, user, "viewer");
        usage.addDataUsage(mission, user, "viewer", 40L);
        UsedQuotaDao usedQuotas = ServerTestSupport.bean(UsedQuotaDao.class);
        UsedQuotaDto twoDaysAgo = new UsedQuotaDto();
        twoDaysAgo.setQuotaSetName("daily");
        // 2 * 24 * 3600 * 1000 = 172,800,000 ms, which dates the daily counters two days back, so
        // at least one daily period has passed.
        twoDaysAgo.setRequestsLastUpdated(new Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        twoDaysAgo.setDataLastUpdated(twoDaysAgo.getRequestsLastUpdated());
        usedQuotas.updateUsedQuota(user, mission, "viewer", twoDaysAgo);

        // lookUpUserQuota gives the stored values: 1 request, 40 data and no ongoing count at all.
        UserQuotaDetailsList stored = lookup.lookUpUserQuota(user, mission);
        assertEquals(2, stored.getQuotaUsageListElement().size());
        UserQuotaDetails daily = quota(stored, "daily");
        assertEquals(BigInteger.ONE, daily.getRequestsInPeriod());
        assertEquals(BigInteger.valueOf(40), daily.getDataInPeriod());
        assertNull(daily.getOngoingRequests());

        // getUserQuotaDetailsList shows the daily counters at zero and stamps their update time
        // with now.
        UserQuotaDetailsList current = lookup.getUserQuotaDetailsList(user, mission);
        daily = quota(current, "daily");
        assertEquals(BigInteger.ZERO, daily.getRequestsInPeriod());
        assertEquals(BigInteger.ZERO, daily.getDataInPeriod());
        assertTrue(daily.getRequestsLastUpdated().toGregorianCalendar().getTimeInMillis() > System.currentTimeMillis() - 60000);
        // a set without periods keeps what it holds
        assertEquals(BigInteger.ZERO, quota(current, "disk").getRequestsInPeriod());
        // The stored counter is still 1, so the reset was shown but not written back.
        assertEquals(Long.valueOf(1), usedQuotas.getUsedQuota(user, mission, "viewer", "daily").getRequestsInPeriod());
    }

    @Test
    public void aUserWithoutRolesOnTheMissionHasNoQuotaAndNothingIsPublished() throws Exception {
        // The user is created on a second mission, so it holds no roles on this one.
        String mission = QuotaFixture.mission();
        String user = QuotaFixture.createUser(QuotaFixture.mission());
        try {
            lookup.lookUpUserQuota(user, mission);
            fail("look-up of a user without roles");
        } catch (LdapException e) {
            // The exact exception text names both the user and the mission.
            assertEquals("User " + user + " does not have any permissions for mission: " + mission, e.getMessage());
        }
        Connection connection = ServerTestSupport.bean("jmsConnectionFactory", ConnectionFactory.class).createConnection();
        try {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = session.createConsumer(session.createTopic(TOPIC), "UserName = '" + user + "'");
            lookup.notifyQuotaUpdate(mission, user);
            // Nothing may arrive within 1 s for a user without roles on the mission.
            assertNull(consumer.receive(1000));
        } finally {
            connection.close();
        }
    }

    /**
     * Every quota built in these tests belongs to the role "viewer".
     */
    private static void assertDetails(UserQuotaDetails details, int requests, int data, int disk, int ongoing) {
        assertEquals("viewer", details.getRole());
        assertEquals(BigInteger.valueOf(requests), details.getRequestsInPeriod());
        assertEquals(BigInteger.valueOf(data), details.getDataInPeriod());
        assertEquals(BigInteger.valueOf(disk), details.getDiskSpaceUsed());
        assertEquals(BigInteger.valueOf(ongoing), details.getOngoingRequests());
    }

    /**
     * Fails unless the list holds exactly one entry, then returns that entry.
     */
    private static UserQuotaDetails single(UserQuotaDetailsList list) {
        assertEquals(1, list.getQuotaUsageListElement().size());
        return list.getQuotaUsageListElement().get(0);
    }

    /**
     * Finds an entry by quota set name. fail throws, so the return null is only there because the
     * method must return a value.
     */
    private static UserQuotaDetails quota(UserQuotaDetailsList list, String quotaSet) {
        for (UserQuotaDetails details : list.getQuotaUsageListElement()) {
            if (quotaSet.equals(details.getQuotaLimits().getName())) {
                return details;
            }
        }
        fail("no usage of " + quotaSet);
        return null;
    }

    /**
     * Sends an empty text body with RequestId and State as string properties, the form the state
     * queue expects here.
     */
    private static void sendState(JmsTemplate jms, String requestId, String state) {
        jms.convertAndSend("esa.egos.edds.update.state", "", m -> {
            m.setStringProperty("RequestId", requestId);
            m.setStringProperty("State", state);
            return m;
        });
    }

    /**
     * The same minimal batch request as in RequestHelperTest, but with the mission, user and role
     * given; it returns the id of the stored request.
     */
    private static String insertBatchRequest(String mission, String user, String role) throws Exception {
        RequestMessagePart part = new RequestMessagePart();
        ContextPart context = new ContextPart();
        context.setMissionId(mission);
        context.setDomainId("DOM1");
        part.setContextPart(context);
        BatchRequest batch = new BatchRequest();
        User requester = new User();
        requester.setUserName(user);
        requester.setRole(role);
        batch.setUser(requester);
        ScheduleOnce schedule = new ScheduleOnce();
        schedule.setImmediate(new ScheduleOnce.Immediate());
        batch.setSchedule(schedule);
        PktTm pktTm = new PktTm();
        pktTm.setDataSource(DataSource.DARC);
        pktTm.setDelivery(new Delivery());
        pktTm.getDelivery().setServerDelivery(new ServerDelivery());
        DataRequest dataRequest = new DataRequest();
        dataRequest.setPktTm(pktTm);
        batch.setDataRequest(dataRequest);
        part.setBatchRequest(batch);
        Map<RequestWithBLOBs, RequestMessagePart> inserted =
                ServerTestSupport.bean("daoAccess", DaoAccess.class).insertRequest(part, 5);
        return inserted.keySet().iterator().next().getRequestId();
    }
}
