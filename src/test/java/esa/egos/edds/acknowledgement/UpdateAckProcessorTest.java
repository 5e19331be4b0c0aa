/*
 * Exercises UpdateAckProcessor.updateAcknowledgement on in-memory acknowledgements, with no server
 * involved. Each test builds an AcknowledgementPart with a given state and response file entries.
 * It then applies one or more UpdateAckRequest objects and checks two things: the map of file
 * changes that the call returns, and the acknowledgement as it stands after the call. The helpers
 * ack, entry and find create acknowledgements and entries and look entries up by their stored file
 * name.
 */
package esa.egos.edds.acknowledgement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import esa.egos.edds.model.AcknowledgementPart;
import esa.egos.edds.model.Delivery;
import esa.egos.edds.model.FileServerDelivery;
import esa.egos.edds.model.ResponseFileEntry;
import esa.egos.edds.model.ResponseFileStatus;
import esa.egos.edds.model.State;

public class UpdateAckProcessorTest {

    /**
     * JUnit 4 creates a new test class instance for each test method, so this processor is never
     * shared between tests.
     */
    private final UpdateAckProcessor processor = new UpdateAckProcessor();

    @Test
    public void serverCompletedForcesTheFullPercentage() {
        AcknowledgementPart ack = ack(State.ACTIVE);
        UpdateAckRequest update = new UpdateAckRequest();
        // This update sets only a percentage and no state, so the stored state stays ACTIVE and
        // the value is taken as given.
        update.setPercentage(40.0);
        processor.updateAcknowledgement(ack, update);
        assertEquals(40.0, ack.getPercentage(), 0.0);

        update = new UpdateAckRequest();
        update.setState(State.SERVER_COMPLETED);
        // Even though 70 is sent, the SERVER_COMPLETED state in the same update makes the stored
        // percentage 100.
        update.setPercentage(70.0);
        processor.updateAcknowledgement(ack, update);
        assertEquals(100.0, ack.getPercentage(), 0.0);

        // a later percentage is ignored while the stored state is SERVER_COMPLETED
        update = new UpdateAckRequest();
        update.setPercentage(10.0);
        processor.updateAcknowledgement(ack, update);
        assertEquals(100.0, ack.getPercentage(), 0.0);
    }

    @Test
    public void fileChangesAreReportedByTheirOldName() {
        AcknowledgementPart ack = ack(State.ACTIVE);
        ack.getResponseFiles().add(entry("kept.dat", ResponseFileStatus.ACTIVE));
        ack.getResponseFiles().add(entry("old.tmp", ResponseFileStatus.ACTIVE));
        ack.getResponseFiles().add(entry("gone.dat", ResponseFileStatus.ACTIVE));
        ack.getResponseFiles().add(entry("sized.dat", ResponseFileStatus.ACTIVE));

        UpdateAckRequest update = new UpdateAckRequest();
        // The update names files by full path, while the acknowledgement stores bare names, so
        // entries are matched by the last path element.
        update.updateStatus(new File("/out/kept.dat"), ResponseFileStatus.SERVER_COMPLETED);
        // A rename keeps the entry but stores the new name; the returned map is keyed by the old
        // name "old.tmp", with "new.dat" as the value.
        update.updateFileName("/out/old.tmp", new File("/out/new.dat"), null, null, null);
        update.deleteFile(new File("/out/gone.dat"));
        update.updateFileSize(new File("/out/sized.dat"), ResponseFileStatus.ACTIVE, 42L);
        // "added.dat" has no entry in the acknowledgement, so a new ACTIVE entry carrying the
        // checksum is expected to be created.
        update.addChecksum(new File("/out/added.dat"), 7L);
        Map<String, String> changes = processor.updateAcknowledgement(ack, update);

        // The four keys are kept.dat, old.tmp, gone.dat and added.dat; sized.dat is missing
        // because its status did not change.
        assertEquals(4, changes.size());
        assertTrue(changes.containsKey("kept.dat") && changes.get("kept.dat") == null);
        assertEquals("new.dat", changes.get("old.tmp"));
        assertTrue(changes.containsKey("gone.dat") && changes.get("gone.dat") == null);
        assertTrue(changes.containsKey("added.dat") && changes.get("added.dat") == null);
        // size alone, with an unchanged status, is no reported change
        assertFalse(changes.containsKey("sized.dat"));

        assertEquals(ResponseFileStatus.SERVER_COMPLETED, find(ack, "kept.dat").getStatus());
        assertEquals(ResponseFileStatus.ACTIVE, find(ack, "new.dat").getStatus());
        assertNull(find(ack, "old.tmp"));
        assertNull(find(ack, "gone.dat"));
        // The entry helper started every size at BigInteger.TEN, so 42 shows that the size was
        // overwritten.
        assertEquals(42L, find(ack, "sized.dat").getSize().longValue());
        assertEquals(Long.valueOf(7L), find(ack, "added.dat").getChecksum());
        assertEquals(ResponseFileStatus.ACTIVE, find(ack, "added.dat").getStatus());
    }

