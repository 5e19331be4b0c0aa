/*
 * Takes a batch request through RequestHelper's update, acknowledgement, retrieval and deletion
 * calls. The request is stored directly with DaoAccess.insertRequest under a fresh user name.
 * Updates travel over the server's routes and land later, so each change is polled with waitFor
 * before it is checked. After the DELIVERED update, the acknowledgement, the RequestInfo record
 * and the stored message part must agree on state, error text, user and the one remaining response
 * file.
 */
package esa.egos.edds.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Test;

import esa.egos.edds.RequestId;
import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.acknowledgement.UpdateAckRequest;
import esa.egos.edds.db.DaoAccess;
import esa.egos.edds.model.AcknowledgementPart;
import esa.egos.edds.model.BatchRequest;
import esa.egos.edds.model.ContextPart;
import esa.egos.edds.model.DataRequest;
import esa.egos.edds.model.DataSource;
import esa.egos.edds.model.Delivery;
import esa.egos.edds.model.PktTm;
import esa.egos.edds.model.RequestInfoProto.RequestInfo;
import esa.egos.edds.model.RequestMessagePart;
import esa.egos.edds.model.ResponseFileStatus;
import esa.egos.edds.model.ScheduleOnce;
import esa.egos.edds.model.ServerDelivery;
import esa.egos.edds.model.State;
import esa.egos.edds.model.User;

/** A request recorded through DaoAccess.insertRequest, updated, read back and deleted over the server's routes. */
public class RequestHelperTest {

    @Test
    public void updatesAndRetrievalsGoThroughTheServerRoutes() throws Exception {
        RequestHelper helper = ServerTestSupport.bean(RequestHelper.class);
        // A unique user keeps the ongoing request count below at exactly this one request.
        String user = "rh" + UUID.randomUUID().toString().replace("-", "");
        String id = insertBatchRequest(user);
        // The getters take the parsed RequestId, while the ack updates and the three-argument
        // state update take the plain id string.
        RequestId rid = RequestId.parse(id);

        helper.sendRequestUpdate(rid, State.ACTIVE);
        waitFor(() -> helper.getState(rid) == State.ACTIVE);
        assertEquals(Integer.valueOf(1), helper.getNumberOfOngoingRequests("MISSION1", user, "ROLE1"));

        UpdateAckRequest update = new UpdateAckRequest();
        update.setState(State.SERVER_COMPLETED);
        // The first update records two files, of 100 and 200 bytes, both server-completed.
        update.updateFileSize(new File("/out/a.tmp"), ResponseFileStatus.SERVER_COMPLETED, 100L);
        update.updateFileSize(new File("/out/b.dat"), ResponseFileStatus.SERVER_COMPLETED, 200L);
        helper.sendRequestAckUpdate(id, update);
        update = new UpdateAckRequest();
        // The second update renames a.tmp to a.dat and drops b.dat, leaving a single 100-byte
        // file.
        update.updateFileName("/out/a.tmp", new File("/out/a.dat"), null, null, null);
        update.deleteFile(new File("/out/b.dat"));
        helper.sendRequestAckUpdate(id, update);
        // The file count goes from zero to two to one, so seeing one file means both ack updates
        // have been applied.
        waitFor(() -> helper.getAcknowledgement(rid).getResponseFiles().size() == 1);
        // The third argument travels as the error text; it reappears in the acknowledgement and in
        // RequestInfo.
        helper.sendRequestUpdate(id, State.DELIVERED, "delivered by hand");
        waitFor(() -> helper.getState(rid) == State.DELIVERED);

        AcknowledgementPart ack = helper.getAcknowledgement(rid);
        assertEquals("delivered by hand", ack.getError());
        assertEquals(100.0, ack.getPercentage(), 0.0);
        assertNotNull(ack.getCompletionTime());
        assertEquals("a.dat", ack.getResponseFiles().get(0).getFileName());
        assertEquals(100L, ack.getResponseFiles().get(0).getSize().longValue());

        // The same stored request, read back in the RequestInfo record form with its own state
        // enum.
        RequestInfo info = helper.getRequestInfo(rid).getRequestInfo();
        assertEquals(RequestInfo.State.DELIVERED, info.getState());
        assertEquals(user, info.getUsername());
        assertEquals("delivered by hand", info.getError());
        assertEquals("a.dat", info.getResponseFilesList().get(0).getFilename());
        assertNotNull(info.getCompletionTime());
        assertEquals(user, helper.getRequestMessagePart(rid).getBatchRequest().getUser().getUserName());

        helper.sendRequestDeletionRequest(id);
        // a request id that is not (or no longer) stored: the server answers with an empty part
        waitFor(() -> helper.getRequestMessagePart(rid).getBatchRequest() == null);
        assertNull(helper.getRequestMessagePart(rid).getContextPart());
    }

    /**
     * Polls up to 100 times, 100 ms apart, so for about 10 s. The final assertTrue evaluates the
     * condition once more, so a condition still false at the end fails the test.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    /**
     * Builds the smallest batch request used here: mission MISSION1, domain DOM1, the given user
     * with role ROLE1, an immediate schedule, and packet telemetry from DARC with server delivery.
     */
    private static String insertBatchRequest(String userName) throws Exception {
        RequestMessagePart part = new RequestMessagePart();
        ContextPart context = new ContextPart();
        context.setMissionId("MISSION1");
        context.setDomainId("DOM1");
        part.setContextPart(context);
        BatchRequest batch = new BatchRequest();
        User user = new User();
        user.setUserName(userName);
        user.setRole("ROLE1");
        batch.setUser(user);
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
        // insertRequest returns a map keyed by the stored rows; the request id of the first key is
        // returned.
        return ServerTestSupport.bean("daoAccess", DaoAccess.class).insertRequest(part, 5).keySet().iterator().next()
                .getRequestId();
    }
}
