/*
 * Builds acknowledgements from a database request plus a batch, stream, account or meta request
 * part and checks the fields each one takes from them. The first two tests call
 * AcknowledgementHelper.createAcknowledgement without a server; the third uses the shared context,
 * since it reads the user's contacts from the directory. dbRequest and assertTimes give all three
 * tests the same state, priority, submission time and scheduled time to compare against.
 */
package esa.egos.edds.acknowledgement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;

import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.db.model.RequestWithBLOBs;
import esa.egos.edds.ldap.dao.EddsUserContactDao;
import esa.egos.edds.ldap.dto.EddsUserContactDto;
import esa.egos.edds.model.AckDelivery;
import esa.egos.edds.model.AccountRequestMessagePart;
import esa.egos.edds.model.AcknowledgementPart;
import esa.egos.edds.model.BatchRequest;
import esa.egos.edds.model.ContextPart;
import esa.egos.edds.model.DataRequest;
import esa.egos.edds.model.Delivery;
import esa.egos.edds.model.FileServerDelivery;
import esa.egos.edds.model.OnceSchedule;
import esa.egos.edds.model.PktTm;
import esa.egos.edds.model.RequestMessagePart;
import esa.egos.edds.model.ScheduleWithExpiry;
import esa.egos.edds.model.State;
import esa.egos.edds.model.StreamRequest;
import esa.egos.edds.model.StreamRequestMessagePart;
import esa.egos.edds.model.TargetLocation;
import esa.egos.edds.model.TimeRange;
import esa.egos.edds.model.User;
import esa.egos.edds.time.TimeUtility;

/** The acknowledgements built for a batch, a stream, an account and a meta request. */
public class AcknowledgementHelperTest {

    @Test
    public void batchAcknowledgementCarriesTimesDeliveryAndUserWithoutPasswords() throws Exception {
        RequestMessagePart request = new RequestMessagePart();
        request.setContextPart(new ContextPart());
        BatchRequest batch = new BatchRequest();
        batch.setUser(user("alice", "R1"));
        batch.setAckDelivery(new AckDelivery());
        ScheduleWithExpiry schedule = new ScheduleWithExpiry();
        schedule.setRequestExpiryDate(new OnceSchedule());
        // A relative expiry: with the request scheduled at 04:00 the expected expiry is 06:00, so
        // it counts from the scheduled time, not from the 03:04:05 submission.
        schedule.getRequestExpiryDate().setRelativeTime(TimeUtility.strToDur("PT2H"));
        batch.setSchedule(schedule);
        TargetLocation location = new TargetLocation();
        // Expected back as an empty string, so the acknowledgement must not repeat a file-server
        // password.
        location.setFileServerPassword("secret");
        Delivery delivery = new Delivery();
        delivery.setFileServerDelivery(new FileServerDelivery());
        delivery.getFileServerDelivery().getTargetLocations().add(location);
        TimeRange window = new TimeRange();
        // Also relative: 04:00 plus 10 min gives the 04:10 start, and adding the 30 min duration
        // gives the 04:40 end.
        window.setRelativeStartTime(TimeUtility.strToDur("PT10M"));
        window.setDuration(TimeUtility.strToDur("PT30M"));
        PktTm pktTm = new PktTm();
        pktTm.setDelivery(delivery);
        pktTm.setTimeRange(window);
        batch.setDataRequest(new DataRequest());
        batch.getDataRequest().setPktTm(pktTm);
        request.setBatchRequest(batch);

        AcknowledgementPart ack = AcknowledgementHelper.createAcknowledgement(dbRequest("QUEUED"), request);

        assertTimes(ack, State.QUEUED);
        // The context, user and ack delivery are the request's own objects, not copies.
        assertSame(request.getContextPart(), ack.getContextPart());
        assertSame(batch.getUser(), ack.getUser());
        assertSame(batch.getAckDelivery(), ack.getAckDelivery());
        assertEquals("", ack.getDelivery().getFileServerDelivery().getTargetLocations().get(0).getFileServerPassword());
        assertEquals("2026-01-02T06:00:00.000000Z", ack.getExpiryTime().toString());
        // Day-of-year form: the second day of the year prints as 002, with milliseconds only.
        assertEquals("2026-002T06:00:00.000", ack.getExpiryDOYTime());
        assertEquals("2026-01-02T04:10:00.000000Z", ack.getFilterTimeWindow().getStartTime().toString());
        assertEquals("2026-002T04:10:00.000", ack.getFilterTimeWindow().getStartDOYTime());
        assertEquals("2026-01-02T04:40:00.000000Z", ack.getFilterTimeWindow().getEndTime().toString());
        assertEquals("2026-002T04:40:00.000", ack.getFilterTimeWindow().getEndDOYTime());
    }