    @Test
    public void finishedDeliveryIsJudgedByTheFileStatuses() {
        // Any ERROR file gives ERROR_DELIVERY; a file still ACTIVE keeps SERVER_COMPLETED; all
        // DELIVERED gives DELIVERED; a problem record gives partial results; no files gives
        // COMPLETED_NO_RESULTS.
        assertEquals(State.ERROR_DELIVERY, finish(null, ResponseFileStatus.DELIVERED, ResponseFileStatus.ERROR));
        assertEquals(State.SERVER_COMPLETED, finish(null, ResponseFileStatus.DELIVERED, ResponseFileStatus.ACTIVE));
        assertEquals(State.DELIVERED, finish(null, ResponseFileStatus.DELIVERED, ResponseFileStatus.DELIVERED));
        assertEquals(State.DELIVERED_PARTIAL_RESULTS, finish("gap", ResponseFileStatus.DELIVERED));
        assertEquals(State.COMPLETED_NO_RESULTS, finish(null));

        AcknowledgementPart ack = ack(State.SERVER_COMPLETED);
        Delivery delivery = new Delivery();
        delivery.setFileServerDelivery(new FileServerDelivery());
        ack.setDelivery(delivery);
        // With a file server delivery and a file still only DELIVERED_LOCAL, the finished check is
        // expected to end in ERROR_LOCALLY_DELIVERED.
        ack.getResponseFiles().add(entry("a.dat", ResponseFileStatus.DELIVERED_LOCAL));
        UpdateAckRequest update = new UpdateAckRequest();
        // This update carries no state, so the check works from the stored SERVER_COMPLETED state.
        update.setCheckFinishedDelivery();
        processor.updateAcknowledgement(ack, update);
        assertEquals(State.ERROR_LOCALLY_DELIVERED, ack.getState());
    }

    /**
     * Builds an ACTIVE acknowledgement with one file per status, named f0.dat, f1.dat and so on.
     * It then sends SERVER_COMPLETED with the finished-delivery check, plus an optional problem
     * record, and returns the state that results.
     */
    private State finish(String problemRecord, ResponseFileStatus... statuses) {
        AcknowledgementPart ack = ack(State.ACTIVE);
        for (int i = 0; i < statuses.length; i++) {
            ack.getResponseFiles().add(entry("f" + i + ".dat", statuses[i]));
        }
        UpdateAckRequest update = new UpdateAckRequest();
        update.setState(State.SERVER_COMPLETED);
        if (problemRecord != null) {
            update.addProblemRecords(Arrays.asList(problemRecord));
        }
        update.setCheckFinishedDelivery();
        processor.updateAcknowledgement(ack, update);
        return ack.getState();
    }

    private static AcknowledgementPart ack(State state) {
        AcknowledgementPart ack = new AcknowledgementPart();
        ack.setRequestId("BatchRequest_test");
        ack.setState(state);
        return ack;
    }

    private static ResponseFileEntry entry(String name, ResponseFileStatus status) {
        ResponseFileEntry entry = new ResponseFileEntry();
        entry.setFileName(name);
        entry.setStatus(status);
        // Each entry starts at size 10, which gives the size update a known value to change from.
        entry.setSize(BigInteger.TEN);
        return entry;
    }

    /**
     * Linear search by exact stored name; it returns null when no entry has that name, which the
     * removal assertions rely on.
     */
    private static ResponseFileEntry find(AcknowledgementPart ack, String name) {
        for (ResponseFileEntry entry : ack.getResponseFiles()) {
            if (entry.getFileName().equals(name)) {
                return entry;
            }
        }
        return null;
    }
}
