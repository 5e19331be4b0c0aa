package esa.egos.edds.db;

import esa.egos.edds.RequestId;
import esa.egos.edds.common.Utility;
import esa.egos.edds.db.model.RequestWithBLOBs;
import esa.egos.edds.logging.EddsLogger;
import esa.egos.edds.model.RequestMessagePart;
import esa.egos.edds.model.StreamRequestMessagePart;
import esa.egos.edds.xml.XmlUtility;

import org.apache.camel.Header;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Every public method here swallows exceptions, logs them and returns a default instead of
 * propagating.
 */
public class RequestRetriever {

	/** Logger */
	private static final EddsLogger logger = new EddsLogger(RequestRetriever.class);

	/**
	 * DAO used to call the DB methods.
	 */
	@Autowired
	private DaoAccess daoAccess;

	/**
	 * This method retrieves the request part of the eventual original request
	 *
	 * @param requestId of the current request
	 * @return a {@link RequestMessagePart}; an empty one if it cannot be retrieved
	 */
	public RequestMessagePart getRequestMessagePart(RequestId requestId) {
		// Starts as an empty part so a failed lookup or parse still returns a non-null value.
		RequestMessagePart requestMessagePart = new RequestMessagePart();
		try {
			// A null requestId throws here and is caught below, giving the empty part.
			RequestWithBLOBs requestWithBLOBs = daoAccess.getRequestWithBlob(
					requestId.toString());
			// The cast fails with ClassCastException when the stored XML holds another message
			// type; that is caught and the empty part is returned.
			requestMessagePart = (RequestMessagePart) XmlUtility
					.getInstance().fromXml(requestWithBLOBs.getRawRequest())
					.getValue();
		} catch (Exception e) {
			// Errors are only logged, so callers cannot tell an empty stored request from a failed
			// read.
			logger.error(Utility.extractErrorMessage(e), e);
		}
		return requestMessagePart;
	}

	/**
	 * This method retrieves the stream request part of the original request.
	 * @param requestId, the request id
	 * @return a {@link StreamRequestMessagePart}; an empty one if it cannot be retrieved
	 */
	public StreamRequestMessagePart getStreamRequestMessagePart(
			RequestId requestId) {
		// Same fallback as getRequestMessagePart: empty instance on any failure.
		StreamRequestMessagePart streamRequestMessagePart = new StreamRequestMessagePart();
		try {
			RequestWithBLOBs requestWithBLOBs = daoAccess.getRequestWithBlob(
					requestId.toString());
			// The raw request must unmarshal to a StreamRequestMessagePart, otherwise the empty
			// default is kept.
			streamRequestMessagePart = (StreamRequestMessagePart) XmlUtility
					.getInstance().fromXml(requestWithBLOBs.getRawRequest())
					.getValue();
		} catch (Exception e) {
			logger.error(Utility.extractErrorMessage(e), e);
		}
		return streamRequestMessagePart;
	}

	/**
	 * This method retrieves the number of ongoing requests.
	 *
	 * @param missionName, The Mission Name of the user
	 * @param username, The username of the user
	 * @param role, The role of the user
	 * @return The count of ongoing requests for certain mission, user, role.
	 */
	public Integer getNumberOfOngoingRequests(
			@Header("MISSION_NAME") String missionName,
			@Header("UserName") String username,
			@Header("RoleName") String role) {
		// Zero is returned when the query throws, so a database error reads as "no ongoing
		// requests".
		Integer returnVal = 0;

		try {
			// The Camel headers MISSION_NAME, UserName and RoleName are bound to these arguments
			// when invoked from a route.
			returnVal = daoAccess
					.getNumberOfOngoingRequests(missionName, username, role);
		} catch (Exception e) {
			logger.error(Utility.extractErrorMessage(e), e);
		}

		return returnVal;

	}
}
