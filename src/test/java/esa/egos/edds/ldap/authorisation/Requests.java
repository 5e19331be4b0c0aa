/*
 * Builds the objects the authorisation helpers take. operator reads account details through the
 * server's LdapWebServerHelper bean; batch and stream wrap a DARC PKT_TM or PKT_TC data request,
 * the requesting user and a context naming the mission into the message parts the helpers check.
 */
package esa.egos.edds.ldap.authorisation;

import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.ldap.lookup.LdapWebServerHelper;
import esa.egos.edds.model.BatchRequest;
import esa.egos.edds.model.ContextPart;
import esa.egos.edds.model.DataRequest;
import esa.egos.edds.model.DataSource;
import esa.egos.edds.model.PktTc;
import esa.egos.edds.model.PktTcStream;
import esa.egos.edds.model.PktTm;
import esa.egos.edds.model.PktTmStream;
import esa.egos.edds.model.RequestMessagePart;
import esa.egos.edds.model.ScheduleOnce;
import esa.egos.edds.model.ScheduleRepeating;
import esa.egos.edds.model.StreamDataRequest;
import esa.egos.edds.model.StreamRequest;
import esa.egos.edds.model.StreamRequestMessagePart;
import esa.egos.edds.model.User;
import esa.egos.edds.model.UserAccountDetails;

/** Requests as the web server hands them to the authorisation helpers, on DARC data. */
final class Requests {

    /**
     * Only the static factories are used, so no instance is ever made.
     */
    private Requests() {
    }

    /** The operator's details as the web server reads them. */
    static UserAccountDetails operator(String name) throws Exception {
        // Reading through the web server's own bean means the tests see roles and missions as
        // stored in the directory, not hand-built ones.
        return ServerTestSupport.bean(LdapWebServerHelper.class).getUserAccountDetails(name);
    }

    /** A PKT_TM (or PKT_TC) batch request, immediate or repeating. */
    static RequestMessagePart batch(String mission, String user, String role, boolean tc, boolean repeating) {
        // Exactly one of pktTc or pktTm is set, each on DARC, so the tc flag alone decides the
        // data type checked.
        DataRequest data = new DataRequest();
        if (tc) {
            data.setPktTc(new PktTc());
            data.getPktTc().setDataSource(DataSource.DARC);
        } else {
            data.setPktTm(new PktTm());
            data.getPktTm().setDataSource(DataSource.DARC);
        }
        BatchRequest batch = new BatchRequest();
        batch.setUser(user(user, role));
        batch.setDataRequest(data);
        // repeating true gives an empty ScheduleRepeating; otherwise a ScheduleOnce set to
        // immediate, so a request is scheduled only when repeating is true.
        if (repeating) {
            batch.setSchedule(new ScheduleRepeating());
        } else {
            ScheduleOnce once = new ScheduleOnce();
            once.setImmediate(new ScheduleOnce.Immediate());
            batch.setSchedule(once);
        }
        // The mission goes in the context part, while the user and the optional role sit inside
        // the batch request.
        RequestMessagePart part = new RequestMessagePart();
        part.setContextPart(context(mission));
        part.setBatchRequest(batch);
        return part;
    }

    /** A PKT_TM (or PKT_TC) stream request. */
    static StreamRequestMessagePart stream(String mission, String user, boolean tc) {
        // tc picks the PktTcStream or PktTmStream subtype of StreamDataRequest; stream requests
        // are always built with a null role.
        StreamDataRequest data = tc ? new PktTcStream() : new PktTmStream();
        data.setDataSource(DataSource.DARC);
        StreamRequest stream = new StreamRequest();
        stream.setUser(user(user, null));
        stream.setStreamDataRequest(data);
        StreamRequestMessagePart part = new StreamRequestMessagePart();
        part.setContextPart(context(mission));
        part.setStreamRequest(stream);
        return part;
    }

    /**
     * A null role leaves the request without a named role, which the tests use to let any of the
     * user's roles count.
     */
    private static User user(String name, String role) {
        User user = new User();
        user.setUserName(name);
        user.setRole(role);
        return user;
    }

    private static ContextPart context(String mission) {
        ContextPart context = new ContextPart();
        context.setMissionId(mission);
        return context;
    }
}
