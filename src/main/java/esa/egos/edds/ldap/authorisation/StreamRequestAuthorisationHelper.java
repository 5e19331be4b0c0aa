/*
 * Decides whether a logged-in user may run a stream request, returning the verdict and a message
 * in an AuthorisationResponse. The request is reduced to a mission, an optional role and a
 * DataSourceAccess pairing the data source with the kind of stream. Checks inherited from
 * AuthorisationCommonHelper then run in order: account access, administrator access, then
 * role-based data access, with the ldap lookup resolving a named role.
 */
package esa.egos.edds.ldap.authorisation;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.model.DataAccessDataElement;
import esa.egos.edds.model.DataSource;
import esa.egos.edds.model.DataSourceAccess;
import esa.egos.edds.model.OolStream;
import esa.egos.edds.model.ParamStream;
import esa.egos.edds.model.PktEvStream;
import esa.egos.edds.model.PktTcStream;
import esa.egos.edds.model.PktTmStream;
import esa.egos.edds.model.StreamDataRequest;
import esa.egos.edds.model.StreamRequestMessagePart;
import esa.egos.edds.model.UserAccountDetails;
import esa.egos.edds.model.UserRole;

import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;

/**
 * Authorisation checks for stream requests.
 */
public class StreamRequestAuthorisationHelper extends AuthorisationCommonHelper {

    public AuthorisationResponse isAuthorisedForPerformingStreamRequest(UserAccountDetails operatorsUserDetails, StreamRequestMessagePart xmlrequest) throws NamingException, EddsException {
        AuthorisationResponse result = new AuthorisationResponse();
        // This is the default verdict, and only the admin check or the data access check can turn
        // it true, so any path that skips them, such as a null request, denies.
        result.setAuthorised(false);

        if (xmlrequest != null && xmlrequest.getStreamRequest() != null) {
            StreamDataRequest dataRequest = xmlrequest.getStreamRequest().getStreamDataRequest();
            String mission = xmlrequest.getContextPart().getMissionId();
            String streamRequestUsername = xmlrequest.getStreamRequest().getUser().getUserName();
            String role = xmlrequest.getStreamRequest().getUser().getRole();

            if (checkAccountAccess(operatorsUserDetails, result)) {
                // An EDDS or mission administrator is authorised here and skips the role lookup,
                // data access check and username comparison below.
                result.setAuthorised(checkAdminAccess(operatorsUserDetails, mission));

                if (!result.isAuthorised()) {
                    result.setMessage("User is not an EDDS Administrator or Mission Administrator, checking individual permissions");

                    Map<String, UserRole> userRoles = new HashMap<String, UserRole>();

                    Map<String, UserRole> allUserRoles = getAllUserRoles(operatorsUserDetails.getName(), operatorsUserDetails.getMissionList(),
                            mission);

                    // A named role narrows the check to that one role, provided the user holds it
                    // for this mission; a null or empty role lets every role the user holds count.
                    if (role != null && !role.isEmpty()) {
                        
                        UserRole userRole = ldap.lookUpUserRole(role, mission);

                        // When the user lacks the named role, userRoles stays empty, so data
                        // access is then checked against no roles at all.
                        if (allUserRoles.containsKey(userRole.getName())) {
                            userRoles.put(userRole.getName(), userRole);

                        } else {
                            // When authorisation fails, the generic message below follows this
                            // one in the response.
                            result.setMessage("User " + operatorsUserDetails.getName() + " does not have permission to use role: " + role);
                        }

                    } else {
                        userRoles = allUserRoles;
                    }

                    // The data access check runs before the username comparison, so a mismatched
                    // username overrides a granted result.
                    result.setAuthorised(checkDataAccess(mission, userRoles, getDataSourceAccessFromRequest(dataRequest)));

                    // The request must carry a user name here; it is compared with the logged-in
                    // user's name.
                    if (!streamRequestUsername.equals(operatorsUserDetails.getName())) {
                        result.setMessage("Username in request does not match that of the logged in user");
                        result.setAuthorised(false);
                    }

                    if (!result.isAuthorised()) {
                        // Added after any earlier, more specific message.
                        result.setMessage("User does not have the required permissions to perform the request");
                    }
                }
            }

        } else {
            result.setMessage("Request is not a stream request");
        }
        return result;
    }

    /**
     * Get DataSourceAccess used in stream request to validate against user role.
     * 
     * @param streamDataRequest
     * @return DataSourceAccess
     */
    public static DataSourceAccess getDataSourceAccessFromRequest(StreamDataRequest streamDataRequest) {

        // The access element follows the stream's runtime class; for example, a ParamStream for
        // data source X yields a DataSourceAccess of X with PARAM_STREAM.
        if (streamDataRequest instanceof ParamStream) {
            return newDataAccess(streamDataRequest.getDataSource(), DataAccessDataElement.PARAM_STREAM);

        } else if (streamDataRequest instanceof PktTcStream) {
            return newDataAccess(streamDataRequest.getDataSource(), DataAccessDataElement.PKT_TC_STREAM);

        } else if (streamDataRequest instanceof PktTmStream) {
            return newDataAccess(streamDataRequest.getDataSource(), DataAccessDataElement.PKT_TM_STREAM);

        } else if (streamDataRequest instanceof PktEvStream) {
            return newDataAccess(streamDataRequest.getDataSource(), DataAccessDataElement.PKT_EV_STREAM);

        } else if (streamDataRequest instanceof OolStream) {
            return newDataAccess(streamDataRequest.getDataSource(), DataAccessDataElement.OOL_STREAM);

        } else {
            // Any other stream type, or a null request, yields null, and the caller above passes
            // that null straight to checkDataAccess.
            return null;
        }
    }
    
    /**
     * Builds a new access object each call, pairing the request's data source with its stream kind
     * so it can be compared with role permissions.
     */
    private static DataSourceAccess newDataAccess(DataSource dataSource, DataAccessDataElement requestType) {
        DataSourceAccess dataAccess = new DataSourceAccess();
        dataAccess.setDataSource(dataSource);
        dataAccess.setDataAccessDataElement(requestType);
        return dataAccess;
    }

}
