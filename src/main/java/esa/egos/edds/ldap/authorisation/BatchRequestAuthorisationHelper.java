/*
 * Decides whether a user may run a batch request, read a given data source or use a request type,
 * and lists the request-type and data-source pairs a user may access. Each decision builds a
 * DataSourceAccess pairing a DataSource with a DataAccessDataElement. It passes that pairing, with
 * mission and role data read through the inherited ldap field, to checks inherited from
 * AuthorisationCommonHelper. The batch check goes from account access to admin rights to per-role
 * data access, then applies schedule and username checks that can only withdraw approval. The
 * listing starts from the cross product of every batch and stream request type with its data
 * sources, then adds mission ids according to admin rights.
 */
package esa.egos.edds.ldap.authorisation;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.ldap.LdapException;
import esa.egos.edds.model.DataAccessDataElement;
import esa.egos.edds.model.DataRequest;
import esa.egos.edds.model.DataSource;
import esa.egos.edds.model.DataSourceAccess;
import esa.egos.edds.model.MissionData;
import esa.egos.edds.model.OperationElement;
import esa.egos.edds.model.RequestMessagePart;
import esa.egos.edds.model.Schedule;
import esa.egos.edds.model.ScheduleOnce;
import esa.egos.edds.model.ScheduleRepeating;
import esa.egos.edds.model.UserAccountDetails;
import esa.egos.edds.model.UserMissionElement;
import esa.egos.edds.model.UserRole;
import esa.egos.edds.request.BatchRequestType;
import esa.egos.edds.request.RequestType;
import esa.egos.edds.request.StreamRequestType;
import esa.egos.edds.scheduler.ScheduleUtility;
import esa.egos.edds.time.AbsoluteTime;
import esa.egos.edds.time.TimeFormatException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

public class BatchRequestAuthorisationHelper extends AuthorisationCommonHelper {

    public BatchRequestAuthorisationHelper() {
    }

    /**
     * The authorised flag starts false, so any path that does not explicitly approve ends in
     * refusal: a missing batch part, failed account access, or a failed data, schedule or username
     * check. When checkAdminAccess approves, none of the later checks runs.
     */
    public AuthorisationResponse isAuthorisedForPerformingBatchRequest(UserAccountDetails operatorsUserDetails, RequestMessagePart xmlRequest) throws NamingException, EddsException {

        AuthorisationResponse result = new AuthorisationResponse();
        result.setAuthorised(false);

        // The batch part is tested before any getter on it, because the reads below dereference it
        // without further checks.
        if (xmlRequest == null || xmlRequest.getBatchRequest() == null) {
            result.setMessage("Request is not a batch request");
        } else {

            DataRequest dataRequest = xmlRequest.getBatchRequest().getDataRequest();
            String mission = xmlRequest.getContextPart().getMissionId();
            String batchRequestUsername = xmlRequest.getBatchRequest().getUser().getUserName();
            String role = xmlRequest.getBatchRequest().getUser().getRole();
            Schedule schedule = xmlRequest.getBatchRequest().getSchedule();

            // checkAccountAccess is also handed the response; when it returns false, the response
            // is returned still unauthorised and no further check runs.
            if (checkAccountAccess(operatorsUserDetails, result)) {
                result.setAuthorised(checkAdminAccess(operatorsUserDetails, mission));
                if (!result.isAuthorised()) {
                    result.setMessage("User is not an EDDS Administrator or Mission Administrator, checking individual permissions");
                    // Stays empty when the named role is not among the user's roles, so the
                    // data-access check then sees no roles at all.
                    Map<String, UserRole> userRoles = new HashMap<>();
                    Map<String, UserRole> allUserRoles = getAllUserRoles(operatorsUserDetails.getName(), operatorsUserDetails.getMissionList(), mission);
                    // A named role narrows the check to that single role, and only if it appears
                    // among the roles getAllUserRoles gives for this user and mission. With a null
                    // or empty role, all of the user's roles count. The membership test uses the
                    // name returned by the ldap lookup, not the requested string.
                    if (role != null && !role.isEmpty()) {
                        UserRole userRole = ldap.lookUpUserRole(role, mission);
                        if (allUserRoles.containsKey(userRole.getName())) {
                            userRoles.put(userRole.getName(), userRole);
                        } else {
                            result.setMessage("User " + operatorsUserDetails.getName() + " does not have permission to use role: " + role);
                        }
                    } else {
                        userRoles = allUserRoles;
                    }

                    // The flag is assigned here rather than combined with earlier results. This
                    // must therefore run before the schedule and username checks, which only ever
                    // set it to false; running it after them would let a data-access pass undo
                    // their refusal.
                    result.setAuthorised(checkDataAccess(mission, userRoles, getDataAccessElementFromRequest(dataRequest)));
                    // Only requests that will start later need the SCHEDULE_REQUEST operation
                    // among the roles' operations. An immediate one-off, or one whose time has
                    // already passed, needs no such permission.
                    if (isScheduledRequest(schedule)) {
                        Set<OperationElement> operations = getOperationsForRoles(userRoles, mission);
                        if (!operations.contains(OperationElement.SCHEDULE_REQUEST)) {
                            result.setMessage("User " + operatorsUserDetails.getName() + " does not have permission to schedule requests");
                            result.setAuthorised(false);
                        }
                    }
                    // Rejects a request naming any user other than the logged-in operator;
                    // String.equals makes the comparison case sensitive.
                    if (!batchRequestUsername.equals(operatorsUserDetails.getName())) {
                        result.setMessage("Username in request does not match that of the logged in user");
                        result.setAuthorised(false);
                    }

                    // Any refusal on this path finishes with this generic message, set after the
                    // more specific ones above.
                    if (!result.isAuthorised()) {
                        result.setMessage("User does not have the required permissions to perform the request");
                    }
                }
            }
        }

        return result;

    }

