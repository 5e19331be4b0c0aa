/*
 * Runs each of the three Quartz jobs on prepared job data and checks what it leaves on JMS queues.
 * runJob registers a listener for a fresh job key, schedules a one-shot trigger and blocks on a
 * future until the listener reports the job's exception, or null when it had none. Messages are
 * received with a selector on the RequestId property, so each test sees only its own message on
 * queues shared with the server and with other runs. Negative cases wait only briefly, through
 * receiveNow, and expect nothing.
 */
package esa.egos.edds.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;
import javax.xml.datatype.DatatypeFactory;

import org.junit.Test;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.matchers.KeyMatcher;
import org.springframework.jms.core.JmsTemplate;

import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.db.DaoAccess;
import esa.egos.edds.db.model.RequestWithBLOBs;
import esa.egos.edds.model.BatchRequest;
import esa.egos.edds.model.ContextPart;
import esa.egos.edds.model.DataRequest;
import esa.egos.edds.model.DataSource;
import esa.egos.edds.model.Delivery;
import esa.egos.edds.model.OnceSchedule;
import esa.egos.edds.model.ServerDelivery;
import esa.egos.edds.model.PktTm;
import esa.egos.edds.model.PktTmStream;
import esa.egos.edds.model.RequestMessagePart;
import esa.egos.edds.model.ScheduleOnce;
import esa.egos.edds.model.ScheduleWithExpiry;
import esa.egos.edds.model.State;
import esa.egos.edds.model.StreamRequest;
import esa.egos.edds.model.StreamRequestMessagePart;
import esa.egos.edds.model.User;
import esa.egos.edds.acknowledgement.UpdateAckRequest;

/**
 * The three jobs run in the server's scheduler (beans from its scheduler context) on requests
 * recorded through DaoAccess.insertRequest, scheduled a second ahead with the keys they read.
 */
public class QuartzJobsTest {

    /**
     * These are the queues the jobs send to; the test reads them by name.
     */
    private static final String BATCH_QUEUE = "esa.egos.edds.request.batch.tobeprocessed";
    private static final String STREAM_QUEUE = "esa.egos.edds.request.stream.tobeprocessed";
    private static final String DELETION_QUEUE = "esa.egos.edds.delivery.responsedeletion.scheduled.tobeprocessed";

    @Test
    public void requestScheduleJobPutsTheStoredBatchRequestOnItsQueue() throws Exception {
        String requestId = insertBatchRequest("jobuser1");
        // A null result means the job finished without throwing a JobExecutionException.
        assertNull(runJob(RequestScheduleJob.class, scheduleData(requestId, "BatchRequest", "PktTm", 7)));
        ObjectMessage message = (ObjectMessage) receive(BATCH_QUEUE, requestId);
        RequestMessagePart body = (RequestMessagePart) message.getObject();
        // The user name comes from the stored request, since the job data holds no user; the body
        // is the request read from the database.
        assertEquals("jobuser1", body.getBatchRequest().getUser().getUserName());
        assertEquals("MISSION1", message.getStringProperty("MISSION_NAME"));
        assertEquals("DOM1", message.getStringProperty("DomainId"));
        assertEquals("BatchRequest", message.getStringProperty("RequestType"));
        assertEquals("PktTm", message.getStringProperty("RequestSubType"));
        // The job data's priority of 7 becomes both the PriorityId property and the JMS priority.
        assertEquals(7, message.getIntProperty("PriorityId"));
        assertEquals(7, message.getJMSPriority());
    }

    @Test
    public void requestScheduleJobPutsAStreamRequestOnTheStreamQueueAndIgnoresOtherTypes() throws Exception {
        // A stream request that starts immediately, expires one hour after it starts and reads
        // DARC data.
        StreamRequestMessagePart stream = new StreamRequestMessagePart();
        stream.setContextPart(context());
        StreamRequest streamRequest = new StreamRequest();
        streamRequest.setUser(user("jobuser2"));
        ScheduleWithExpiry schedule = new ScheduleWithExpiry();
        schedule.setImmediate(new ScheduleOnce.Immediate());
        OnceSchedule expiry = new OnceSchedule();
        expiry.setRelativeTime(DatatypeFactory.newInstance().newDuration("PT1H"));
        schedule.setRequestExpiryDate(expiry);
        streamRequest.setSchedule(schedule);
        PktTmStream pktTmStream = new PktTmStream();
        pktTmStream.setDataSource(DataSource.DARC);
        streamRequest.setStreamDataRequest(pktTmStream);
        stream.setStreamRequest(streamRequest);
        // The request is stored with priority 3, matching the priority in the job data below.
        String requestId = insertedId(dao().insertRequest(stream, 3));

        assertNull(runJob(RequestScheduleJob.class, scheduleData(requestId, "StreamRequest", "PktTmStream", 3)));
        ObjectMessage message = (ObjectMessage) receive(STREAM_QUEUE, requestId);
        StreamRequestMessagePart body = (StreamRequestMessagePart) message.getObject();
        assertEquals("jobuser2", body.getStreamRequest().getUser().getUserName());
        assertEquals(3, message.getJMSPriority());

        // another request type is only logged: the job ends and sends nothing
        assertNull(runJob(RequestScheduleJob.class, scheduleData(requestId, "DeleteRequest", "PktTmStream", 3)));
        // Each queue is checked for 500 ms only, and a null on both means the job sent nothing in
        // that time.
        assertNull(receiveNow(BATCH_QUEUE, requestId));
        assertNull(receiveNow(STREAM_QUEUE, requestId));
    }

