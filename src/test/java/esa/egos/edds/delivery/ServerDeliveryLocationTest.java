/*
 * Checks ServerDeliveryLocation.getDeliveryLocation, which turns a request's privacy tag into a
 * directory built from the settings. Public requests get a fixed directory, mission requests add
 * mission and domain, role requests add mission and role, and private requests add the user name;
 * a null tag gives null. The second test removes one setting from PropertiesManager's private
 * static Properties through reflection and puts it back in finally, so it shares that state with
 * every other user of the settings.
 */
package esa.egos.edds.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.Test;

import esa.egos.edds.common.LocalDeliveryException;
import esa.egos.edds.common.PropertyKeyConstants;
import esa.egos.edds.configuration.PropertiesManager;
import esa.egos.edds.model.BatchRequest;
import esa.egos.edds.model.ContextPart;
import esa.egos.edds.model.PrivacyTag;
import esa.egos.edds.model.RequestMessagePart;
import esa.egos.edds.model.User;

/** The directory for each privacy tag comes from the settings (edds.properties). */
public class ServerDeliveryLocationTest {

    /**
     * MISSION1, DOM1, alice and ROLE1 are the parts that the expected paths below append.
     */
    private static RequestMessagePart request(PrivacyTag tag) {
        RequestMessagePart request = new RequestMessagePart();
        ContextPart context = new ContextPart();
        context.setMissionId("MISSION1");
        context.setDomainId("DOM1");
        context.setPrivacyTag(tag);
        request.setContextPart(context);
        BatchRequest batch = new BatchRequest();
        User user = new User();
        user.setUserName("alice");
        user.setRole("ROLE1");
        batch.setUser(user);
        request.setBatchRequest(batch);
        return request;
    }

    @Test
    public void eachPrivacyTagGivesItsDirectoryFromTheSettings() throws Exception {
        assertEquals("/tmp/edds/delivery/public", ServerDeliveryLocation.getDeliveryLocation(request(PrivacyTag.PUBLIC)));
        assertEquals("/tmp/edds/delivery/missions/MISSION1/DOM1",
                ServerDeliveryLocation.getDeliveryLocation(request(PrivacyTag.MISSION)));
        assertEquals("/tmp/edds/delivery/roles/MISSION1/ROLE1",
                ServerDeliveryLocation.getDeliveryLocation(request(PrivacyTag.ROLE)));
        assertEquals("/tmp/edds/delivery/users/alice",
                ServerDeliveryLocation.getDeliveryLocation(request(PrivacyTag.PRIVATE)));
        // A request with no privacy tag yields null rather than an exception.
        assertNull(ServerDeliveryLocation.getDeliveryLocation(request(null)));
    }

    @Test
    public void aMissingSettingGivesLocalDeliveryException() throws Exception {
        PropertyKeyConstants key = PropertyKeyConstants.DELIVERY_MANAGER_FILE_SERVER_MISSIONS_DIR;
        // The result is discarded; the call makes PropertiesManager load its settings before the
        // private static field is read.
        PropertiesManager.getProperty(key);
        Field field = PropertiesManager.class.getDeclaredField("properties");
        field.setAccessible(true);
        // get(null) works because the field is static.
        Properties settings = (Properties) field.get(null);
        // The old value is kept so that it can be restored after the check.
        Object value = settings.remove(key.key());
        try {
            ServerDeliveryLocation.getDeliveryLocation(request(PrivacyTag.MISSION));
            fail("no exception without " + key.key());
        } catch (LocalDeliveryException e) {
            // The exception message must name the missing key.
            assertTrue(e.getMessage(), e.getMessage().contains(key.key()));
        } finally {
            // Restored in finally, so later tests in the same JVM still find the setting.
            settings.put(key.key(), value);
        }
    }
}