    /**
     * Walks the batch request types and then the stream request types in enum order. For each type
     * that lists the data source, it returns the first authorised response from
     * isAuthorizedForRequestType. Only when none approves is a fresh response built with a refusal
     * message; a data source that no type lists also ends there.
     */
    public AuthorisationResponse isAuthorisedForDataSource(String mission, UserAccountDetails userDetails, DataSource dataSource) throws NamingException, EddsException {
        List<RequestType> allTypes = new ArrayList<>(Arrays.asList(BatchRequestType.values()));
        allTypes.addAll(Arrays.asList(StreamRequestType.values()));
        for (RequestType type : allTypes) {
            if (type.getDataSources().contains(dataSource)) {
                DataSourceAccess dataAccess = new DataSourceAccess();
                dataAccess.setDataSource(dataSource);
                dataAccess.setDataAccessDataElement(type.getDataAccessDataElement());
                AuthorisationResponse result = isAuthorizedForRequestType(mission, userDetails, dataAccess);
                if (result.isAuthorised()) {
                    return result;
                }
            }
        }
        AuthorisationResponse authorisationResponse = new AuthorisationResponse();
        authorisationResponse.setMessage("Not authorised for this data source for any request types.");
        return authorisationResponse;
    }

    /**
     * Resolves the element to a request type, trying the batch enum before the stream enum. It
     * then checks each of that type's data sources in turn and returns the first authorised
     * response, so approval for any one data source is enough.
     */
    public AuthorisationResponse isAuthorisedForTransformations(String missionName, UserAccountDetails userDetails, DataAccessDataElement requestType) throws NamingException, EddsException {
        RequestType type = BatchRequestType.byDataAccessDataElement(requestType);
        if (type == null) {
            type = StreamRequestType.byDataAccessDataElement(requestType);
        }

        for (DataSource ds : type.getDataSources()) {
            DataSourceAccess dataAccess = new DataSourceAccess();
            dataAccess.setDataSource(ds);
            dataAccess.setDataAccessDataElement(requestType);
            AuthorisationResponse result = isAuthorizedForRequestType(missionName, userDetails, dataAccess);
            if (result.isAuthorised()) {
                return result;
            }
        }

        AuthorisationResponse authorisationResponse = new AuthorisationResponse();
        authorisationResponse.setMessage("Not authorised for this type of request for any data sources.");
        return authorisationResponse;
    }

