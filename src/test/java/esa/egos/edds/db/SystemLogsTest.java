/*
 * Checks how log events reach the server, web-server and delivery-manager log tables and how they
 * are read back as SystemLog records. One path uses real logging: log4j hands the event to the
 * configured EddsJmsAppender, which publishes it on a topic from which the server's route stores
 * it. The other path calls the DaoAccess log methods directly, with events serialized and read
 * back the way the routes receive them. Further tests cover the mission filter and paging on the
 * read side, and the appender's connection handling against embedded ActiveMQ brokers. Rows are
 * told apart by unique logger names, stored as location, and by the random day in BASE.
 */
package esa.egos.edds.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.impl.ContextDataFactory;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.apache.logging.log4j.util.StringMap;
import org.junit.BeforeClass;
import org.junit.Test;

import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.messaging.EddsJmsAppender;
import esa.egos.edds.model.SystemLogProto.SystemLog;

public class SystemLogsTest {

    /**
     * Set once in setUp and shared by all tests.
     */
    private static DaoAccess dao;
    /** a separate day per test run, far from "now" and from the deletion test's dates */
    private static final long BASE = Date.UTC(103, 0, 1, 0, 0, 0) + new Random().nextInt(3000) * 86_400_000L;

    @BeforeClass
    public static void setUp() throws Exception {
        dao = ServerTestSupport.bean(DaoAccess.class);
        // log4j2.xml takes the broker URL when first configured, maybe before the test support set it
        ((LoggerContext) LogManager.getContext(false)).reconfigure();
    }

    @Test
    public void serverWarningGoesThroughAppenderAndRouteIntoTheTable() throws Exception {
        // The random tag is placed in the logger name, the mission, the request id and the
        // messages, so the query can find only this run's row.
        String tag = UUID.randomUUID().toString();
        Logger logger = LogManager.getLogger("esa.egos.edds.test." + tag);
        // The window starts one second back and ends at each query's "now", so it spans the two
        // logging calls below.
        Date from = new Date(System.currentTimeMillis() - 1000);
        // The ThreadContext entries become the event's context data and must reappear as the
        // stored mission and request id.
        ThreadContext.put("missionName", "M-" + tag);
        ThreadContext.put("requestId", "R-" + tag);
        try {
            logger.info("info " + tag);
            logger.warn("warn " + tag, new IllegalStateException("boom " + tag));
        } finally {
            // The map is cleared in finally, so later logging on this thread does not carry this
            // run's mission and request.
            ThreadContext.clearMap();
        }
        List<SystemLog> mine = null;
        // Storing happens asynchronously, through the appender, the topic and the route. The test
        // therefore polls every 100 ms, for up to about 10 s, until a row for this logger appears.
        for (int i = 0; i < 100 && (mine == null || mine.isEmpty()); i++) {
            Thread.sleep(100);
            mine = located(dao.getEddsServerLogs(Arrays.asList("M-" + tag), from, new Date(), null, null),
                    logger.getName());
        }
        assertEquals(1, mine.size()); // the INFO line is not sent
        SystemLog log = mine.get(0);
        assertEquals("WARN", log.getLogLevel());
        assertEquals("warn " + tag, log.getMessage());
        assertEquals("M-" + tag, log.getMissionName());
        assertEquals("R-" + tag, log.getRequestId());
        // The stored stack trace must begin with the exception's toString(), which is its class
        // name and message.
        assertTrue(log.getStackTrace(), log.getStackTrace().startsWith("java.lang.IllegalStateException: boom " + tag));
    }

