/*
 * Exercises the persistence layer against the database that the server's Spring context provides.
 * It covers request rows through RequestMapper and DaoAccess, acknowledgements and their
 * response-file rows through AcknowledgementMapper, and the removal of old rows from three log
 * tables. The beans are looked up once in context() and kept in static fields shared by every
 * test. Each test derives its keys from System.nanoTime(), so rows left by earlier runs in the
 * same database neither collide with it nor satisfy its assertions.
 */
package esa.egos.edds.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.db.mappers.AcknowledgementMapper;
import esa.egos.edds.db.mappers.RequestMapper;
import esa.egos.edds.db.model.Request;
import esa.egos.edds.db.model.RequestWithBLOBs;
import esa.egos.edds.model.AcknowledgementPart;
import esa.egos.edds.model.ResponseFileEntry;
import esa.egos.edds.model.ResponseFileStatus;
import esa.egos.edds.model.State;
import esa.egos.edds.model.User;

/**
 * The statements behind the mappers and the schema, on the real PostgreSQL of the server's context.
 */
public class DbLayerTest {

    private static DaoAccess dao;
    private static RequestMapper requests;
    private static AcknowledgementMapper acks;
    private static JdbcTemplate db;

    /**
     * Runs once before any test, and the static fields stay null until it has. The JdbcTemplate
     * wraps the "dataSource" bean so that the log tables can be read with plain SQL, outside the
     * mappers.
     */
    @BeforeClass
    public static void context() throws Exception {
        dao = ServerTestSupport.bean(DaoAccess.class);
        requests = ServerTestSupport.bean(RequestMapper.class);
        acks = ServerTestSupport.bean(AcknowledgementMapper.class);
        db = new JdbcTemplate(ServerTestSupport.bean("dataSource", javax.sql.DataSource.class));
    }

    @Test
    public void aRequestIsReadBackWithAndWithoutItsLargeColumns() throws Exception {
        // The nanoTime suffix makes the user name unique, and request() builds the request id from
        // it, for example "BatchRequest_blob" plus the nanos.
        RequestWithBLOBs request = request("blob" + System.nanoTime());
        // The insert is expected to write the generated id back into this same object; the lookups
        // and the update below rely on it.
        requests.insert(request);
        assertNotNull("generated tracking number", request.getId());

        // Both lookups go by the string request id, not by getId().
        RequestWithBLOBs withBlobs = dao.getRequestWithBlob(request.getRequestId());
        assertEquals(request.getId(), withBlobs.getId());
        assertEquals("<raw/>", withBlobs.getRawRequest());
        // The value is beyond the int range, so it must round-trip through the column as a full
        // long.
        assertEquals(Long.valueOf(1700000000000123L), withBlobs.getScheduledExecutionTime());
        Request withoutBlobs = dao.getRequestWithoutBlob(request.getRequestId());
        // The query without large columns must map to the plain Request type and not the subclass
        // that carries them.
        assertFalse(withoutBlobs instanceof RequestWithBLOBs);
        assertEquals(request.getUsername(), withoutBlobs.getUsername());

        withBlobs.setError("failed");
        withBlobs.setCompletionTime(1700000000999999L);
        // updateByPrimaryKeyWithBLOBs is keyed by getId(), which the read-back object carries, so
        // only error and completion time change here.
        requests.updateByPrimaryKeyWithBLOBs(withBlobs);
        RequestWithBLOBs updated = dao.getRequestWithBlob(request.getRequestId());
        assertEquals("failed", updated.getError());
        assertEquals(Long.valueOf(1700000000999999L), updated.getCompletionTime());
    }