    /**
     * Counts a request as scheduled when it repeats, or when it runs once, is not marked immediate
     * and its computed start lies strictly after now. A null schedule or any other Schedule
     * subtype gives false, since instanceof is false for null.
     */
    private boolean isScheduledRequest(Schedule schedule) throws TimeFormatException {
        boolean isScheduled = false;
        if (schedule instanceof ScheduleRepeating) {
            isScheduled = true;
        } else if (schedule instanceof ScheduleOnce) {
            ScheduleOnce scheduleOnce = (ScheduleOnce) schedule;
            if (scheduleOnce.getImmediate() == null) {
                AbsoluteTime date;
                // When a relative time is present, getTimeOnceDelta computes the start; otherwise
                // getTimeOnceFirstTime does.
                if (scheduleOnce.getOnce().getRelativeTime() != null) {
                    date = ScheduleUtility.getTimeOnceDelta(scheduleOnce.getOnce());
                } else {
                    date = ScheduleUtility.getTimeOnceFirstTime(scheduleOnce.getOnce());
                }

                AbsoluteTime timeNow = new AbsoluteTime();
                // The test is strictly greater, so a start equal to this moment, or any earlier
                // one, counts as not scheduled and needs no scheduling permission.
                if (date.getFullTime().compareTo(timeNow.getFullTime()) > 0) {
                    isScheduled = true;
                }
            }
        }
        return isScheduled;
    }

    /**
     * An EDDS admin gets every type and data-source pair for every mission and returns early. A
     * mission admin gets every pair for each admin mission, then the same role-based lookup as
     * other users for the rest. Because the result is a HashSet, entries that are equal under
     * DataSourceAccess.equals are kept once.
     */
    public Set<DataSourceAccess> getAllowedRequestTypes(String username) throws LdapException, NamingException {
        Set<DataSourceAccess> allowedRequestTypes = new HashSet<>();
        UserAccountDetails userDetails = ldap.lookUpUserAccountData(username, true);

        if ((userDetails.isEddsAdminUser() != null && userDetails.isEddsAdminUser()) || !userDetails.getMissionAdminList().isEmpty()) { //if we're an edds or anykind of mission admin
            if (userDetails.isEddsAdminUser() != null && userDetails.isEddsAdminUser()) { //if edds admin then we can access any data sources for any missions
                // Example: with 3 pairs and 2 missions, 6 entries are added. Each is a fresh copy
                // carrying a mission id, so the pairs in dataSources are never modified.
                Collection<DataSourceAccess> dataSources = createAllDataSourceAccess();
                List<MissionData> missionList = ldap.lookUpAllMissions();

                if (!missionList.isEmpty()) {
                    for (MissionData m : missionList) {
                        for (DataSourceAccess ds : dataSources) {
                            DataSourceAccess tmp = new DataSourceAccess();
                            tmp.setDataAccessDataElement(ds.getDataAccessDataElement());
                            tmp.setDataSource(ds.getDataSource());
                            tmp.setMissionId(m.getName());
                            allowedRequestTypes.add(tmp);
                        }
                    }
                } else { //if no mission data then add all data sources without missions
                    // With no missions, the pairs go in as built, without any mission id set.
                    allowedRequestTypes.addAll(dataSources);
                }
                return allowedRequestTypes;
            } else { //otherwise we can access data sources for missions where we have mission admin role(s)
                // Example: an admin of missions A and B with 3 pairs gets 6 entries here before
                // the role lookup below adds more.
                Collection<DataSourceAccess> dataSources = createAllDataSourceAccess();
                for (String mission : userDetails.getMissionAdminList()) {
                    for (DataSourceAccess dsa : dataSources) {
                        DataSourceAccess tmp = new DataSourceAccess();
                        tmp.setDataAccessDataElement(dsa.getDataAccessDataElement());
                        tmp.setDataSource(dsa.getDataSource());
                        tmp.setMissionId(mission);
                        allowedRequestTypes.add(tmp);
                    }
                }
            }
        }
        //Look up other data access
        List<UserMissionElement> missionList = userDetails.getMissionList();
        if (userDetails.getMissionAdminList() != null) {
            // Drops the user's entries for admin missions; the loop below then puts each admin
            // mission back as an entry holding only its mission id. Example: admin list [A] and
            // mission list [A with roles, B] become [B, A with mission id only].
            missionList.removeIf(el -> userDetails.getMissionAdminList().contains(el.getMissionId())); //removing mission admins that have been accounted for already
        }

        //Re-add each mission admin mission as a plain entry
        if (!userDetails.getMissionAdminList().isEmpty()) {
            for (String mission : userDetails.getMissionAdminList()) {
                UserMissionElement um = new UserMissionElement();
                um.setMissionId(mission);
                if (!missionList.contains(um)) {
                    missionList.add(um);
                }
            }
        }

        // getAllUserDataAccessSetsForAllMissions supplies the role-based entries for the adjusted
        // mission list, and the set merges them with any admin entries built above.
        allowedRequestTypes.addAll(getAllUserDataAccessSetsForAllMissions(username, missionList));
        return allowedRequestTypes;
    }

