package esa.egos.edds.db;

import esa.egos.edds.common.EddsException;

/**
 * Implementations may throw EddsException; the retriever in this package catches any failure and
 * falls back to zero.
 */
public interface OngoingRequestsRetriever {

	/**
	 * This method retrieves the number of ongoing requests.
	 *
	 * @param missionName, The Mission name of the user
	 * @param username, The username of the user
	 * @param roleName, The role of the user
	 * @return The number of ongoing requests
	 */
	Integer getNumberOfOngoingRequests(String missionName, String username, String roleName) throws EddsException;

}
