/*
 * Checks that RequestId.parse reads back exactly what toString writes, both for a user name
 * holding % and _ and for a mission account id with a null last part.
 */
package esa.egos.edds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class RequestIdTest {

    @Test
    public void parseReadsBackWhatToStringWrites() throws Exception {
        RequestId id = new RequestId(RequestType.BatchRequest, "user_with%odd_name");
        RequestId back = RequestId.parse(id.toString());
        assertEquals(id.toString(), back.toString());
        assertEquals(id.getUnixTime(), back.getUnixTime());
        // A second id for the same type and user must print differently.
        assertNotEquals(id.toString(), new RequestId(RequestType.BatchRequest, "user_with%odd_name").toString());

        RequestId mission = new RequestId(RequestType.AccountRequest, "Mission", "M1", null);
        assertEquals(mission.toString(), RequestId.parse(mission.toString()).toString());
    }
}