    /**
     * Tests the request parts in a fixed order and returns the first non-null one, with its data
     * source and matching element. Example: a request carrying both a param and a pktTm part maps
     * to PARAM, because param is tested first. When no listed part is set, it returns null, and
     * that null is what reaches checkDataAccess in the batch check.
     */
    protected static DataSourceAccess getDataAccessElementFromRequest(DataRequest dataRequest) {
        if (dataRequest.getArchiveCatalogue() != null) {
            return newDataSourceAccess(dataRequest.getArchiveCatalogue().getDataSource(), DataAccessDataElement.ARCHIVE_CATALOGUE);
        } else if (dataRequest.getArchiveFile() != null) {
            return newDataSourceAccess(dataRequest.getArchiveFile().getDataSource(), DataAccessDataElement.ARCHIVE_FILE);
        } else if (dataRequest.getArchiveSubscription() != null) {
            return newDataSourceAccess(dataRequest.getArchiveSubscription().getDataSource(), DataAccessDataElement.ARCHIVE_SUBSCRIPTION);
        } else if (dataRequest.getEventRecordReport() != null) {
            return newDataSourceAccess(dataRequest.getEventRecordReport().getDataSource(), DataAccessDataElement.EVENT_RECORD_REPORT);
        } else if (dataRequest.getOolRecordReport() != null) {
            return newDataSourceAccess(dataRequest.getOolRecordReport().getDataSource(), DataAccessDataElement.OOL_RECORD_REPORT);
        } else if (dataRequest.getParam() != null) {
            return newDataSourceAccess(dataRequest.getParam().getDataSource(), DataAccessDataElement.PARAM);
        } else if (dataRequest.getParamDefinition() != null) {
            return newDataSourceAccess(dataRequest.getParamDefinition().getDataSource(), DataAccessDataElement.PARAM_DEFINITION);
        } else if (dataRequest.getEgsccParamDefinition() != null) {
            return newDataSourceAccess(dataRequest.getEgsccParamDefinition().getDataSource(), DataAccessDataElement.EGSCC_PARAM_DEFINITION);
        } else if (dataRequest.getParamPreview() != null) {
            return newDataSourceAccess(dataRequest.getParamPreview().getDataSource(), DataAccessDataElement.PARAM_PREVIEW);
        } else if (dataRequest.getParamStatistics() != null) {
            return newDataSourceAccess(dataRequest.getParamStatistics().getDataSource(), DataAccessDataElement.PARAM_STATISTICS);
        } else if (dataRequest.getPktEv() != null) {
            return newDataSourceAccess(dataRequest.getPktEv().getDataSource(), DataAccessDataElement.PKT_EV);
        } else if (dataRequest.getPktEvRaw() != null) {
            return newDataSourceAccess(dataRequest.getPktEvRaw().getDataSource(), DataAccessDataElement.PKT_EV_RAW);
        } else if (dataRequest.getPktEvStatistics() != null) {
            return newDataSourceAccess(dataRequest.getPktEvStatistics().getDataSource(), DataAccessDataElement.PKT_EV_STATISTICS);
        } else if (dataRequest.getPktTc() != null) {
            return newDataSourceAccess(dataRequest.getPktTc().getDataSource(), DataAccessDataElement.PKT_TC);
        } else if (dataRequest.getPktTcRaw() != null) {
            return newDataSourceAccess(dataRequest.getPktTcRaw().getDataSource(), DataAccessDataElement.PKT_TC_RAW);
        } else if (dataRequest.getPktTmGapReport() != null) {
            return newDataSourceAccess(dataRequest.getPktTmGapReport().getDataSource(), DataAccessDataElement.PKT_TM_GAP_REPORT);
        } else if (dataRequest.getPktTcReport() != null) {
            return newDataSourceAccess(dataRequest.getPktTcReport().getDataSource(), DataAccessDataElement.PKT_TC_REPORT);
        } else if (dataRequest.getEgsccPktTcReport() != null) {
            return newDataSourceAccess(dataRequest.getEgsccPktTcReport().getDataSource(), DataAccessDataElement.EGSCC_PKT_TC_REPORT);
        } else if (dataRequest.getPktTcStatistics() != null) {
            return newDataSourceAccess(dataRequest.getPktTcStatistics().getDataSource(), DataAccessDataElement.PKT_TC_STATISTICS);
        } else if (dataRequest.getPktTm() != null) {
            return newDataSourceAccess(dataRequest.getPktTm().getDataSource(), DataAccessDataElement.PKT_TM);
        } else if (dataRequest.getPktTmRaw() != null) {
            return newDataSourceAccess(dataRequest.getPktTmRaw().getDataSource(), DataAccessDataElement.PKT_TM_RAW);
        } else if (dataRequest.getPktTmReport() != null) {
            return newDataSourceAccess(dataRequest.getPktTmReport().getDataSource(), DataAccessDataElement.PKT_TM_REPORT);
        } else if (dataRequest.getEgsccPktTmReport() != null) {
            return newDataSourceAccess(dataRequest.getEgsccPktTmReport().getDataSource(), DataAccessDataElement.EGSCC_PKT_TM_REPORT);
        } else if (dataRequest.getEgsccPktTm() != null) {
            return newDataSourceAccess(dataRequest.getEgsccPktTm().getDataSource(), DataAccessDataElement.EGSCC_PKT_TM);
        } else if (dataRequest.getEgsccPktTmRaw() != null) {
            return newDataSourceAccess(dataRequest.getEgsccPktTmRaw().getDataSource(), DataAccessDataElement.EGSCC_PKT_TM_RAW);
        } else if (dataRequest.getEgsccParam() != null) {
            return newDataSourceAccess(dataRequest.getEgsccParam().getDataSource(), DataAccessDataElement.EGSCC_PARAM);
        } else if (dataRequest.getEgsccActivityReport() != null) {
            return newDataSourceAccess(dataRequest.getEgsccActivityReport().getDataSource(), DataAccessDataElement.EGSCC_ACTIVITY_REPORT);
        } else if (dataRequest.getPktTmStatistics() != null) {
            return newDataSourceAccess(dataRequest.getPktTmStatistics().getDataSource(), DataAccessDataElement.PKT_TM_STATISTICS);
        } else if (dataRequest.getEddsUsageReport() != null) {
            return newDataSourceAccess(dataRequest.getEddsUsageReport().getDataSource(), DataAccessDataElement.EDDS_USAGE_REPORT);
        } else if (dataRequest.getSmonParam() != null) {
            return newDataSourceAccess(dataRequest.getSmonParam().getDataSource(), DataAccessDataElement.SMON_PARAM);
        } else if (dataRequest.getFileSystemFileCatalogue() != null) {
            return newDataSourceAccess(dataRequest.getFileSystemFileCatalogue().getDataSource(), DataAccessDataElement.FILE_SYSTEM_FILE_CATALOGUE);
        } else if (dataRequest.getFileSystemFolderCatalogue() != null) {
            return newDataSourceAccess(dataRequest.getFileSystemFolderCatalogue().getDataSource(), DataAccessDataElement.FILE_SYSTEM_FOLDER_CATALOGUE);
        } else if (dataRequest.getFileSystemFile() != null) {
            return newDataSourceAccess(dataRequest.getFileSystemFile().getDataSource(), DataAccessDataElement.FILE_SYSTEM_FILE);
        } else if (dataRequest.getFileSystemSubscription() != null) {
            return newDataSourceAccess(dataRequest.getFileSystemSubscription().getDataSource(), DataAccessDataElement.FILE_SYSTEM_SUBSCRIPTION);
        } else if (dataRequest.getEgsccLogMessageReport() != null) {
            return newDataSourceAccess(dataRequest.getEgsccLogMessageReport().getDataSource(), DataAccessDataElement.EGSCC_LOG_MESSAGE_REPORT);
        } else if (dataRequest.getEgsccRestLogMessageReport() != null) {
            return newDataSourceAccess(dataRequest.getEgsccRestLogMessageReport().getDataSource(), DataAccessDataElement.EGSCC_REST_LOG_MESSAGE_REPORT);
        } else if (dataRequest.getEgsccRestPktTmReport() != null) {
            return newDataSourceAccess(dataRequest.getEgsccRestPktTmReport().getDataSource(), DataAccessDataElement.EGSCC_REST_PKT_TM_REPORT);
        } else if (dataRequest.getEgsccRestParam() != null) {
            return newDataSourceAccess(dataRequest.getEgsccRestParam().getDataSource(), DataAccessDataElement.EGSCC_REST_PARAM);
        } else if (dataRequest.getEgsccRestPktTcReport() != null) {
            return newDataSourceAccess(dataRequest.getEgsccRestPktTcReport().getDataSource(), DataAccessDataElement.EGSCC_REST_PKT_TC_REPORT);
        } else if (dataRequest.getEgsccRestPktTm() != null) {
            return newDataSourceAccess(dataRequest.getEgsccRestPktTm().getDataSource(), DataAccessDataElement.EGSCC_REST_PKT_TM);
        } else if (dataRequest.getEgsccRestActivityReport() != null) {
            return newDataSourceAccess(dataRequest.getEgsccRestActivityReport().getDataSource(), DataAccessDataElement.EGSCC_REST_ACTIVITY_REPORT);
        } else if (dataRequest.getEgsccRestOolReport() != null) {
            return newDataSourceAccess(dataRequest.getEgsccRestOolReport().getDataSource(), DataAccessDataElement.EGSCC_REST_OOL_REPORT);
        }

        return null;
    }

