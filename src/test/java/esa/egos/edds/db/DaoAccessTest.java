/*
 * Runs DaoAccess against the database of the test server and checks each result with direct SQL
 * through a JdbcTemplate on the same data source. Builder helpers at the bottom assemble batch and
 * stream message parts with immediate, one-off, relative, stepped or cron schedules. The Jobs
 * fixture inserts five rows with known users, missions and times for the filter tests. Execution,
 * completion and creation times in the request table are compared as milliseconds times 1000. The
 * static dao, db and types fields are set once in context(), and every builder that calls at() or
 * stream() depends on types being set by then.
 */
package esa.egos.edds.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.NotifyBuilder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import esa.egos.edds.RequestType;
import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.common.EddsException;
import esa.egos.edds.db.model.Request;
import esa.egos.edds.db.model.RequestWithBLOBs;
import esa.egos.edds.model.AccountRequest;
import esa.egos.edds.model.AccountRequestMessagePart;
import esa.egos.edds.model.AckDelivery;
import esa.egos.edds.model.AcknowledgementPart;
import esa.egos.edds.model.ContextPart;
import esa.egos.edds.model.DataAccessDataElement;
import esa.egos.edds.model.DataRequest;
import esa.egos.edds.model.DataSource;
import esa.egos.edds.model.Delivery;
import esa.egos.edds.model.EddsUsageReport;
import esa.egos.edds.model.EddsUsageReportFilter;
import esa.egos.edds.model.EddsUsageReportFilterElement;
import esa.egos.edds.model.EddsUsageReportFilterKeyword;
import esa.egos.edds.model.EmailDelivery;
import esa.egos.edds.model.EmailList;
import esa.egos.edds.model.FilterType;
import esa.egos.edds.model.JobsFilter;
import esa.egos.edds.model.OnceSchedule;
import esa.egos.edds.model.Operation;
import esa.egos.edds.model.OrderBy;
import esa.egos.edds.model.ParamStream;
import esa.egos.edds.model.PktTm;
import esa.egos.edds.model.RepeatingSchedule;
import esa.egos.edds.model.Repetition;
import esa.egos.edds.model.RequestInfoProto.RequestInfo;
import esa.egos.edds.model.RequestMessagePart;
import esa.egos.edds.model.Schedule;
import esa.egos.edds.model.ScheduleOnce;
import esa.egos.edds.model.ScheduleRepeating;
import esa.egos.edds.model.ScheduleWithExpiry;
import esa.egos.edds.model.ServerDelivery;
import esa.egos.edds.model.State;
import esa.egos.edds.model.StreamRequest;
import esa.egos.edds.model.StreamRequestMessagePart;
import esa.egos.edds.model.User;
import esa.egos.edds.model.UserAccount;
import esa.egos.edds.types.RequestInfoRec;

/**
 * Recording, scheduling and querying requests through DaoAccess of the server's context, on the
 * real PostgreSQL. Every test uses its own user and mission names.
 */
public class DaoAccessTest {

    /**
     * One hour in milliseconds, the unit for every scheduled time offset below.
     */
    private static final long HOUR = 3600000L;

    /**
     * Shared by all tests and set once in context(); the tests keep apart by using unique user and
     * mission names, not by clearing data.
     */
    private static DaoAccess dao;
    private static JdbcTemplate db;
    private static DatatypeFactory types;

    /**
     * Runs before any test; at() and stream() both use types, so nothing can build a request
     * before this has run.
     */
    @BeforeClass
    public static void context() throws Exception {
        dao = ServerTestSupport.bean(DaoAccess.class);
        db = new JdbcTemplate(ServerTestSupport.bean("dataSource", javax.sql.DataSource.class));
        types = DatatypeFactory.newInstance();
    }

