/*
 * Checks StreamRequestAuthorisationHelper from the server's bean context. d.paul's observer access
 * allows a PKT_TM stream but not a PKT_TC one, d.gina's batch-only access gives no stream, a
 * request in another user's name is refused with a fixed last message, and a null message part is
 * refused.
 */
package esa.egos.edds.ldap.authorisation;

import static esa.egos.edds.ldap.authorisation.Requests.operator;
import static esa.egos.edds.ldap.authorisation.Requests.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import esa.egos.edds.ServerTestSupport;
import esa.egos.edds.ldap.Directory;

/** StreamRequestAuthorisationHelper through the server's context, on a directory the user management requests filled. */
public class StreamRequestAuthorisationHelperTest {

    @Test
    public void streamRequestsFollowTheDataAccessOfTheUsersRoles() throws Exception {
        Directory d = Directory.get();
        StreamRequestAuthorisationHelper helper = ServerTestSupport.bean(StreamRequestAuthorisationHelper.class);

        // the observer's tmStreamSet allows PKT_TM streams; the planner's tmSet only PKT_TM batch requests
        assertTrue(helper.isAuthorisedForPerformingStreamRequest(operator(d.paul), stream(d.mission, d.paul, false)).isAuthorised());
        assertFalse(helper.isAuthorisedForPerformingStreamRequest(operator(d.paul), stream(d.mission, d.paul, true)).isAuthorised());
        assertFalse(helper.isAuthorisedForPerformingStreamRequest(operator(d.gina), stream(d.mission, d.gina, false)).isAuthorised());
        // The response's message is a list; the permission message is expected to be its last
        // entry, so earlier entries may hold other reasons.
        AuthorisationResponse otherName = helper.isAuthorisedForPerformingStreamRequest(operator(d.paul), stream(d.mission, d.gina, false));
        assertFalse(otherName.isAuthorised());
        assertEquals("User does not have the required permissions to perform the request",
                otherName.getMessage().get(otherName.getMessage().size() - 1));
        // A null message part yields a refused response that the test can read, not an exception.
        assertFalse(helper.isAuthorisedForPerformingStreamRequest(operator(d.paul), null).isAuthorised());
    }
}
