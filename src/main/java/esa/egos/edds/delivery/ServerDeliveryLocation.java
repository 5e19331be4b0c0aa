/*
 * Resolves the file-server directory that a request's output is delivered to, chosen by the
 * request's privacy tag. getDeliveryLocation switches on the tag and delegates to one private
 * builder per case. Each builder starts from a base directory read from PropertiesManager and
 * appends segments taken from the request, joined with the platform's separator character. Each
 * builder wraps any exception, such as a missing property or a null user, in a
 * LocalDeliveryException that names the property to check.
 */
package esa.egos.edds.delivery;

import esa.egos.edds.common.LocalDeliveryException;
import esa.egos.edds.common.PropertyKeyConstants;
import esa.egos.edds.configuration.PropertiesManager;
import esa.egos.edds.model.PrivacyTag;
import esa.egos.edds.model.RequestMessagePart;

import java.io.File;

import org.apache.log4j.Logger;

public class ServerDeliveryLocation {

    private static Logger logger = Logger
            .getLogger(ServerDeliveryLocation.class.getName());

    /**
     * The private constructor means every use goes through the static getDeliveryLocation.
     */
    private ServerDeliveryLocation() {
    }

    /**
     * Returns null when the request carries no privacy tag, and callers must handle that case. The
     * context part is read here, outside any builder's try block, so a failure reading it is not
     * wrapped.
     */
    public static String getDeliveryLocation(RequestMessagePart request)
            throws LocalDeliveryException {
        String deliveryLocation = null;
        PrivacyTag requestPrivacy = request.getContextPart().getPrivacyTag();
        if (requestPrivacy != null) {
            logger.debug("PrivacyTag = " + requestPrivacy);
            switch (requestPrivacy) {
            case PUBLIC:
                deliveryLocation = getPublicLocation();
                break;
            case ROLE:
                deliveryLocation = getRoleLocation(request);
                break;
            case MISSION:
                deliveryLocation = getMissionsLocation(request);
                break;
            case PRIVATE:
                deliveryLocation = getPrivateLocation(request);
                break;
            // Any tag value without its own case falls back to the per-user PRIVATE directory.
            default:
                deliveryLocation = getPrivateLocation(request);
                break;
            }
        }
        logger.debug("Delivery Location = " + deliveryLocation);
        return deliveryLocation;
    }

    /**
     * Nothing from the request is appended, so every PUBLIC request resolves to the same
     * directory. The property is read twice, once for the debug log and once for the return value.
     */
    private static String getPublicLocation() throws LocalDeliveryException {
        try {
            logger.debug("resolving location for PUBLIC requests");
            logger.debug("location for PUBLIC requests: "
                    + PropertiesManager
                            .getProperty(PropertyKeyConstants.DELIVERY_MANAGER_FILE_SERVER_PUBLIC_DIR));
            return PropertiesManager
                    .getProperty(PropertyKeyConstants.DELIVERY_MANAGER_FILE_SERVER_PUBLIC_DIR);
        } catch (Exception ex) {
            throw new LocalDeliveryException(
                    "Error resolving location for PUBLIC request: check property "
                            + PropertyKeyConstants.DELIVERY_MANAGER_FILE_SERVER_PUBLIC_DIR
                                    .key(), ex);
        }
    }

    /**
     * Builds missionsDir/missionId/domainId. For example, base /data/missions, mission M1 and
     * domain D2 give /data/missions/M1/D2 where the separator is '/'. A null property or id is
     * appended as the text "null" by StringBuilder and does not raise an error.
     */
    private static String getMissionsLocation(RequestMessagePart request)
            throws LocalDeliveryException {
        try {
            logger.debug("resolving location for MISSION requests");
            StringBuilder location = new StringBuilder(64);
            location.append(PropertiesManager
                    .getProperty(PropertyKeyConstants.DELIVERY_MANAGER_FILE_SERVER_MISSIONS_DIR));
            location.append(File.separatorChar);
            location.append(request.getContextPart().getMissionId());
            location.append(File.separatorChar);
            location.append(request.getContextPart().getDomainId());
            logger.debug("location for MISSION requests: "
                    + location.toString());
            return location.toString();
        } catch (Exception ex) {
            throw new LocalDeliveryException(
                    "Error resolving location for MISSION request: check property "
                            + PropertyKeyConstants.DELIVERY_MANAGER_FILE_SERVER_MISSIONS_DIR
                                    .key(), ex);
        }
    }

    /**
     * Builds rolesDir/missionId/role, taking the role from the batch request's user. A request
     * without a batch request or a user fails here and is reported as a ROLE property error.
     */
    private static String getRoleLocation(RequestMessagePart request)
            throws LocalDeliveryException {
        try {
            logger.debug("resolving location for ROLE requests");
            StringBuilder location = new StringBuilder(64);
            location.append(PropertiesManager
                    .getProperty(PropertyKeyConstants.DELIVERY_MANAGER_FILE_SERVER_ROLES_DIR));
            location.append(File.separatorChar);
            location.append(request.getContextPart().getMissionId());
            location.append(File.separatorChar);
            location.append(request.getBatchRequest().getUser().getRole());
            logger.debug("location for ROLE requests: " + location.toString());
            return location.toString();
        } catch (Exception ex) {
            throw new LocalDeliveryException(
                    "Error resolving location for ROLE request: check property "
                            + PropertyKeyConstants.DELIVERY_MANAGER_FILE_SERVER_ROLES_DIR
                                    .key(), ex);
        }
    }

    /**
     * Builds usersDir/userName: one directory per user, not split by mission. It also serves tags
     * that have no case of their own.
     */
    private static String getPrivateLocation(RequestMessagePart request)
            throws LocalDeliveryException {
        try {
            logger.debug("resolving location for PRIVATE requests");
            StringBuilder location = new StringBuilder(64);
            location.append(PropertiesManager
                    .getProperty(PropertyKeyConstants.DELIVERY_MANAGER_FILE_SERVER_USERS_DIR));
            location.append(File.separatorChar);
            location.append(request.getBatchRequest().getUser().getUserName());
            logger.debug("location for PRIVATE requests: "
                    + location.toString());
            return location.toString();
        } catch (Exception ex) {
            throw new LocalDeliveryException(
                    "Error resolving location for PRIVATE request: check property "
                            + PropertyKeyConstants.DELIVERY_MANAGER_FILE_SERVER_USERS_DIR
                                    .key(), ex);
        }
    }
}