    /**
     * A three-step hourly series is expected to give three request rows that share one scheduled
     * job id, three status messages and three acknowledgement mails.
     */
    @Test
    public void aRepeatingRequestIsStoredPerScheduleMappedPublishedAndAcknowledgedByMail() throws Exception {
        String user = unique("rep");
        ConnectionFactory factory = ServerTestSupport.bean("jmsConnectionFactory", ConnectionFactory.class);
        Connection connection = factory.createConnection();
        try {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // The selector keeps only messages for this test's user, and the consumer is made
            // before the insert because a non-durable topic subscriber only gets messages
            // published while it is active.
            MessageConsumer status = session.createConsumer(session.createTopic("esa.egos.edds.updates.status"),
                    "UserName = '" + user + "'");
            // The notifier is also set up before the insert; it matches once the
            // sendAcknowledgements route has completed three exchanges.
            NotifyBuilder mails = new NotifyBuilder(ServerTestSupport.bean(CamelContext.class))
                    .fromRoute("sendAcknowledgements").whenDone(3).create();

            // Starting an hour ahead keeps every step in the future, so each row remains
            // SUBMITTED.
            long start = System.currentTimeMillis() + HOUR;
            // The second argument is the priority, which each acknowledgement is later expected to
            // report as 2.
            Map<RequestWithBLOBs, RequestMessagePart> stored = dao.insertRequest(
                    batch(user, "MISSA", repeating(at(start), types.newDuration("PT1H"), 3), "ops@localhost"), 2);

            assertEquals(3, stored.size());
            List<Map<String, Object>> rows = db.queryForList("select r.id, r.request_id, r.scheduled_execution_time,"
                    + " r.current_state, r.datasource, r.raw_request, m.scheduled_job_id from request r"
                    + " join scheduled_job_mappings m on m.request_id = r.id where r.username = ?"
                    + " order by r.scheduled_execution_time", user);
            assertEquals(3, rows.size());
            for (int i = 0; i < 3; i++) {
                Map<String, Object> row = rows.get(i);
                // Row i runs i hours after start, in milliseconds times 1000; for example row 2 is
                // (start + 7200000) * 1000.
                assertEquals(start * 1000 + i * HOUR * 1000, row.get("scheduled_execution_time"));
                assertEquals("SUBMITTED", row.get("current_state"));
                assertEquals("DARC", row.get("datasource"));
                // All rows of the series share the scheduled job id of the first row.
                assertEquals(rows.get(0).get("scheduled_job_id"), row.get("scheduled_job_id"));
                assertTrue(((String) row.get("raw_request")).contains(user));
                AcknowledgementPart ack = dao.getAck((String) row.get("request_id"));
                assertEquals(State.SUBMITTED, ack.getState());
                assertEquals(new BigInteger("2"), ack.getPriority());
            }

            List<String> published = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                // receive waits up to five seconds and returns null on timeout, which makes the
                // assertNotNull fail with the message's index.
                BytesMessage message = (BytesMessage) status.receive(5000);
                assertNotNull("status update " + i, message);
                assertEquals("MISSA", message.getStringProperty("MISSION_NAME"));
                // The whole body is read into one frame and decoded by RequestInfoRec into the
                // published request info.
                byte[] frame = new byte[(int) message.getBodyLength()];
                message.readBytes(frame);
                RequestInfo info = new RequestInfoRec(frame).getRequestInfo();
                assertEquals(RequestInfo.State.SUBMITTED, info.getState());
                assertEquals("PktTm", info.getSubType());
                published.add(info.getRequestId());
            }
            // Compared as sets because the order of the status messages is not part of the check.
            assertEquals(rows.stream().map(r -> r.get("request_id")).collect(Collectors.toSet()),
                    published.stream().collect(Collectors.toSet()));
            // matches waits up to ten seconds for the three route completions.
            assertTrue("three acknowledgement mails queued", mails.matches(10, TimeUnit.SECONDS));
        } finally {
            // Closing the connection in finally also ends the session and the consumer, even when
            // an assertion fails.
            connection.close();
        }
    }

    @Test
    public void eachScheduleKindGivesItsOwnTimesAndTheRepetitionCapStopsASeries() throws Exception {
        String user = unique("sched");
        long now = System.currentTimeMillis();
        // Rounds now down to a whole hour and adds five hours, so the cron schedule "0 0 * * * ?"
        // fires exactly at it; for example 10:40 gives 15:00.
        long absolute = (now / HOUR + 5) * HOUR;

        // One immediate row, one at the absolute time, one two hours from now, then a cron series
        // from absolute to absolute plus 3 hours that gives four rows: seven in all.
        dao.insertRequest(batch(user, "MISSB", immediate()), 1);
        dao.insertRequest(batch(user, "MISSB", once(absolute(at(absolute)))), 1);
        OnceSchedule relative = new OnceSchedule();
        relative.setRelativeTime(types.newDuration("PT2H"));
        dao.insertRequest(batch(user, "MISSB", once(relative)), 1);
        Repetition hourly = new Repetition();
        hourly.setCronExpression("0 0 * * * ?");
        RepeatingSchedule.EndTime until = new RepeatingSchedule.EndTime();
        until.setFinalDate(at(absolute + 3 * HOUR));
        dao.insertRequest(batch(user, "MISSB", repeating(at(absolute), hourly, until)), 1);

        List<Long> times = db.queryForList("select scheduled_execution_time from request where username = ?"
                + " order by scheduled_execution_time", Long.class, user);
        assertEquals(7, times.size());
        // Stored values are divided by 1000 back to milliseconds; the immediate row must be within
        // a minute of now.
        assertTrue(Math.abs(times.get(0) / 1000 - now) < 60000);
        assertTrue(Math.abs(times.get(1) / 1000 - (now + 2 * HOUR)) < 60000);
        // The absolute time is at least four hours away, so after the immediate and relative rows
        // come the one-off absolute row and the four cron rows in time order.
        assertEquals(Arrays.asList(absolute, absolute, absolute + HOUR, absolute + 2 * HOUR, absolute + 3 * HOUR),
                times.subList(2, 7).stream().map(t -> t / 1000).collect(Collectors.toList()));
        // only the split request is mapped to a scheduled job id
        assertEquals(Integer.valueOf(4), db.queryForObject("select count(*) from scheduled_job_mappings m"
                + " join request r on r.id = m.request_id where r.username = ?", Integer.class, user));

        try {
            // A one-second step repeated 5000 times must be refused, with a message that mentions
            // the limit 1000.
            dao.insertRequest(batch(user, "MISSB", repeating(at(absolute), types.newDuration("PT1S"), 5000)), 1);
            fail("more repetitions than the configured maximum");
        } catch (EddsException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("1000"));
        }
        // Still seven rows, so the refused series stored nothing.
        assertEquals(Integer.valueOf(7), db.queryForObject("select count(*) from request where username = ?",
                Integer.class, user));

        // A stream request is expected to be stored with its type, subtype, EGSCC data source and
        // an expiry taken from the one-day relative expiry in stream().
        Map<RequestWithBLOBs, StreamRequestMessagePart> stream = dao.insertRequest(stream(user, "MISSB"), 3);
        Request streamRow = dao.getRequestWithoutBlob(stream.keySet().iterator().next().getRequestId());
        assertEquals("StreamRequest", streamRow.getRequestType());
        assertEquals("ParamStream", streamRow.getRequestSubType());
        assertEquals("EGSCC", streamRow.getDatasource());
        assertNotNull(dao.getAck(streamRow.getRequestId()).getExpiryTime());
    }

    /** Rows of two users on two missions, at T0, T0+1h (u1, m1), T0+2h (u1, m2, canceled), T0+3h (u2, m2) and a stream. */
    private static class Jobs {
        /**
         * unique appends System.nanoTime(), so every name here differs from the others and from
         * any earlier run.
         */
        final String u1 = unique("jobs1");
        final String u2 = unique("jobs2");
        final String m1 = unique("M");
        final String m2 = unique("M");
        /**
         * Ten hours ahead and rounded to a whole hour, so each batch row of the fixture is
         * scheduled in the future.
         */
        final long t0 = (System.currentTimeMillis() / HOUR + 10) * HOUR;
        /**
         * Indexes 0 to 4 follow the insertion order listed in the class comment.
         */
        final List<String> ids = new ArrayList<>();

        Jobs() throws Exception {
            ids.add(insert(u1, m1, t0));
            ids.add(insert(u1, m1, t0 + HOUR));
            ids.add(insert(u1, m2, t0 + 2 * HOUR));
            ids.add(insert(u2, m2, t0 + 3 * HOUR));
            // The stream row is index 4; its immediate schedule puts it at about now, before all
            // batch rows.
            ids.add(dao.insertRequest(stream(u2, m2), 1).keySet().iterator().next().getRequestId());
            // Canceled through SQL after insertion, because insertRequest stores new rows as
            // SUBMITTED.
            db.update("update request set current_state = 'CANCELED' where request_id = ?", ids.get(2));
        }

        private String insert(String user, String mission, long time) throws Exception {
            return dao.insertRequest(batch(user, mission, once(absolute(at(time)))), 1).keySet().iterator().next()
                    .getRequestId();
        }

        /**
         * Maps fixture indexes to request ids in the order given, so the expected lists also state
         * the expected result order.
         */
        List<String> select(int... rows) {
            return Arrays.stream(rows).mapToObj(ids::get).collect(Collectors.toList());
        }
    }

    /**
     * Keeps the order of the DAO result, for checks where order matters.
     */
    private static List<String> ids(List<? extends Request> requests) {
        return requests.stream().map(Request::getRequestId).collect(Collectors.toList());
    }

    /**
     * Sorts ids alphabetically, for checks where the result order is not asserted.
     */
    private static List<String> sorted(List<? extends Request> requests) {
        return order(ids(requests));
    }

    private static List<String> order(List<String> ids) {
        return ids.stream().sorted().collect(Collectors.toList());
    }

    @Test
    public void jobFiltersSelectByUserTimeWindowStatusPagingAndOrBranches() throws Exception {
        Jobs jobs = new Jobs();

        // With no window and no filter, all three u1 rows come back, latest scheduled time first.
        assertEquals(jobs.select(2, 1, 0), ids(dao.getJobs(jobs.u1, null, null, null)));
        // The window runs from t0 + 30 min to t0 + 2 h; it keeps rows 1 and 2 and drops row 0, so
        // the upper bound counts as inside.
        Date from = new Date(jobs.t0 + HOUR / 2);
        Date to = new Date(jobs.t0 + 2 * HOUR);
        JobsFilter filter = new JobsFilter();
        filter.getStatus().addAll(Arrays.asList(State.SUBMITTED, State.CANCELED));
        assertEquals(jobs.select(2, 1), ids(dao.getJobs(jobs.u1, from, to, filter)));
        filter.getStatus().remove(State.CANCELED);
        // With CANCELED removed from the statuses, canceled row 2 drops out.
        assertEquals(jobs.select(1), ids(dao.getJobs(jobs.u1, from, to, filter)));
        filter.getStatus().clear();
        // An empty status list no longer filters; a limit of 2 in ascending order gives the two
        // earliest rows.
        filter.setLimit(2);
        filter.setDirection(esa.egos.edds.model.Direction.ASC);
        assertEquals(jobs.select(0, 1), ids(dao.getJobs(jobs.u1, null, null, filter)));

        JobsFilter or = new JobsFilter();
        // In OR mode, mission m1 (rows 0 and 1) and user u2 (rows 3 and 4) each select rows.
        or.setFilterType(FilterType.OR);
        or.getMissionId().add(jobs.m1);
        or.getUserName().add(jobs.u2);
        assertEquals(order(jobs.select(0, 1, 3, 4)),
                sorted(dao.getAllJobs(null, null, or)));
        // the time window applies to every OR branch
        assertEquals(jobs.select(3, 1), ids(dao.getAllJobs(from, new Date(jobs.t0 + 3 * HOUR), or)));

        JobsFilter and = new JobsFilter();
        and.getDatasource().add(DataSource.EGSCC);
        // Only the stream row in m2 has the EGSCC data source.
        assertEquals(jobs.select(4), ids(dao.getMissionJobs(Arrays.asList(jobs.m2), null, null, and)));
        and.getDatasource().clear();
        // In AND mode, type, subtype, domain and the "BatchRequest*" wildcard id all have to hold;
        // this selects batch rows 3 and 2 and excludes the stream row, which has no domain.
        and.getRequestType().add(RequestType.BatchRequest.name());
        and.getSubType().add("PktTm");
        and.getDomainId().add("DOM");
        and.setRequestId("BatchRequest*");
        assertEquals(jobs.select(3, 2), ids(dao.getMissionJobs(Arrays.asList(jobs.m2), null, null, and)));
        JobsFilter orInMission = new JobsFilter();
        orInMission.setFilterType(FilterType.OR);
        // In OR mode, the ParamStream subtype selects row 4 and the CANCELED status selects row 2.
        orInMission.getSubType().add("ParamStream");
        orInMission.getStatus().add(State.CANCELED);
        assertEquals(order(jobs.select(4, 2)),
                sorted(dao.getMissionJobs(Arrays.asList(jobs.m2), null, null, orInMission)));
    }

    @Test
    public void usageReportFiltersReachTheCriteriaByEveryKeywordAndOperation() throws Exception {
        Jobs jobs = new Jobs();
        // u2's rows become GUEST, so the role filters split the users.
        db.update("update request set user_role = 'GUEST' where username = ?", jobs.u2);
        // Only row 1 gets retry, size, error and completion values; its completion is t0 + 5 h,
        // stored in milliseconds times 1000.
        db.update("update request set attempts_count = 2, size_of_data = 500, error = 'delivery timeout',"
                + " completion_time = ? where request_id = ?", (jobs.t0 + 5 * HOUR) * 1000, jobs.ids.get(1));

        // Without a keyword, every row of both users is returned.
        assertEquals(order(jobs.select(0, 1, 2, 3, 4)), sorted(report(jobs)));
        // NOT GUEST leaves u1's rows 0 to 2; EQ GUEST leaves u2's rows 3 and 4.
        assertEquals(order(jobs.ids.subList(0, 3)), sorted(report(jobs, k -> k.setRole("GUEST"), Operation.OP_NOT)));
        assertEquals(order(jobs.ids.subList(3, 5)), sorted(report(jobs, k -> k.setRole("GUEST"), Operation.OP_EQ)));
        // Only row 1 has a non-default attempts_count (2), and it is the only match for retries
        // greater than 1.
        assertEquals(jobs.select(1), ids(report(jobs, k -> k.setNumberOfRetries(1), Operation.OP_GT)));
        assertEquals(jobs.select(1),
                ids(report(jobs, k -> k.setResponseDataSize(BigInteger.valueOf(500)), Operation.OP_GTE)));
        // The asterisks let the pattern match the "delivery timeout" error text set on row 1.
        assertEquals(jobs.select(1), ids(report(jobs, k -> k.setReasonOfFailure("*timeout*"), Operation.OP_MATCH)));
        // The day-of-year string for t0 + 5 h equals row 1's completion time, and LTE includes
        // that equality.
        assertEquals(jobs.select(1), ids(report(jobs,
                k -> k.setCompletionDOYTime(new esa.egos.edds.time.AbsoluteTime(jobs.t0 + 5 * HOUR, false)
                        .toString(esa.egos.edds.time.DateFormat.ASCII_B)), Operation.OP_LTE)));
        // Results come ascending by scheduled execution time; t0 + 90 min is passed by rows 2 (t0
        // + 2 h) and 3 (t0 + 3 h).
        assertEquals(jobs.select(2, 3), ids(report(jobs, k -> k.setExecutionTime(at(jobs.t0 + 90 * 60000)),
                Operation.OP_GT)));
        // Execution at or before t0 keeps the stream row, at about now, and row 0, at exactly t0,
        // in that order.
        assertEquals(jobs.select(4, 0), ids(report(jobs, k -> k.setExecutionDOYTime(
                new esa.egos.edds.time.AbsoluteTime(jobs.t0, false).toString(esa.egos.edds.time.DateFormat.ASCII_B)),
                Operation.OP_LTE)));
        // Every row was created during this test, so none was submitted more than an hour ago.
        assertEquals(0, report(jobs, k -> k.setSubmissionTime(at(System.currentTimeMillis() - HOUR)),
                Operation.OP_LT).size());
        // For the same reason, no row's submission time equals the one from an hour ago, so NEQ
        // keeps all five.
        assertEquals(5, report(jobs, k -> k.setSubmissionDOYTime(
                new esa.egos.edds.time.AbsoluteTime(System.currentTimeMillis() - HOUR, false)
                        .toString(esa.egos.edds.time.DateFormat.ASCII_B)), Operation.OP_NEQ).size());
    }

    private static List<RequestWithBLOBs> report(Jobs jobs) throws Exception {
        return report(jobs, null, null);
    }

    /**
     * Restricts the report to the fixture's two users, orders it by scheduled execution time, and
     * adds a single keyword element only when one is given. The query then runs as "admin" with a
     * null first argument.
     */
    private static List<RequestWithBLOBs> report(Jobs jobs,
            java.util.function.Consumer<EddsUsageReportFilterKeyword> keyword, Operation operation) throws Exception {
        EddsUsageReportFilter filter = new EddsUsageReportFilter();
        filter.getUserList().addAll(Arrays.asList(jobs.u1, jobs.u2));
        filter.setOrderBy(OrderBy.SCHEDULED_EXECUTION_TIME);
        if (keyword != null) {
            EddsUsageReportFilterElement element = new EddsUsageReportFilterElement();
            element.setEddsUsageReportFilterKeyword(new EddsUsageReportFilterKeyword());
            keyword.accept(element.getEddsUsageReportFilterKeyword());
            element.setOperation(operation);
            filter.getEddsUsageReportFilterElement().add(element);
        }
        EddsUsageReport report = new EddsUsageReport();
        report.setEddsUsageReportFilter(filter);
        return dao.getRequestsStatistics(null, "admin", report);
    }

    @Test
    public void stateQueriesPickTheirRowsAndDeletedOrUnknownIdsAreNotFound() throws Exception {
        String user = unique("state");
        String mission = unique("M");
        // Stored as an immediate batch and then forced to ACTIVE through SQL.
        String active = dao.insertRequest(batch(user, mission, immediate()), 1).keySet().iterator().next()
                .getRequestId();
        long later = System.currentTimeMillis() + HOUR;
        String submitted = dao.insertRequest(batch(user, mission, once(absolute(at(later)))), 1).keySet()
                .iterator().next().getRequestId();
        // Stored as a stream and then forced to QUEUED, so both active-like states are present.
        String queued = dao.insertRequest(stream(user, mission), 1).keySet().iterator().next().getRequestId();
        db.update("update request set current_state = 'ACTIVE' where request_id = ?", active);
        db.update("update request set current_state = 'QUEUED' where request_id = ?", queued);

        List<DataAccessDataElement> both = Arrays.asList(DataAccessDataElement.PKT_TM,
                DataAccessDataElement.PARAM_STREAM);
        // The ACTIVE and QUEUED rows are returned for both data elements; limiting the list to
        // PKT_TM leaves only the batch row.
        assertEquals(order(Arrays.asList(active, queued)), sorted(dao.getActiveRequests(mission, both)));
        assertEquals(Arrays.asList(active), ids(dao.getActiveRequests(mission, both.subList(0, 1))));
        RequestType[] batchOnly = { RequestType.BatchRequest };
        // The cutoff is in milliseconds times 1000; the row at exactly later * 1000 is returned
        // only when the cutoff is past it, so equality does not count as due.
        assertEquals(Arrays.asList(submitted),
                ids(dao.getRequestsInSubmittedState(mission, both, batchOnly, (later + 1) * 1000)));
        assertTrue(dao.getRequestsInSubmittedState(mission, both, batchOnly, later * 1000).isEmpty());
        assertEquals(Integer.valueOf(1), dao.getNumberOfOngoingRequests(mission, user, "OPS"));

        assertFalse(dao.isRequestCanceled(submitted));
        long dayAgo = System.currentTimeMillis() - 24 * HOUR;
        // The canceled row and the ERROR_UNKNOWN row are each dated 25 hours back, one by
        // completion time and one by creation time, so both count as older than a day.
        db.update("update request set current_state = 'CANCELED', completion_time = ? where request_id = ?",
                (dayAgo - HOUR) * 1000, submitted);
        db.update("update request set current_state = 'ERROR_UNKNOWN', creation_time = ? where request_id = ?",
                (dayAgo - HOUR) * 1000, queued);
        assertTrue(dao.isRequestCanceled(submitted));
        // Filtered by this test's mission because old rows from other tests can also match the
        // cutoff.
        assertEquals(order(Arrays.asList(submitted, queued)), order(dao.getOldRequests(new Date(dayAgo)).stream()
                .filter(r -> mission.equals(r.getMission())).map(Request::getRequestId).collect(Collectors.toList())));

        assertEquals(3, dao.getRequestsWithoutBlob(Arrays.asList(active, submitted, queued)).size());
        // After the delete, only two of the three ids are found; the deleted id and an id that
        // never existed must both raise RequestIdNotFoundException.
        dao.deleteRequest(active);
        assertEquals(2, dao.getRequestsWithoutBlob(Arrays.asList(active, submitted, queued)).size());
        for (String missing : new String[] { active, "BatchRequest_unknown" }) {
            try {
                dao.getRequestWithBlob(missing);
                fail(missing);
            } catch (RequestIdNotFoundException e) {
                // expected
            }
            try {
                dao.getAck(missing);
                fail(missing);
            } catch (RequestIdNotFoundException e) {
                // expected
            }
        }
        try {
            // A meta request must refer to an existing request id; an unknown one gives the same
            // not-found exception.
            dao.createMetaRequest("BatchRequest_unknown", RequestType.DeleteRequest, batch(user, mission, immediate()),
                    user);
            fail("meta request for an unknown request");
        } catch (RequestIdNotFoundException e) {
            // expected
        }
    }

    @Test
    public void accountAndMetaRequestsAreRecordedWithTheirAcknowledgements() throws Exception {
        String user = unique("meta");
        String batchId = dao.insertRequest(batch(user, "MISSC", immediate()), 1).keySet().iterator().next()
                .getRequestId();

        // The meta request is stored under the name of "admin", takes the DeleteRequest type, and
        // keeps the subtype and mission of the part passed in, whose raw form includes the
        // original user.
        AcknowledgementPart meta = dao.createMetaRequest(batchId, RequestType.DeleteRequest,
                batch(user, "MISSC", immediate()), "admin");
        RequestWithBLOBs metaRow = dao.getRequestWithBlob(meta.getRequestId());
        assertEquals("DeleteRequest", metaRow.getRequestType());
        assertEquals("PktTm", metaRow.getRequestSubType());
        assertEquals("MISSC", metaRow.getMission());
        assertEquals("admin", metaRow.getUsername());
        assertTrue(metaRow.getRawRequest().contains(user));
        assertEquals(State.SUBMITTED, dao.getAck(meta.getRequestId()).getState());

        // An account request by admin that suspends this test's user; manageAccount returns the
        // new request's id.
        AccountRequestMessagePart account = new AccountRequestMessagePart();
        account.setUser(user("admin"));
        account.setAccountRequest(new AccountRequest());
        account.getAccountRequest().setUserAccount(new UserAccount());
        account.getAccountRequest().getUserAccount().setSuspend(user);
        String accountId = dao.manageAccount(account);
        Request accountRow = dao.getRequestWithoutBlob(accountId);
        assertEquals("AccountRequest", accountRow.getRequestType());
        assertEquals("UserAccount", accountRow.getRequestSubType());
        assertEquals("admin", dao.getAck(accountId).getUser().getUserName());
    }

    // ---------------------------------------------------------------- building requests

    private static String unique(String prefix) {
        // The nanosecond clock suffix keeps names distinct across tests and runs.
        return prefix + System.nanoTime();
    }

    /**
     * Converts epoch milliseconds to an XML calendar in GMT, so the stored times equal the given
     * millis no matter the local time zone.
     */
    private static XMLGregorianCalendar at(long millis) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(millis);
        return types.newXMLGregorianCalendar(calendar);
    }

    private static Schedule immediate() {
        ScheduleOnce schedule = new ScheduleOnce();
        schedule.setImmediate(new ScheduleOnce.Immediate());
        return schedule;
    }

    private static Schedule once(OnceSchedule time) {
        ScheduleOnce schedule = new ScheduleOnce();
        schedule.setOnce(time);
        return schedule;
    }

    private static OnceSchedule absolute(XMLGregorianCalendar time) {
        OnceSchedule once = new OnceSchedule();
        once.setAbsoluteTime(time);
        return once;
    }

    /**
     * A stepped series that ends after count repetitions.
     */
    private static ScheduleRepeating repeating(XMLGregorianCalendar start, javax.xml.datatype.Duration step,
            int count) {
        Repetition repetition = new Repetition();
        repetition.setStep(step);
        RepeatingSchedule.EndTime end = new RepeatingSchedule.EndTime();
        end.setNumberOfRepetition(BigInteger.valueOf(count));
        return repeating(start, repetition, end);
    }

    /**
     * Wraps the start, the repetition rule and the end condition in the nested repeating-schedule
     * structure.
     */
    private static ScheduleRepeating repeating(XMLGregorianCalendar start, Repetition repetition,
            RepeatingSchedule.EndTime end) {
        RepeatingSchedule info = new RepeatingSchedule();
        info.setStartTime(absolute(start));
        info.setRepetition(repetition);
        info.setEndTime(end);
        ScheduleRepeating schedule = new ScheduleRepeating();
        schedule.setRepeatingSchedule(info);
        return schedule;
    }

    /**
     * Builds a batch PktTm request from DARC with server delivery, domain "DOM" and the user's
     * role OPS. With no emails given, the acknowledgement email list is empty.
     */
    private static RequestMessagePart batch(String user, String mission, Schedule schedule, String... emails) {
        RequestMessagePart part = new RequestMessagePart();
        ContextPart context = new ContextPart();
        context.setMissionId(mission);
        context.setDomainId("DOM");
        part.setContextPart(context);
        esa.egos.edds.model.BatchRequest request = new esa.egos.edds.model.BatchRequest();
        request.setUser(user(user));
        request.setSchedule(schedule);
        EmailDelivery email = new EmailDelivery();
        email.setEmailList(new EmailList());
        email.getEmailList().getEmailListElement().addAll(Arrays.asList(emails));
        AckDelivery ackDelivery = new AckDelivery();
        ackDelivery.setEmailDelivery(email);
        request.setAckDelivery(ackDelivery);
        PktTm pktTm = new PktTm();
        pktTm.setDataSource(DataSource.DARC);
        Delivery delivery = new Delivery();
        delivery.setServerDelivery(new ServerDelivery());
        pktTm.setDelivery(delivery);
        DataRequest dataRequest = new DataRequest();
        dataRequest.setPktTm(pktTm);
        request.setDataRequest(dataRequest);
        part.setBatchRequest(request);
        return part;
    }

    /**
     * Builds an immediate EGSCC ParamStream request with no domain, expiring one day after
     * submission.
     */
    private static StreamRequestMessagePart stream(String user, String mission) {
        StreamRequestMessagePart part = new StreamRequestMessagePart();
        ContextPart context = new ContextPart();
        context.setMissionId(mission);
        part.setContextPart(context);
        StreamRequest request = new StreamRequest();
        request.setUser(user(user));
        ScheduleWithExpiry schedule = new ScheduleWithExpiry();
        schedule.setImmediate(new ScheduleOnce.Immediate());
        OnceSchedule expiry = new OnceSchedule();
        expiry.setRelativeTime(types.newDuration("P1D"));
        schedule.setRequestExpiryDate(expiry);
        request.setSchedule(schedule);
        ParamStream data = new ParamStream();
        data.setDataSource(DataSource.EGSCC);
        request.setStreamDataRequest(data);
        part.setStreamRequest(request);
        return part;
    }

    /**
     * Every user gets role OPS, which is the role passed to getNumberOfOngoingRequests.
     */
    private static User user(String name) {
        User user = new User();
        user.setUserName(name);
        user.setRole("OPS");
        return user;
    }
}