    @Test
    public void streamAcknowledgementCarriesTimesAndUserWithoutDelivery() throws Exception {
        StreamRequestMessagePart request = new StreamRequestMessagePart();
        request.setContextPart(new ContextPart());
        StreamRequest stream = new StreamRequest();
        stream.setUser(user("bob", "R2"));
        ScheduleWithExpiry schedule = new ScheduleWithExpiry();
        schedule.setRequestExpiryDate(new OnceSchedule());
        // An absolute day-of-year expiry is carried over unchanged, and in dateTime form it is
        // midnight of day 003.
        schedule.getRequestExpiryDate().setAbsoluteDOYTime("2026-003T00:00:00.000");
        stream.setSchedule(schedule);
        request.setStreamRequest(stream);

        AcknowledgementPart ack = AcknowledgementHelper.createAcknowledgement(dbRequest("ACTIVE"), request);

        assertTimes(ack, State.ACTIVE);
        assertSame(request.getContextPart(), ack.getContextPart());
        assertSame(stream.getUser(), ack.getUser());
        assertEquals("2026-01-03T00:00:00.000000Z", ack.getExpiryTime().toString());
        assertEquals("2026-003T00:00:00.000", ack.getExpiryDOYTime());
        // With no data request there is neither a delivery nor a filter window.
        assertNull(ack.getDelivery());
        assertNull(ack.getFilterTimeWindow());
    }

    @Test
    public void accountAndMetaAcknowledgementsGoToTheUsersDefaultAddresses() throws Exception {
        AcknowledgementHelper helper = ServerTestSupport.bean(AcknowledgementHelper.class);
        EddsUserContactDao contacts = ServerTestSupport.bean(EddsUserContactDao.class);
        String standard = "ack-" + UUID.randomUUID();
        String other = "ack-" + UUID.randomUUID();
        // Unique contact names keep these entries apart from anything already in the shared
        // directory.
        contacts.insertEddsUserContact("admin", contact(standard, true, "a1@localhost", "a2@localhost"));
        // Not a default contact, so its address must not appear in the acknowledgement.
        contacts.insertEddsUserContact("admin", contact(other, false, "b@localhost"));
        try {
            // The account part is empty and the meta call gets no part, so the user name and role
            // can only come from this row, and the context part stays null.
            RequestWithBLOBs db = dbRequest("SUBMITTED");
            db.setUsername("admin");
            db.setUserRole("R3");
            for (AcknowledgementPart ack : Arrays.asList(
                    helper.createAcknowledgement(db, new AccountRequestMessagePart()),
                    helper.createMetaAcknowledgement(db))) {
                assertTimes(ack, State.SUBMITTED);
                assertNull(ack.getContextPart());
                assertEquals("admin", ack.getUser().getUserName());
                assertEquals("R3", ack.getUser().getRole());
                // Both addresses of the default contact, in the order they were stored.
                assertEquals(Arrays.asList("a1@localhost", "a2@localhost"),
                        ack.getAckDelivery().getEmailDelivery().getEmailList().getEmailListElement());
                assertNotNull(ack.getDelivery().getServerDelivery());
            }
        } finally {
            // Removed in finally, so later tests using the directory do not see these entries even
            // after a failure.
            contacts.deleteEddsUserContact("admin", standard);
            contacts.deleteEddsUserContact("admin", other);
        }
    }

    /** Submitted 2026-01-02T03:04:05Z, scheduled 2026-01-02T04:00:00Z, priority 3 (microseconds in the db). */
    private static RequestWithBLOBs dbRequest(String state) {
        RequestWithBLOBs db = new RequestWithBLOBs();
        db.setRequestId("ACK-" + UUID.randomUUID());
        db.setCurrentState(state);
        db.setPriority(3);
        // Microseconds since the epoch: milliseconds × 1000, which the acknowledgement prints with
        // six fraction digits as .000000Z.
        db.setCreationTime(Instant.parse("2026-01-02T03:04:05Z").toEpochMilli() * 1000);
        db.setScheduledExecutionTime(Instant.parse("2026-01-02T04:00:00Z").toEpochMilli() * 1000);
        return db;
    }

    private static void assertTimes(AcknowledgementPart ack, State state) {
        assertEquals(state, ack.getState());
        assertEquals(3, ack.getPriority().intValue());
        assertEquals("2026-01-02T03:04:05.000000Z", ack.getSubmissionTime().toString());
        assertEquals("2026-002T03:04:05.000", ack.getSubmissionDOYTime());
        assertEquals("2026-01-02T04:00:00.000000Z", ack.getScheduledTime().toString());
        assertEquals("2026-002T04:00:00.000", ack.getScheduledDOYTime());
        // Only checked for presence, as its value is not fixed by the inputs.
        assertNotNull(ack.getReportCreationDate());
        assertNotNull(ack.getReportCreationDOYDate());
        // The row sets no start or completion time, so both stay null.
        assertNull(ack.getStartTime());
        assertNull(ack.getCompletionTime());
    }

    private static User user(String name, String role) {
        User user = new User();
        user.setUserName(name);
        user.setRole(role);
        return user;
    }

    private static EddsUserContactDto contact(String name, boolean isDefault, String... emails) {
        EddsUserContactDto contact = new EddsUserContactDto();
        contact.setContactName(name);
        contact.setDefaultEmail(isDefault);
        contact.setEmailAddresses(Arrays.asList(emails));
        return contact;
    }
}