    /**
     * Returns a new list with one entry per pair of request type and data source, batch types
     * first and then stream types, each without a mission id. A data source listed under several
     * types yields one entry per type. Nothing is deduplicated here; the callers insert the
     * entries into a set.
     */
    private Collection<DataSourceAccess> createAllDataSourceAccess() {
        List<DataSourceAccess> list = new ArrayList<>();

        for (BatchRequestType t : BatchRequestType.values()) {
            for (DataSource ds : t.getDataSources()) {
                DataSourceAccess dsAccess = new DataSourceAccess();
                dsAccess.setDataSource(ds);
                dsAccess.setDataAccessDataElement(t.getDataAccessDataElement());
                list.add(dsAccess);
            }
        }

        for (StreamRequestType t : StreamRequestType.values()) {
            for (DataSource ds : t.getDataSources()) {
                DataSourceAccess dsAccess = new DataSourceAccess();
                dsAccess.setDataSource(ds);
                dsAccess.setDataAccessDataElement(t.getDataAccessDataElement());
                list.add(dsAccess);
            }
        }

        return list;
    }

    /**
     * Creates an entry without a mission id; each branch of the request mapping above uses it.
     */
    private static DataSourceAccess newDataSourceAccess(DataSource dataSource, DataAccessDataElement dataAccessDataElement) {
        DataSourceAccess dataSourceAccess = new DataSourceAccess();
        dataSourceAccess.setDataSource(dataSource);
        dataSourceAccess.setDataAccessDataElement(dataAccessDataElement);
        return dataSourceAccess;
    }


}
