/*
 * Checks XmlUtility's round trips. A request message part and an acknowledgement are marshalled to
 * XML and read back with their fields intact, and marshalling the result again gives the same
 * text. clone gives a deep copy whose XML equals the source. A RequestInfo record is written as a
 * framed byte array and rebuilt through RequestInfoRec with its fields intact. requestMessagePart
 * builds the message shared by these checks.
 */
package esa.egos.edds.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import javax.xml.datatype.DatatypeFactory;

import org.junit.Test;

import esa.egos.edds.model.AcknowledgementPart;
import esa.egos.edds.model.BatchRequest;
import esa.egos.edds.model.ContextPart;
import esa.egos.edds.model.DataRequest;
import esa.egos.edds.model.DataSource;
import esa.egos.edds.model.Delivery;
import esa.egos.edds.model.PktTm;
import esa.egos.edds.model.RequestInfoProto.RequestInfo;
import esa.egos.edds.model.RequestInfoProto.ResponseFile;
import esa.egos.edds.model.RequestMessagePart;
import esa.egos.edds.model.ResponseFileEntry;
import esa.egos.edds.model.ResponseFileStatus;
import esa.egos.edds.model.ServerDelivery;
import esa.egos.edds.model.State;
import esa.egos.edds.model.TimeRange;
import esa.egos.edds.model.User;
import esa.egos.edds.types.RequestInfoRec;

public class XmlUtilityTest {

    /**
     * Package-visible and static so other tests can reuse it: mission MISSION1, user alice with
     * role ROLE1, packet telemetry from DARC with server delivery and a start time of 03:04:05
     * UTC.
     */
    static RequestMessagePart requestMessagePart() throws Exception {
        RequestMessagePart part = new RequestMessagePart();
        ContextPart context = new ContextPart();
        context.setMissionId("MISSION1");
        part.setContextPart(context);
        BatchRequest batch = new BatchRequest();
        User user = new User();
        user.setUserName("alice");
        user.setRole("ROLE1");
        batch.setUser(user);
        PktTm pktTm = new PktTm();
        pktTm.setDataSource(DataSource.DARC);
        TimeRange range = new TimeRange();
        range.setStartTime(DatatypeFactory.newInstance().newXMLGregorianCalendar("2026-01-02T03:04:05.000Z"));
        pktTm.setTimeRange(range);
        Delivery delivery = new Delivery();
        delivery.setServerDelivery(new ServerDelivery());
        pktTm.setDelivery(delivery);
        DataRequest dataRequest = new DataRequest();
        dataRequest.setPktTm(pktTm);
        batch.setDataRequest(dataRequest);
        part.setBatchRequest(batch);
        return part;
    }

    @Test
    public void requestMessagePartSurvivesMarshalling() throws Exception {
        XmlUtility xml = XmlUtility.getInstance();
        String text = xml.toXml(requestMessagePart());
        // The model namespace must appear in the output; the text itself is the failure message,
        // so a failure shows what was produced.
        assertTrue(text, text.contains("http://edds.egos.esa/model"));
        RequestMessagePart back = (RequestMessagePart) xml.fromXml(text).getValue();
        assertEquals("MISSION1", back.getContextPart().getMissionId());
        assertEquals("alice", back.getBatchRequest().getUser().getUserName());
        PktTm pktTm = back.getBatchRequest().getDataRequest().getPktTm();
        assertEquals(DataSource.DARC, pktTm.getDataSource());
        // The start time was 03:04:05Z, so the hour read back is 3.
        assertEquals(3, pktTm.getTimeRange().getStartTime().getHour());
        // Marshalling the object read back yields the same text, so nothing is lost or reordered
        // on the round trip.
        assertEquals(text, xml.toXml(back));
    }

    @Test
    public void acknowledgementSurvivesMarshallingAndClone() throws Exception {
        AcknowledgementPart ack = new AcknowledgementPart();
        ack.setRequestId("BatchRequest_x_alice");
        User user = new User();
        user.setUserName("alice");
        ack.setUser(user);
        ack.setState(State.DELIVERED);
        // Priority, percentage, a response file and a problem record give the round trip list,
        // enum and number fields to check.
        ack.setPriority(BigInteger.TEN);
        ack.setPercentage(100.0);
        ResponseFileEntry file = new ResponseFileEntry();
        file.setFileName("out.dat");
        file.setSize(BigInteger.valueOf(42));
        file.setStatus(ResponseFileStatus.DELIVERED_LOCAL);
        ack.getResponseFiles().add(file);
        ack.getProblemRecords().add("record 7");

        XmlUtility xml = XmlUtility.getInstance();
        AcknowledgementPart back = (AcknowledgementPart) xml.fromXml(xml.toXml(ack)).getValue();
        assertEquals(State.DELIVERED, back.getState());
        assertEquals(BigInteger.TEN, back.getPriority());
        assertEquals("out.dat", back.getResponseFiles().get(0).getFileName());
        assertEquals(ResponseFileStatus.DELIVERED_LOCAL, back.getResponseFiles().get(0).getStatus());
        assertEquals("record 7", back.getProblemRecords().get(0));

        AcknowledgementPart copy = (AcknowledgementPart) xml.clone(ack);
        // Neither the acknowledgement nor its nested file entry is shared with the copy, so the
        // clone is deep.
        assertNotSame(ack, copy);
        assertNotSame(ack.getResponseFiles().get(0), copy.getResponseFiles().get(0));
        // Different objects, yet the same XML, so the copy carries every field.
        assertEquals(xml.toXml(ack), xml.toXml(copy));
    }

    @Test
    public void requestInfoSurvivesFraming() {
        RequestInfo info = new RequestInfo();
        info.setRequestId("BatchRequest_x_alice");
        info.setState(RequestInfo.State.ACTIVE);
        // A microsecond creation time, too large for an int, checks that the long survives
        // framing.
        info.setCreationTime(1234567890123456L);
        info.setPercentage(12.5);
        info.getProblemRecordsList().add("bad record");
        ResponseFile file = new ResponseFile();
        file.setFilename("a.dat");
        file.setSize(10);
        file.setState(ResponseFile.FileState.ERROR);
        info.addAllResponseFiles(java.util.Collections.singletonList(file));

        RequestInfo back = new RequestInfoRec(info.toFramedByteArray()).getRequestInfo();
        assertEquals("BatchRequest_x_alice", back.getRequestId());
        assertEquals(RequestInfo.State.ACTIVE, back.getState());
        assertEquals(Long.valueOf(1234567890123456L), back.getCreationTime());
        assertEquals(Double.valueOf(12.5), back.getPercentage());
        // No error was set, so none comes back.
        assertEquals(null, back.getError());
        assertEquals("bad record", back.getProblemRecordsList().get(0));
        assertEquals("a.dat", back.getResponseFilesList().get(0).getFilename());
        // Enum values survive framing both on the record and on its nested response file.
        assertEquals(ResponseFile.FileState.ERROR, back.getResponseFilesList().get(0).getState());
    }
}