    @Test
    public void anAcknowledgementAndItsResponseFilesAreStoredUpdatedAndReadBack() throws Exception {
        RequestWithBLOBs request = request("ack" + System.nanoTime());
        requests.insert(request);
        AcknowledgementPart ack = new AcknowledgementPart();
        ack.setRequestId(request.getRequestId());
        User user = new User();
        user.setUserName(request.getUsername());
        ack.setUser(user);
        ack.setState(State.ACTIVE);
        ack.setPriority(BigInteger.ONE);
        // Two files are stored first, both ACTIVE.
        ack.getResponseFiles().addAll(Arrays.asList(file("a.dat", 10, ResponseFileStatus.ACTIVE),
                file("b.dat", 20, ResponseFileStatus.ACTIVE)));
        acks.insertOrUpdate(ack);
        // Response files are keyed by the request's generated id, not by its string request id.
        acks.insertOrUpdateResponseFiles(request.getId(), ack.getResponseFiles());

        ack.setState(State.SERVER_COMPLETED);
        // In the second round a.dat grows from 10 to 11 and is marked completed. b.dat leaves the
        // list and is then deleted by name through removeResponseFiles.
        ack.getResponseFiles().set(0, file("a.dat", 11, ResponseFileStatus.SERVER_COMPLETED));
        ack.getResponseFiles().remove(1);
        acks.insertOrUpdate(ack);
        acks.insertOrUpdateResponseFiles(request.getId(), ack.getResponseFiles());
        acks.removeResponseFiles(request.getId(), Collections.singletonList("b.dat"));

        // The result is read back two ways, through DaoAccess by request id and through the mapper
        // by generated id; both must show only a.dat at size 11.
        AcknowledgementPart read = dao.getAck(request.getRequestId());
        assertEquals(State.SERVER_COMPLETED, read.getState());
        assertEquals(1, read.getResponseFiles().size());
        assertEquals(BigInteger.valueOf(11), read.getResponseFiles().get(0).getSize());
        List<ResponseFileEntry> rows = acks.selectResponseFiles(request.getId());
        assertEquals(1, rows.size());
        assertEquals("a.dat", rows.get(0).getFileName());
        assertEquals(ResponseFileStatus.SERVER_COMPLETED, rows.get(0).getStatus());
        assertEquals(BigInteger.valueOf(11), rows.get(0).getSize());
        // The error column was never set, so it must come back null.
        assertNull(rows.get(0).getError());
    }

    @Test
    public void theLogDeletionLoopRemovesOnlyRowsOlderThanTheDate() throws Exception {
        String logger = "old.logs." + System.nanoTime();
        long cut = 978393600000L; // 2001-01-02T00:00:00Z
        // There are seven timestamps one second apart: five before cut, one exactly at cut and one
        // after. Only the rows at cut and at cut + 1000 are expected to survive, so rows strictly
        // older than the date are removed.
        for (long time : new long[] { cut - 5000, cut - 4000, cut - 3000, cut - 2000, cut - 1000, cut, cut + 1000 }) {
            Log4jLogEvent event = Log4jLogEvent.newBuilder().setLoggerName(logger).setLevel(Level.INFO)
                    .setMessage(new SimpleMessage("at " + time)).setTimeMillis(time).build();
            // The same event goes into all three log tables, so the removal is checked on each of
            // them.
            dao.logEddsServerLogMessageInDb(event);
            dao.logEddsWebServerLogMessageInDb(event);
            dao.logDeliveryManagerLogMessageInDb(event);
        }

        dao.checkAndRemoveOldLogs(new java.util.Date(cut), 2);

        for (String table : new String[] { "edds_server_logs", "edds_web_server_logs", "delivery_manager_logs" }) {
            // The table name comes from the fixed array and the logger is a bind parameter.
            // Ordering by log_date makes the comparison follow time order.
            List<String> left = db.queryForList("select message from " + table + " where location = ? order by log_date",
                    String.class, logger);
            // The table name is the assertion message, so a failure shows which table kept the
            // wrong rows.
            assertEquals(table, Arrays.asList("at " + cut, "at " + (cut + 1000)), left);
        }
    }

    /**
     * Builds an unsaved request in which only the user name and the request id vary. The raw
     * request "<raw/>" fills the large column that is checked on read-back.
     */
    private static RequestWithBLOBs request(String user) {
        RequestWithBLOBs request = new RequestWithBLOBs();
        request.setRequestId("BatchRequest_" + user);
        request.setRequestType("BatchRequest");
        request.setRequestSubType("PktTm");
        request.setMission("MISSDB");
        request.setUsername(user);
        request.setPriority(1);
        request.setCurrentState(State.SUBMITTED.name());
        request.setCreationTime(1700000000000000L);
        request.setScheduledExecutionTime(1700000000000123L);
        request.setRawRequest("<raw/>");
        return request;
    }

    private static ResponseFileEntry file(String name, long size, ResponseFileStatus status) {
        ResponseFileEntry file = new ResponseFileEntry();
        file.setFileName(name);
        file.setSize(BigInteger.valueOf(size));
        file.setStatus(status);
        return file;
    }
}