    @Test
    public void debugAndTraceAreDroppedAndAnEmptyMessageFallsBackToTheThrowableOrLoggerName() {
        String name = "rules." + UUID.randomUUID();
        // DEBUG and TRACE events are written to all three tables. None of them may be stored: the
        // server table must stay empty, and the counts of 2 and 1 below leave no room for them.
        for (Level level : new Level[] { Level.DEBUG, Level.TRACE }) {
            dao.logEddsServerLogMessageInDb(event(name, level, BASE, "dropped", null, null));
            dao.logEddsWebServerLogMessageInDb(event(name, level, BASE, "dropped", null, null));
            dao.logDeliveryManagerLogMessageInDb(event(name, level, BASE, "dropped", null, null));
        }
        // An exception with a cause checks both the message that is derived from a throwable and
        // whether the trace keeps the cause chain.
        Exception thrown = new IllegalStateException("outer", new IllegalArgumentException("root"));
        // The times BASE + 1 to BASE + 3 fall inside the read window [BASE, BASE + 9], and the
        // results are expected in this time order.
        dao.logEddsWebServerLogMessageInDb(event(name, Level.WARN, BASE + 1, "", thrown, null));
        dao.logEddsWebServerLogMessageInDb(event(name, Level.ERROR, BASE + 2, "", null, null));
        dao.logDeliveryManagerLogMessageInDb(event(name, Level.ERROR, BASE + 3, "", thrown, null));

        assertTrue(located(dao.getEddsServerLogs(null, new Date(BASE), new Date(BASE + 9), null, null), name).isEmpty());
        List<SystemLog> web = located(dao.getEddsWebServerLogs(null, new Date(BASE), new Date(BASE + 9), null, null), name);
        assertEquals(2, web.size());
        // In the web table, an empty message with a throwable takes its text from the throwable,
        // starting with the class name, and the stored trace includes the cause.
        assertTrue(web.get(0).getMessage(), web.get(0).getMessage().startsWith("java.lang.IllegalStateException: outer"));
        assertTrue(web.get(0).getStackTrace(), web.get(0).getStackTrace().contains("Caused by: java.lang.IllegalArgumentException: root"));
        // With an empty message and no throwable, the message falls back to the logger name and no
        // stack trace is stored.
        assertEquals(name, web.get(1).getMessage());
        assertNull(web.get(1).getStackTrace());
        List<SystemLog> dm = located(dao.getDeliveryManagerLogs(null, new Date(BASE), new Date(BASE + 9), null, null), name);
        assertEquals(1, dm.size());
        // The delivery-manager table builds its fallback differently: it uses the throwable's
        // message followed by its cause's message.
        assertEquals("outer (cause: root)", dm.get(0).getMessage());
    }

    @Test
    public void serverLogsAreFilteredByMissionAndPaged() {
        String name = "missions." + UUID.randomUUID();
        // The offset of 100 keeps this window clear of the BASE to BASE + 9 window used by the
        // previous test.
        long t = BASE + 100;
        dao.logEddsServerLogMessageInDb(event(name, Level.WARN, t + 1, "a1", null, "A"));
        dao.logEddsServerLogMessageInDb(event(name, Level.WARN, t + 2, "b", null, "B"));
        dao.logEddsServerLogMessageInDb(event(name, Level.WARN, t + 3, "none", null, null));
        dao.logEddsServerLogMessageInDb(event(name, Level.WARN, t + 4, "a2", null, "A"));
        Date from = new Date(t), to = new Date(t + 9);

        // Filtering by mission A returns A's rows plus the rows with no mission, in time order;
        // mission B is excluded.
        assertEquals(Arrays.asList("a1", "none", "a2"), messages(dao.getEddsServerLogs(Arrays.asList("A"), from, to, null, null)));
        // A null mission list returns only the rows that have no mission.
        assertEquals(Arrays.asList("none"), messages(dao.getEddsServerLogs(null, from, to, null, null)));
        // The full list is a1, none, a2, and the arguments 1 and 2 give none, a2. So the first
        // argument skips that many rows and the second caps how many come back.
        assertEquals(Arrays.asList("none", "a2"), messages(dao.getEddsServerLogs(Arrays.asList("A"), from, to, 1, 2)));
        // The request id is the "req-" + mission value that event() puts into the context data.
        assertEquals("req-A", dao.getEddsServerLogs(Arrays.asList("A"), from, to, 0, 1).get(0).getRequestId());
    }