    @Test
    public void responseFileDeletionJobSendsTheFileSizesAndTheCurrentState() throws Exception {
        String requestId = insertBatchRequest("jobuser3");
        // Two files, at 10 and 20 bytes, and the DELIVERED state are reported for the stored
        // request.
        UpdateAckRequest update = new UpdateAckRequest();
        update.updateFileSize(new java.io.File("/out/a.dat"), null, 10L);
        update.updateFileSize(new java.io.File("/out/b.dat"), null, 20L);
        update.setState(State.DELIVERED);
        // as the delivery manager reports them
        jms(0).convertAndSend("esa.egos.edds.update.ack", update, m -> {
            m.setStringProperty("RequestId", requestId);
            return m;
        });
        // The update is applied asynchronously, so the test polls every 100 ms, for up to about 10
        // s, until the acknowledgement holds both files.
        for (int i = 0; i < 100 && dao().getAck(requestId).getResponseFiles().size() < 2; i++) {
            Thread.sleep(100);
        }

        // Only the request id, user and role are passed; the job takes the file sizes and the
        // state from the stored acknowledgement.
        JobDataMap data = new JobDataMap();
        data.put("RequestId", requestId);
        data.put("UserName", "jobuser3");
        data.put("RoleName", "ROLE1");
        assertNull(runJob(ResponseFileDeletionJob.class, data));
        MapMessage message = (MapMessage) receive(DELETION_QUEUE, requestId);
        // The map keys are bare file names, so "/out/a.dat" becomes "a.dat".
        assertEquals(10L, message.getLong("a.dat"));
        assertEquals(20L, message.getLong("b.dat"));
        assertEquals("DELIVERED", message.getStringProperty("State"));
        assertEquals("jobuser3", message.getStringProperty("UserName"));
        assertEquals("ROLE1", message.getStringProperty("RoleName"));
    }

    @Test
    public void responseFileDeletionJobForAnUnknownRequestOnlyLogs() throws Exception {
        JobDataMap data = new JobDataMap();
        // A random id that matches no stored request: the job must end without an exception and
        // send nothing.
        String requestId = "BatchRequest_no_such_request_" + UUID.randomUUID();
        data.put("RequestId", requestId);
        assertNull(runJob(ResponseFileDeletionJob.class, data));
        assertNull(receiveNow(DELETION_QUEUE, requestId));
    }

    @Test
    public void subscriptionExpiryJobSendsAnEmptyMessageToTheQueueItNames() throws Exception {
        // A unique queue name, so the only message on it can be this job's.
        String queue = "esa.egos.edds.test.expired." + UUID.randomUUID();
        JobDataMap data = new JobDataMap();
        data.put("RequestId", "StreamRequest_x");
        data.put("RequestSubType", "PktTmStream");
        data.put("MISSION_NAME", "MISSION1");
        data.put("DomainId", "DOM1");
        data.put("SubscriptionExpiryQueue", queue);
        assertNull(runJob(SubscriptionExpiryJob.class, data));
        TextMessage message = (TextMessage) receive(queue, "StreamRequest_x");
        // The body is empty text; the request's details travel only as properties copied from the
        // job data.
        assertEquals("", message.getText());
        assertEquals("PktTmStream", message.getStringProperty("RequestSubType"));
        assertEquals("MISSION1", message.getStringProperty("MISSION_NAME"));
        assertEquals("DOM1", message.getStringProperty("DomainId"));
    }

    private static DaoAccess dao() throws Exception {
        // The bean is looked up by the name "daoAccess" on every call.
        return ServerTestSupport.bean("daoAccess", DaoAccess.class);
    }

    private static ContextPart context() {
        ContextPart context = new ContextPart();
        context.setMissionId("MISSION1");
        context.setDomainId("DOM1");
        return context;
    }

    private static User user(String name) {
        User user = new User();
        user.setUserName(name);
        user.setRole("ROLE1");
        return user;
    }

    /**
     * Builds a batch request for packet telemetry from DARC with immediate scheduling and server
     * delivery, stores it with priority 7 and returns its request id.
     */
    private static String insertBatchRequest(String userName) throws Exception {
        RequestMessagePart part = new RequestMessagePart();
        part.setContextPart(context());
        BatchRequest batch = new BatchRequest();
        batch.setUser(user(userName));
        ScheduleOnce schedule = new ScheduleOnce();
        schedule.setImmediate(new ScheduleOnce.Immediate());
        batch.setSchedule(schedule);
        PktTm pktTm = new PktTm();
        pktTm.setDataSource(DataSource.DARC);
        Delivery delivery = new Delivery();
        delivery.setServerDelivery(new ServerDelivery());
        pktTm.setDelivery(delivery);
        DataRequest dataRequest = new DataRequest();
        dataRequest.setPktTm(pktTm);
        batch.setDataRequest(dataRequest);
        part.setBatchRequest(batch);
        return insertedId(dao().insertRequest(part, 7));
    }

    private static String insertedId(Map<RequestWithBLOBs, ?> inserted) {
        // insertRequest must store exactly one row; the id comes from that row's key.
        assertEquals(1, inserted.size());
        return inserted.keySet().iterator().next().getRequestId();
    }

    /**
     * The keys mirror what RequestScheduleJob reads, with the priority stored as an Integer.
     */
    private static JobDataMap scheduleData(String requestId, String type, String subType, int priority) {
        JobDataMap data = new JobDataMap();
        data.put("RequestId", requestId);
        data.put("MISSION_NAME", "MISSION1");
        data.put("DomainId", "DOM1");
        data.put("RequestType", type);
        data.put("RequestSubType", subType);
        data.put("PriorityId", Integer.valueOf(priority));
        return data;
    }

    /** Schedules the job a second ahead in the server's scheduler; returns what the job threw. */
    private static JobExecutionException runJob(Class<? extends Job> jobClass, JobDataMap data) throws Exception {
        Scheduler scheduler = ServerTestSupport.bean(Scheduler.class);
        // A random key in the "test" group, so the listener matches only this job run.
        JobKey key = JobKey.jobKey(UUID.randomUUID().toString(), "test");
        // The listener completes this with the job's exception, or with null when the job threw
        // none.
        CompletableFuture<JobExecutionException> done = new CompletableFuture<>();
        // The listener is registered before scheduling, so a fast completion cannot be missed.
        scheduler.getListenerManager().addJobListener(new JobListener() {
            public String getName() {
                return key.toString();
            }

            public void jobToBeExecuted(JobExecutionContext context) {
            }

            public void jobExecutionVetoed(JobExecutionContext context) {
            }

            public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
                done.complete(e);
            }
        }, KeyMatcher.keyEquals(key));
        // A trigger with no repeat fires once, one second ahead.
        scheduler.scheduleJob(JobBuilder.newJob(jobClass).withIdentity(key).usingJobData(data).build(),
                TriggerBuilder.newTrigger().startAt(new Date(System.currentTimeMillis() + 1000)).build());
        try {
            // Waits up to 20 s and throws a TimeoutException if the job has not finished by then.
            return done.get(20, TimeUnit.SECONDS);
        } finally {
            // Removed by name in finally, so listeners do not pile up in the shared scheduler.
            scheduler.getListenerManager().removeJobListener(key.toString());
        }
    }

    private static JmsTemplate jms(long timeout) throws Exception {
        // Each call builds a new template on the server's connection factory, and the timeout
        // applies to receives only, in milliseconds.
        JmsTemplate jms = new JmsTemplate(ServerTestSupport.bean("jmsConnectionFactory", ConnectionFactory.class));
        jms.setReceiveTimeout(timeout);
        return jms;
    }

    private static Message receive(String queue, String requestId) throws Exception {
        // Waits up to 10 s for a message whose RequestId property equals the id; a null fails with
        // the queue and the id in the message.
        Message message = jms(10000).receiveSelected(queue, "RequestId = '" + requestId + "'");
        assertTrue("nothing on " + queue + " for " + requestId, message != null);
        return message;
    }

    private static Message receiveNow(String queue, String requestId) throws Exception {
        // Waits only 500 ms and returns null when nothing arrived, for the checks that expect no
        // message.
        return jms(500).receiveSelected(queue, "RequestId = '" + requestId + "'");
    }
}