    @Test
    public void appenderStoppedAsLog4jStopsItClosesItsConnection() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("appender-stop");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        try {
            EddsJmsAppender appender = EddsJmsAppender.createAppender("web", "vm://appender-stop?create=false", null,
                    null, "esa.egos.edds.logs.webserver");
            appender.start();
            appender.append(event("appender", Level.WARN, BASE, "web", null, null));
            // After one append the broker must see exactly one client, the appender's connection.
            assertEquals(1, broker.getBroker().getClients().length);
            // Stopping with a timeout must close that connection, leaving no clients.
            appender.stop(1, TimeUnit.SECONDS);
            assertEquals(0, broker.getBroker().getClients().length);
        } finally {
            // Stopped in finally, so a failed assertion does not leave the broker running for
            // later tests.
            broker.stop();
        }
    }

    @Test
    public void appenderCalledFromManyThreadsAtOnceOpensOneConnectionAndSendsEveryEvent() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("appender-threads");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        try {
            // The consumer subscribes before any append, because a non-durable topic subscriber
            // only receives messages published after it exists.
            Connection consumerConnection = new ActiveMQConnectionFactory("vm://appender-threads?create=false").createConnection();
            MessageConsumer consumer = consumerConnection.createSession(false, Session.AUTO_ACKNOWLEDGE)
                    .createConsumer(new ActiveMQTopic("esa.egos.edds.logs.webserver"));
            // Without start() the consumer would receive nothing.
            consumerConnection.start();
            EddsJmsAppender appender = EddsJmsAppender.createAppender("web", "vm://appender-threads?create=false", null,
                    null, "esa.egos.edds.logs.webserver");
            appender.start();
            // One event is shared by every thread: 8 threads times 20 events makes 160 sends.
            Log4jLogEvent logged = event("appender", Level.WARN, BASE, "web", null, null);
            int threads = 8, events = 20;
            // The latch holds all threads until countDown(), so their first appends race for the
            // appender's connection.
            CountDownLatch go = new CountDownLatch(1);
            List<Thread> loggers = new ArrayList<>();
            for (int t = 0; t < threads; t++) {
                Thread logger = new Thread(() -> {
                    try {
                        go.await();
                    } catch (InterruptedException e) {
                        // An interrupted thread returns without sending anything.
                        return;
                    }
                    for (int i = 0; i < events; i++) {
                        appender.append(logged);
                    }
                });
                logger.start();
                loggers.add(logger);
            }
            go.countDown();
            for (Thread logger : loggers) {
                // Each join waits at most 10 s, so a hung thread cannot stall the test
                // indefinitely.
                logger.join(10_000);
            }
            assertEquals(2, broker.getBroker().getClients().length); // the consumer's and the appender's
            int received = 0;
            // Counts up to 160 messages, each receive waiting up to 5 s. A null, meaning a
            // timeout, ends the loop early and the count check then fails.
            while (received < threads * events && consumer.receive(5000) != null) {
                received++;
            }
            assertEquals(threads * events, received);
            appender.stop();
            consumerConnection.close();
        } finally {
            broker.stop();
        }
    }

    /** An event as the log routes get it: serialized on the topic and read back. */
    private static Log4jLogEvent event(String logger, Level level, long time, String message, Throwable thrown,
            String mission) {
        // The context data stays empty when the mission is null; otherwise it holds the mission
        // and a "req-" + mission request id.
        StringMap context = ContextDataFactory.createContextData();
        if (mission != null) {
            context.putValue("missionName", mission);
            context.putValue("requestId", "req-" + mission);
        }
        // The thrown exception travels in the copy as well, and the empty-message cases read it
        // from there.
        return SerializationUtils.clone(Log4jLogEvent.newBuilder().setLoggerName(logger).setLevel(level)
                .setTimeMillis(time).setMessage(new SimpleMessage(message)).setThrown(thrown)
                .setContextData(context).build());
    }

    /**
     * Keeps only the rows whose location equals the given logger name, dropping rows from other
     * tests and runs in the same time window.
     */
    private static List<SystemLog> located(List<SystemLog> logs, String location) {
        return logs.stream().filter(l -> location.equals(l.getLocation())).collect(Collectors.toList());
    }

    /**
     * Keeps the returned order, so the list assertions check order as well as content.
     */
    private static List<String> messages(List<SystemLog> logs) {
        return logs.stream().map(SystemLog::getMessage).collect(Collectors.toList());
    }
}
