/*
 * Stores and queries job requests, their acknowledgements, scheduled-job groupings and three
 * application log tables through MyBatis mappers, and publishes request state changes as framed
 * status messages carrying user and mission headers. New work enters through insertRequest,
 * createMetaRequest or manageAccount, which insert a request row and then its acknowledgement, and
 * may send an email notification. Later progress goes through updateAcknowledgement, which
 * compares the acknowledgement's file list before and after an update, rewrites the request row
 * and republishes status. Request timestamps are stored as microseconds: Java millisecond values
 * are multiplied by 1000 on the way in and divided by 1000 when RequestInfo messages are built.
 * Reporting and job-listing methods turn user filters into RequestExample criteria, in one case by
 * reflection on the generated Criteria class.
 */
package esa.egos.edds.db;

import esa.egos.edds.RequestId;
import esa.egos.edds.RequestType;
import esa.egos.edds.acknowledgement.AcknowledgementHelper;
import esa.egos.edds.acknowledgement.UpdateAckProcessor;
import esa.egos.edds.acknowledgement.UpdateAckRequest;
import esa.egos.edds.common.EddsException;
import esa.egos.edds.common.Utility;
import esa.egos.edds.common.WildCardManager;
import esa.egos.edds.db.mappers.AcknowledgementMapper;
import esa.egos.edds.db.mappers.DeliveryManagerLogsMapper;
import esa.egos.edds.db.mappers.EddsLogsCustomQuery;
import esa.egos.edds.db.mappers.EddsServerLogsMapper;
import esa.egos.edds.db.mappers.EddsWebServerLogsMapper;
import esa.egos.edds.db.mappers.RequestMapper;
import esa.egos.edds.db.mappers.ScheduledJobIdsMapper;
import esa.egos.edds.db.mappers.ScheduledJobMappingsMapper;
import esa.egos.edds.db.mappers.StateMapper;
import esa.egos.edds.db.model.DeliveryManagerLogs;
import esa.egos.edds.db.model.DeliveryManagerLogsExample;
import esa.egos.edds.db.model.EddsServerLogs;
import esa.egos.edds.db.model.EddsServerLogsExample;
import esa.egos.edds.db.model.EddsWebServerLogs;
import esa.egos.edds.db.model.EddsWebServerLogsExample;
import esa.egos.edds.db.model.Request;
import esa.egos.edds.db.model.RequestExample;
import esa.egos.edds.db.model.RequestExample.Criteria;
import esa.egos.edds.db.model.RequestWithBLOBs;
import esa.egos.edds.db.model.ScheduledJobIds;
import esa.egos.edds.db.model.ScheduledJobMappingsKey;
import esa.egos.edds.db.model.StateExample;
import esa.egos.edds.ldap.LdapException;
import esa.egos.edds.ldap.lookup.LdapLookupHelper;
import esa.egos.edds.messaging.JmsMessageSender;
import esa.egos.edds.model.AccountRequest;
import esa.egos.edds.model.AccountRequestMessagePart;
import esa.egos.edds.model.AccountRequestSubType;
import esa.egos.edds.model.AcknowledgementPart;
import esa.egos.edds.model.DataAccessDataElement;
import esa.egos.edds.model.DataRequestBase;
import esa.egos.edds.model.DataSource;
import esa.egos.edds.model.Direction;
import esa.egos.edds.model.EddsUsageReport;
import esa.egos.edds.model.EddsUsageReportFilterElement;
import esa.egos.edds.model.FilterType;
import esa.egos.edds.model.JobsFilter;
import esa.egos.edds.model.Operation;
import esa.egos.edds.model.RequestInfoProto.RequestInfo;
import esa.egos.edds.model.RequestInfoProto.ResponseFile;
import esa.egos.edds.model.RequestMessagePart;
import esa.egos.edds.model.ResponseFileEntry;
import esa.egos.edds.model.State;
import esa.egos.edds.model.StreamRequestMessagePart;
import esa.egos.edds.model.SystemLogProto.SystemLog;
import esa.egos.edds.model.TimeRange;
import esa.egos.edds.model.User;
import esa.egos.edds.quota.UserQuotaLookupHelper;
import esa.egos.edds.scheduler.ScheduleUtility;
import esa.egos.edds.time.AbsoluteTime;
import esa.egos.edds.time.DateFormat;
import esa.egos.edds.time.TimeUtility;
import esa.egos.edds.types.ProtoToXmlEnumMapper;
import esa.egos.edds.xml.XmlUtility;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.sql.SQLDataException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Mapper and helper fields are injected once and afterwards only read. updateAcknowledgement is
 * the only synchronized method, so its read-modify-write of an acknowledgement is serialized on
 * this instance only; other methods that write request rows, such as insertRequest and
 * deleteRequest, take no lock.
 */
public class DaoAccess implements OngoingRequestsRetriever {
    /**
     * Prefixes of generated Criteria method names. getRequestsStatistics appends the suffix
     * returned by checkOperation and looks the method up by reflection. For example,
     * AND_CREATION_TIME plus "LessThan" gives andCreationTimeLessThan. Each prefix must therefore
     * match a generated method name exactly, or the lookup throws NoSuchMethodException.
     */
    private static final String AND_CREATION_TIME = "andCreationTime";

    private static final String AND_USER_ROLE = "andUserRole";

    private static final String AND_SIZE_OF_DATA = "andSizeOfData";

    private static final String AND_ATTEMPTS_COUNT = "andAttemptsCount";

    private static final String AND_COMPLETION_TIME = "andCompletionTime";

    /**
     * Unlike the other constants, the suffix here is the full column name ScheduledExecutionTime,
     * the column that createExampleFromFilter also orders by.
     */
    private static final String AND_EXECUTION_TIME = "andScheduledExecutionTime";

    /**
     * This is a log4j 1.x logger used for this class's own warnings and errors. It is separate
     * from the log4j2 events that the log*InDb methods write into database tables.
     */
    private static Logger logger = Logger
            .getLogger(DaoAccess.class);

    @Autowired
    private EddsWebServerLogsMapper eddsWebServerLogsMapper;

    @Autowired
    private EddsServerLogsMapper eddsServerLogsMapper;

    @Autowired
    private DeliveryManagerLogsMapper deliveryManagerLogsMapper;

    @Autowired
    private EddsLogsCustomQuery eddsLogsCustomQuery;

    @Autowired
    private RequestMapper requestMapper;

    @Autowired
    private StateMapper stateMapper;

    @Autowired
    private ScheduledJobIdsMapper scheduledJobIdsMapper;

    @Autowired
    private ScheduledJobMappingsMapper scheduledJobMappingsMapper;

    @Autowired
    private LdapLookupHelper ldapLookupHelper;

    @Resource
    private AcknowledgementMapper ackMapper;

    private final AcknowledgementHelper ackHelper;

    @Autowired
    private UserQuotaLookupHelper userQuotaLookupHelper;

    /**
     * Created in the constructor rather than injected. It splits one submitted request into one or
     * more request rows, and insertRequest stores each of them.
     */
    private ScheduleUtility scheduler = null;

    /**
     * Request types whose email notification depends on BATCH_NO_NOTIFICATION_STATES.
     * hasToBeNotified checks membership by enum name string, because request rows hold types and
     * states as plain strings.
     */
    private static final List<String> BATCH_EMAIL_NOTIFICATION_TYPES = Arrays
            .asList(RequestType.BatchRequest.name());

    private static final List<String> PROCESS_EMAIL_NOTIFICATION_TYPES = Arrays
            .asList(RequestType.AccountRequest.name(), RequestType.DeleteRequest.name(), RequestType.DeleteData.name());

    /**
     * A batch request in any of these states sends no mail. SERVER_COMPLETED is the one exception:
     * hasToBeNotified re-enables it for the archive-subscription subtype.
     */
    private static final List<String> BATCH_NO_NOTIFICATION_STATES = Arrays
            .asList(State.ACTIVE.name(), State.QUEUED.name(), State.SERVER_COMPLETED.name());

    /**
     * Account, delete-request and delete-data requests send mail in every state except ACTIVE and
     * QUEUED, so a SUBMITTED account request notifies immediately.
     */
    private static final List<String> PROCESS_NO_NOTIFICATION_STATES = Arrays
            .asList(State.ACTIVE.name(), State.QUEUED.name());

    /**
     * States treated as finished. getOldRequests uses them to pick rows for cleanup, and
     * updateRequest uses them to decide when to stamp a completion time. Besides the delivery and
     * error states, the list includes CANCELED, SUSPENDED and SERVER_COMPLETED.
     */
    private static final List<String> COMPLETED_STATUSES = Arrays.asList(
            State.DELIVERED_RESP_DELETED.name(), State.DELIVERED.name(), State.DELIVERED_PARTIAL_RESULTS.name(),
            State.COMPLETED_NO_RESULTS.name(), State.CANCELED.name(), State.SUSPENDED.name(),
            State.ERROR_ACCESS_DENIED.name(), State.ERROR_DELIVERY.name(), State.ERROR_INVALID_REQUEST.name(),
            State.ERROR_LIMIT_EXCEEDED.name(), State.ERROR_LOCALLY_DELIVERED.name(),
            State.ERROR_SERVER_NOT_AVAILABLE.name(), State.ERROR_UNKNOWN.name(), State.SERVER_COMPLETED.name());

    private final JmsMessageSender messageSender;

    /**
     * Filled by the setter below and used only by updateRequest for quota-change notifications.
     * The quota checks at the end of the class use the field-injected userQuotaLookupHelper
     * instead.
     */
    private UserQuotaLookupHelper quotaLookupHelper;
    private final UpdateAckProcessor updateAckProcessor;

    @Autowired
    public DaoAccess(JmsMessageSender messageSender, AcknowledgementHelper ackHelper, UpdateAckProcessor updateAckProcessor) {
        this.messageSender = messageSender;
        this.ackHelper = ackHelper;
        this.updateAckProcessor = updateAckProcessor;
        // TimeZone.setDefault changes the default zone for the whole JVM. From the moment the
        // first instance is built, every Date, Calendar and formatting call in the process that
        // relies on the default zone, including those in other classes, uses GMT.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        scheduler = new ScheduleUtility();
    }

    /**
     * Runs after injection. It reads every row of the state table and checks that each name
     * resolves to a State constant. An unknown name is only logged as a warning together with the
     * IllegalArgumentException, and startup continues.
     */
    @PostConstruct
    public void init() {
        List<esa.egos.edds.db.model.State> list = stateMapper.selectByExample(new StateExample());
        for (int i = 0; i < list.size(); i++) {
            try {
                State.valueOf(list.get(i).getName());
            } catch (Exception e) {
                logger.warn("state not properly configured on the DB: " + list.get(i).getName(), e);
            }
        }
    }

    @Autowired
    public void setQuotaLookupHelper(UserQuotaLookupHelper quotaLookupHelper) {
        this.quotaLookupHelper = quotaLookupHelper;
    }

    /**
     * Variant for callers that have no map of renamed files, so no response file gets an original
     * filename.
     */
    public static RequestInfo createRequestInfo(Request request, AcknowledgementPart ack) {
        return createRequestInfo(request, ack, null);
    }

    /**
     * Converts a stored request and its optional acknowledgement into the RequestInfo message that
     * is published on status updates. Scheduled and creation times are divided by MILLIS_TO_MICROS
     * to turn stored microseconds back into milliseconds: a stored 1,700,000,000,000,000 becomes
     * 1,700,000,000,000. Optional columns are copied only when not null. The state goes through
     * RequestInfo.State.valueOf by the stored name, so the stored string must equal a constant
     * name of that enum.
     */
    public static RequestInfo createRequestInfo(Request request, AcknowledgementPart ack,
            Map<String, String> fileStatusesChanged) {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.setRequestId(request.getRequestId());
        requestInfo.setScheduledTime(request.getScheduledExecutionTime() / MILLIS_TO_MICROS);
        requestInfo.setState(RequestInfo.State.valueOf(request.getCurrentState()));
        requestInfo.setUsername(request.getUsername());
        requestInfo.setRequestType(request.getRequestType());

        if (request.getUserRole() != null) {
            requestInfo.setRole(request.getUserRole());
        }
        if (request.getRequestSubType() != null) {
            requestInfo.setSubType(request.getRequestSubType());
        }
        if (request.getMission() != null) {
            requestInfo.setMission(request.getMission());
        }
        if (request.getDomain() != null) {
            requestInfo.setDomain(request.getDomain());
        }
        if (request.getDatasource() != null) {
            requestInfo.setDataSource(request.getDatasource());
        }

        requestInfo.setCreationTime(request.getCreationTime() / MILLIS_TO_MICROS);

        // Without an acknowledgement the message carries only request-row fields. With one, it
        // also carries the response files, problem records, retry reason, sample counters,
        // retries, percentage, error, completion time and filter window. Each time is converted
        // from an XML calendar to milliseconds through xmlToAbs(...).getTime().
        if (ack != null) {
            List<ResponseFile> responseFiles = createResponseInfo(ack, fileStatusesChanged);
            requestInfo.addAllResponseFiles(responseFiles);
            // Problem records are appended to the list returned by getProblemRecordsList, whereas
            // response files use the addAll setter above.
            requestInfo.getProblemRecordsList().addAll(ack.getProblemRecords());

            if (ack.getReason() != null) {
                requestInfo.setRetryReason(ack.getReason().name());
            }

            if (ack.getRetrievedSamples() != null) {
                requestInfo.setRetrievedSamples(ack.getRetrievedSamples().longValue());
            }

            if (ack.getFilteredSamples() != null) {
                requestInfo.setFilteredSamples(ack.getFilteredSamples().longValue());
            }

            if (ack.getPercentage() != null) {
                requestInfo.setPercentage(ack.getPercentage());
            }

            if (ack.getError() != null) {
                requestInfo.setError(ack.getError());
            }

            if (ack.getRetries() != null) {
                requestInfo.setRetries(ack.getRetries().longValue());
            }

            if (ack.getCompletionTime() != null) {
                requestInfo.setCompletionTime(TimeUtility.xmlToAbs(ack.getCompletionTime()).getTime());
            }

            if (ack.getFilterTimeWindow() != null) {
                if (ack.getFilterTimeWindow().getStartTime() != null) {
                    requestInfo.setFilterStartTime(
                            TimeUtility.xmlToAbs(ack.getFilterTimeWindow().getStartTime()).getTime());
                }
                if (ack.getFilterTimeWindow().getEndTime() != null) {
                    requestInfo
                            .setFilterEndTime(TimeUtility.xmlToAbs(ack.getFilterTimeWindow().getEndTime()).getTime());
                }
            }
        }
        return requestInfo;
    }

    /**
     * Builds one ResponseFile for each acknowledgement file entry, in entry order, with name,
     * size, mapped file state, and error and checksum when present. fileStatusesChanged maps an
     * earlier file name (key) to the current one (value). A file whose current name appears as a
     * value gets that key as its original filename.
     */
    private static List<ResponseFile> createResponseInfo(AcknowledgementPart ack,
            Map<String, String> fileStatusesChanged) {
        List<ResponseFile> responseFiles = new ArrayList<>();
        for (ResponseFileEntry responseFileEntry : ack.getResponseFiles()) {
            ResponseFile responseFile = new ResponseFile();
            responseFile.setFilename(responseFileEntry.getFileName());
            responseFile.setSize(responseFileEntry.getSize().longValue());
            responseFile.setState(ProtoToXmlEnumMapper.xmlFileStateToProtoFileState(responseFileEntry.getStatus()));
            if (responseFileEntry.getError() != null) {
                responseFile.setError(responseFileEntry.getError());
            }
            if (responseFileEntry.getChecksum() != null) {
                responseFile.setChecksum(responseFileEntry.getChecksum());
            }

            // Linear search over the map for every file, stopping at the first match. For example,
            // with {"a.dat" -> "a.zip"} and an entry named "a.zip", the message gets
            // originalFilename "a.dat". Entries with a null value never match, and unmatched files
            // carry no original name.
            if (fileStatusesChanged != null) {
                for (Map.Entry<String, String> fileMapping : fileStatusesChanged.entrySet()) {
                    if (fileMapping.getValue() != null) {
                        if (fileMapping.getValue().equals(responseFileEntry.getFileName())) {
                            responseFile.setOriginalFilename(fileMapping.getKey());
                            break;
                        }
                    }
                }
            }
            responseFiles.add(responseFile);
        }
        return responseFiles;
    }

    /**
     * Records a follow-up request of the given type that belongs to an existing request. It copies
     * subtype, mission and domain from that request and stores requestObject as XML in the raw
     * request column. It inserts the request row and its acknowledgement, then notifies if
     * hasToBeNotified says so, and returns the acknowledgement. The username argument only becomes
     * the owner of the new row.
     */
    public AcknowledgementPart createMetaRequest(String requestId, RequestType requestType, Object requestObject,
            String username) throws EddsException {
        // Throws RequestIdNotFoundException when the referenced request is missing, before
        // anything is written.
        Request currentRequest = getRequestWithoutBlob(requestId);
        String subType = currentRequest.getRequestSubType();
        String mission = currentRequest.getMission();
        String domain = currentRequest.getDomain();
        RequestId metaId = new RequestId(requestType, subType, mission, domain);
        RequestWithBLOBs metaRequest = new RequestWithBLOBs();
        metaRequest.setRequestId(metaId.toString());
        metaRequest.setRequestType(requestType.name());
        metaRequest.setRequestSubType(subType);
        metaRequest.setMission(mission);
        metaRequest.setDomain(domain);
        // Creation and scheduled execution time both come from the new id's Unix time, converted
        // to microseconds. The new request therefore sorts by the moment its id was created.
        metaRequest.setCreationTime(toDbTimestamp(metaId.getUnixTime()));
        metaRequest.setScheduledExecutionTime(toDbTimestamp(metaId.getUnixTime()));
        metaRequest.setUsername(username);
        metaRequest.setPriority(1);
        metaRequest.setCurrentState(State.SUBMITTED.name());
        metaRequest.setRawRequest(XmlUtility.getInstance().toXml(requestObject));
        AcknowledgementPart acknowledgement = ackHelper.createMetaAcknowledgement(metaRequest);
        // The request row is inserted before the acknowledgement is upserted. The same order is
        // kept in insertRequest and manageAccount.
        requestMapper.insert(metaRequest);
        ackMapper.insertOrUpdate(acknowledgement);
        // The new row is in SUBMITTED state, so hasToBeNotified is true for batch, account,
        // delete-request and delete-data types. Mail is addressed with the original request's
        // user, mission and role, not with the username argument.
        if (hasToBeNotified(metaRequest)) {
            ackHelper.notify(currentRequest.getUsername(), currentRequest.getMission(), currentRequest.getUserRole(),
                    acknowledgement);
        }
        return acknowledgement;
    }

    /**
     * Lists one user's requests whose scheduled execution time lies in the inclusive [from, to]
     * window; either bound may be null. Additional filter fields are combined by
     * createExampleFromFilter, and selectWithLimit caps the row count.
     */
    public List<Request> getJobs(String username, Date from, Date to, JobsFilter filter) throws EddsException {

        // The base filter is applied to every OR branch that createExampleFromFilter creates. Each
        // branch therefore keeps the username and time restriction, and OR mode can never return
        // another user's rows.
        Consumer<RequestExample.Criteria> baseFilter = new Consumer<RequestExample.Criteria>() {
            @Override
            public void accept(Criteria criteria) {
                criteria.andUsernameEqualTo(username);
                addExecutionFilterToCriteria(from, to, criteria);
            }
        };
        RequestExample request = createExampleFromFilter(baseFilter, filter);
        return selectWithLimit(filter, request);
    }

    /**
     * Turns a JobsFilter into a RequestExample ordered by scheduled_execution_time, descending
     * unless the filter gives a direction. In OR mode each non-empty filter field becomes its own
     * criteria group, and every group also receives baseFilter. In the default AND mode all fields
     * go into one group together with baseFilter. The list getters on the filter are expected to
     * return non-null lists.
     */
    private RequestExample createExampleFromFilter(Consumer<RequestExample.Criteria> baseFilter, JobsFilter filter) {
        RequestExample request = new RequestExample();
        Direction limitDirection = filter != null && filter.getDirection() != null ? filter.getDirection()
                : Direction.DESC;
        request.setOrderByClause("scheduled_execution_time " + limitDirection.value());

        if (filter != null) {
            // Example: missions [M1] and status [ACTIVE] in OR mode give (mission IN (M1) AND
            // base) OR (current_state IN ('ACTIVE') AND base). A row needs to satisfy only one
            // field, but always the base conditions.
            if (filter.getFilterType() != null && filter.getFilterType() == FilterType.OR) {
                if (!filter.getMissionId().isEmpty()) {
                    RequestExample.Criteria criteria = request.or();
                    criteria.andMissionIn(filter.getMissionId());
                    baseFilter.accept(criteria);
                }
                if (!filter.getDomainId().isEmpty()) {
                    RequestExample.Criteria criteria = request.or();
                    criteria.andDomainIn(filter.getDomainId());
                    baseFilter.accept(criteria);
                }
                if (!filter.getRequestType().isEmpty()) {
                    RequestExample.Criteria criteria = request.or();
                    criteria.andRequestTypeIn(filter.getRequestType());
                    baseFilter.accept(criteria);
                }
                // A "*" in the request id pattern becomes the SQL LIKE wildcard "%", so "BR*"
                // matches every id starting with BR. An empty id is ignored.
                if (filter.getRequestId() != null && !filter.getRequestId().equals("")) {
                    RequestExample.Criteria criteria = request.or();
                    criteria.andRequestIdLike(filter.getRequestId().replace("*", "%"));
                    baseFilter.accept(criteria);
                }
                if (!filter.getSubType().isEmpty()) {
                    RequestExample.Criteria criteria = request.or();
                    criteria.andRequestSubTypeIn(filter.getSubType());
                    baseFilter.accept(criteria);
                }
                if (!filter.getStatus().isEmpty()) {
                    RequestExample.Criteria criteria = request.or();
                    // Status and datasource values are compared by enum constant name, which is
                    // how they are stored in the request row.
                    List<String> states = filter.getStatus().stream()
                            .map(new Function<State, String>() {
                                @Override
                                public String apply(State s) {
                                    return s.name();
                                }
                            }).collect(Collectors.toList());
                    criteria.andCurrentStateIn(states);
                    baseFilter.accept(criteria);
                }
                if (!filter.getDatasource().isEmpty()) {
                    RequestExample.Criteria criteria = request.or();
                    List<String> datasources = filter.getDatasource().stream()
                            .map(new Function<DataSource, String>() {
                                @Override
                                public String apply(DataSource s) {
                                    return s.name();
                                }
                            }).collect(Collectors.toList());
                    criteria.andDatasourceIn(datasources);
                    baseFilter.accept(criteria);
                }
                if (!filter.getUserName().isEmpty()) {
                    RequestExample.Criteria criteria = request.or();
                    criteria.andUsernameIn(filter.getUserName());
                    baseFilter.accept(criteria);
                }
            } else {
                // AND mode: one criteria group, so a row has to satisfy every supplied field plus
                // the base filter. If no field is set, the group holds only the base filter.
                RequestExample.Criteria criteria = request.createCriteria();
                if (!filter.getMissionId().isEmpty()) {
                    criteria.andMissionIn(filter.getMissionId());
                }
                if (!filter.getDomainId().isEmpty()) {
                    criteria.andDomainIn(filter.getDomainId());
                }
                if (!filter.getRequestType().isEmpty()) {
                    criteria.andRequestTypeIn(filter.getRequestType());
                }
                if (filter.getRequestId() != null && !filter.getRequestId().equals("")) {
                    criteria.andRequestIdLike(filter.getRequestId().replace("*", "%"));
                }
                if (!filter.getSubType().isEmpty()) {
                    criteria.andRequestSubTypeIn(filter.getSubType());
                }
                if (!filter.getStatus().isEmpty()) {
                    List<String> states = filter.getStatus().stream()
                            .map(new Function<State, String>() {
                                @Override
                                public String apply(State s) {
                                    return s.name();
                                }
                            }).collect(Collectors.toList());
                    criteria.andCurrentStateIn(states);
                }
                if (!filter.getDatasource().isEmpty()) {
                    List<String> datasources = filter.getDatasource().stream()
                            .map(new Function<DataSource, String>() {
                                @Override
                                public String apply(DataSource s) {
                                    return s.name();
                                }
                            }).collect(Collectors.toList());
                    criteria.andDatasourceIn(datasources);
                }
                if (!filter.getUserName().isEmpty()) {
                    criteria.andUsernameIn(filter.getUserName());
                }
                baseFilter.accept(criteria);
            }
        }
        // Reached with a null filter, or in OR mode with every field empty. Without this group the
        // query would have no WHERE clause and would ignore the base filter, for example returning
        // every user's jobs from getJobs.
        if (request.getOredCriteria().isEmpty()) {
            Criteria criteria = request.createCriteria();
            baseFilter.accept(criteria);
        }
        return request;
    }

    /**
     * Both bounds are inclusive and converted to microseconds before comparison. A null bound adds
     * no condition, so two nulls leave the execution time unrestricted.
     */
    private void addExecutionFilterToCriteria(Date from, Date to, RequestExample.Criteria criteria) {
        if (from != null) {
            criteria.andScheduledExecutionTimeGreaterThanOrEqualTo(toDbTimestamp(from));
        }

        if (to != null) {
            criteria.andScheduledExecutionTimeLessThanOrEqualTo(toDbTimestamp(to));
        }
    }

    /**
     * A positive limit fetches only the first N rows in the example's order, through RowBounds at
     * offset 0. A null filter or a limit of 0 or less returns every matching row.
     */
    private List<Request> selectWithLimit(JobsFilter filter, RequestExample request) {
        Integer limit = filter != null && filter.getLimit() > 0 ? filter.getLimit() : null;

        if (limit == null) {
            return requestMapper.selectByExample(request);
        } else {
            RowBounds rowbounds = new RowBounds(0, limit);
            return requestMapper.selectByExampleWithRowbounds(request, rowbounds);
        }

    }

    /**
     * Returns server log entries with log dates in the inclusive [from, to] range, converted to
     * SystemLog messages with a fixed source label. Rows are fetched through RowBounds paging when
     * either paging argument is given.
     */
    public List<SystemLog> getEddsServerLogs(List<String> missions, Date from, Date to, Integer startFrom,
            Integer rowLimit) {
        List<SystemLog> logs = new ArrayList<>();
        EddsServerLogsExample eddsServerLogQuery = new EddsServerLogsExample();
        // With missions given, two OR groups are built: entries of those missions, and entries
        // that have no mission. Mission-less entries are therefore always included. Without
        // missions, only mission-less entries are returned.
        if (missions != null && !missions.isEmpty()) {
            eddsServerLogQuery.createCriteria().andLogDateGreaterThanOrEqualTo(from).andLogDateLessThanOrEqualTo(to)
                    .andMissionNameIn(missions);
            eddsServerLogQuery.or(eddsServerLogQuery.createCriteria().andLogDateGreaterThanOrEqualTo(from)
                    .andLogDateLessThanOrEqualTo(to).andMissionNameIsNull());
        } else {
            eddsServerLogQuery.createCriteria().andLogDateGreaterThanOrEqualTo(from).andLogDateLessThanOrEqualTo(to)
                    .andMissionNameIsNull();
        }

        RowBounds rowBounds = null;
        // Paging is used as soon as either argument is set. A null or negative start becomes 0,
        // and a null or non-positive limit becomes Integer.MAX_VALUE. For example, startFrom null
        // and rowLimit 50 give RowBounds(0, 50), and startFrom 100 with rowLimit null gives
        // RowBounds(100, Integer.MAX_VALUE).
        if (startFrom != null || rowLimit != null) {
            int offset = startFrom != null && startFrom >= 0 ? startFrom : 0;
            int limit = rowLimit != null && rowLimit > 0 ? rowLimit : Integer.MAX_VALUE;
            rowBounds = new RowBounds(offset, limit);
        }

        List<EddsServerLogs> eddsServerLogs;
        if (rowBounds != null) {
            eddsServerLogs = eddsServerLogsMapper.selectByExampleWithRowbounds(eddsServerLogQuery, rowBounds);
        } else {
            eddsServerLogs = eddsServerLogsMapper.selectByExample(eddsServerLogQuery);
        }

        // Only non-null columns are copied into the message. The log date is sent as epoch
        // milliseconds taken from the stored Date.
        for (EddsServerLogs log : eddsServerLogs) {
            SystemLog syslog = new SystemLog();
            if (log.getMissionName() != null) {
                syslog.setMissionName(log.getMissionName());
            }

            if (log.getRequestId() != null) {
                syslog.setRequestId(log.getRequestId());
            }

            if (log.getLogDate() != null) {
                syslog.setLogDate(log.getLogDate().getTime());
            }

            if (log.getLocation() != null) {
                syslog.setLocation(log.getLocation());
            }

            if (log.getLogLevel() != null) {
                syslog.setLogLevel(log.getLogLevel());
            }

            if (log.getMessage() != null) {
                syslog.setMessage(log.getMessage());
            }

            if (log.getStackTrace() != null) {
                syslog.setStackTrace(log.getStackTrace());
            }

            syslog.setSource("EDDS Server");
            logs.add(syslog);
        }

        return logs;
    }

    /**
     * Same paging rules and message mapping as getEddsServerLogs. Selection is by the inclusive
     * log-date range only, and entries carry no mission or request id.
     */
    public List<SystemLog> getEddsWebServerLogs(List<String> missions, Date from, Date to, Integer startFrom,
            Integer rowLimit) {
        List<SystemLog> logs = new ArrayList<>();

        RowBounds rowBounds = null;
        if (startFrom != null || rowLimit != null) {
            int offset = startFrom != null && startFrom >= 0 ? startFrom : 0;
            int limit = rowLimit != null && rowLimit > 0 ? rowLimit : Integer.MAX_VALUE;
            rowBounds = new RowBounds(offset, limit);
        }

        EddsWebServerLogsExample eddsWebServerLogQuery = new EddsWebServerLogsExample();
        eddsWebServerLogQuery.createCriteria().andLogDateGreaterThanOrEqualTo(from).andLogDateLessThanOrEqualTo(to);
        List<EddsWebServerLogs> eddsWebServerLogs;
        if (rowBounds != null) {
            eddsWebServerLogs = eddsWebServerLogsMapper.selectByExampleWithRowbounds(eddsWebServerLogQuery, rowBounds);
        } else {
            eddsWebServerLogs = eddsWebServerLogsMapper.selectByExample(eddsWebServerLogQuery);
        }

        for (EddsWebServerLogs log : eddsWebServerLogs) {
            SystemLog syslog = new SystemLog();
            if (log.getLogDate() != null) {
                syslog.setLogDate(log.getLogDate().getTime());
            }

            if (log.getLocation() != null) {
                syslog.setLocation(log.getLocation());
            }

            if (log.getLogLevel() != null) {
                syslog.setLogLevel(log.getLogLevel());
            }

            if (log.getMessage() != null) {
                syslog.setMessage(log.getMessage());
            }

            if (log.getStackTrace() != null) {
                syslog.setStackTrace(log.getStackTrace());
            }

            syslog.setSource("EDDS Web Server");
            logs.add(syslog);
        }

        return logs;
    }

    /**
     * Same paging rules and message mapping as getEddsWebServerLogs, read from the
     * delivery-manager log table and labelled with its own source string.
     */
    public List<SystemLog> getDeliveryManagerLogs(List<String> missions, Date from, Date to, Integer startFrom,
            Integer rowLimit) {
        List<SystemLog> logs = new ArrayList<>();

        RowBounds rowBounds = null;
        if (startFrom != null || rowLimit != null) {
            int offset = startFrom != null && startFrom >= 0 ? startFrom : 0;
            int limit = rowLimit != null && rowLimit > 0 ? rowLimit : Integer.MAX_VALUE;
            rowBounds = new RowBounds(offset, limit);
        }
        DeliveryManagerLogsExample deliveryManagerLogQuery = new DeliveryManagerLogsExample();
        deliveryManagerLogQuery.createCriteria().andLogDateGreaterThanOrEqualTo(from).andLogDateLessThanOrEqualTo(to);
        List<DeliveryManagerLogs> deliveryManagerLogs;
        if (rowBounds != null) {
            deliveryManagerLogs = deliveryManagerLogsMapper.selectByExampleWithRowbounds(deliveryManagerLogQuery,
                    rowBounds);
        } else {
            deliveryManagerLogs = deliveryManagerLogsMapper.selectByExample(deliveryManagerLogQuery);
        }

        for (DeliveryManagerLogs log : deliveryManagerLogs) {
            SystemLog syslog = new SystemLog();
            if (log.getLogDate() != null) {
                syslog.setLogDate(log.getLogDate().getTime());
            }

            if (log.getLocation() != null) {
                syslog.setLocation(log.getLocation());
            }

            if (log.getLogLevel() != null) {
                syslog.setLogLevel(log.getLogLevel());
            }

            if (log.getMessage() != null) {
                syslog.setMessage(log.getMessage());
            }

            if (log.getStackTrace() != null) {
                syslog.setStackTrace(log.getStackTrace());
            }

            syslog.setSource("Delivery Manager");
            logs.add(syslog);
        }

        return logs;
    }

    /**
     * Deletes log rows older than oldestDate from all three log tables in batches through the
     * custom delete queries, logging a total per table. A table's loop ends once a batch deletes
     * fewer rows than loopSize. loopSize is expected to be positive, because that is the only way
     * a zero-row batch can end the loop.
     */
    public void checkAndRemoveOldLogs(Date oldestDate, int loopSize) {
        Map<String, Object> map = new HashMap<>();
        map.put(TIME_STR, oldestDate);
        map.put(LIMIT_STR, loopSize);

        // loop until a delete step removes fewer records than the loop size
        int eddsServerRecsDeleted = Integer.MAX_VALUE;
        int deletedLogsCount = 0;
        // Seeding the counter with Integer.MAX_VALUE makes the first delete always run. For
        // example, with loopSize 1000, batches of 1000, 1000 and 350 stop after the third call and
        // log 2350.
        while (eddsServerRecsDeleted >= loopSize) {
            eddsServerRecsDeleted = eddsLogsCustomQuery.deleteEddsServerLogs(map);
            deletedLogsCount += eddsServerRecsDeleted;
        }
        logger.info("Deleted " + deletedLogsCount + " old EDDS Server logs");

        // repeat for EDDS Web Server logs
        int eddsWebServerRecsDeleted = Integer.MAX_VALUE;
        deletedLogsCount = 0;
        while (eddsWebServerRecsDeleted >= loopSize) {
            eddsWebServerRecsDeleted = eddsLogsCustomQuery.deleteEddsWebServerLogs(map);
            deletedLogsCount += eddsWebServerRecsDeleted;
        }
        logger.info("Deleted " + deletedLogsCount + " old EDDS Web Server logs");

        // repeat for Delivery Manager logs
        int deliveryManagerRecsDeleted = Integer.MAX_VALUE;
        deletedLogsCount = 0;
        while (deliveryManagerRecsDeleted >= loopSize) {
            deliveryManagerRecsDeleted = eddsLogsCustomQuery.deleteDeliveryManagerLogs(map);
            deletedLogsCount += deliveryManagerRecsDeleted;
        }
        logger.info("Deleted " + deletedLogsCount + " old Delivery Manager logs");
    }

    /**
     * Parameter keys read by the custom delete queries, so they must match the names used in those
     * mapped statements.
     */
    private static final String TIME_STR = "time";
    private static final String LIMIT_STR = "limit";

    /**
     * Selects finished requests for cleanup. A row qualifies if its completion time is strictly
     * before oldestDate, or if it has no completion time and was created at or before oldestDate.
     * Both branches require a state from COMPLETED_STATUSES, and both times are compared in
     * microseconds.
     */
    public List<Request> getOldRequests(Date oldestDate) {
        // get old requests whose request completion time is below the oldestDate
        RequestExample requestsQuery = new RequestExample();
        requestsQuery.createCriteria().andCompletionTimeLessThan(toDbTimestamp(oldestDate))
                .andCurrentStateIn(COMPLETED_STATUSES);

        // get old requests created before the oldestDate with a request completion time
        // that is null
        requestsQuery.or().andCreationTimeLessThanOrEqualTo(toDbTimestamp(oldestDate))
                .andCurrentStateIn(COMPLETED_STATUSES).andCompletionTimeIsNull();

        // Rows come without BLOB columns. Nothing is deleted here; callers act on the returned
        // list.
        List<Request> requests = requestMapper.selectByExample(requestsQuery);

        return requests;
    }

    /**
     * Schedules a batch request into one or more request rows. For each row it inserts the row,
     * upserts its acknowledgement, links it to a scheduled-job group when there is more than one
     * row, optionally sends mail and publishes a status message. The returned map pairs each
     * stored row, whose generated id is now filled, with its per-schedule message part.
     */
    public Map<RequestWithBLOBs, RequestMessagePart> insertRequest(RequestMessagePart requestMessagePart,
            Integer priority) throws EddsException {
        Map<RequestWithBLOBs, RequestMessagePart> schedules = scheduler.schedule(requestMessagePart, priority);
        Map<RequestWithBLOBs, RequestMessagePart> schedulesWithId = new HashMap<>();
        Integer scheduledJobId = null;
        boolean scheduledJob = false;

        // A group id is created only when scheduling yields two or more rows. Inserting an empty
        // ScheduledJobIds record is how the id is obtained: the mapper is relied on to write the
        // generated key back, which getId then reads. A single-row schedule gets no group.
        if (schedules.size() > 1) {
            ScheduledJobIds scheduledJobIdRec = new ScheduledJobIds();
            scheduledJobIdsMapper.insert(scheduledJobIdRec);
            scheduledJobId = scheduledJobIdRec.getId();
            scheduledJob = true;
        }

        for (Map.Entry<RequestWithBLOBs, RequestMessagePart> scheduleEntry : schedules.entrySet()) {
            RequestWithBLOBs schedule = scheduleEntry.getKey();
            RequestMessagePart newRequestMessagePart = scheduleEntry.getValue();
            // The datasource always comes from the original message part, not from the
            // per-schedule part. When that part holds no usable data request, it becomes the empty
            // string.
            setDataSourceFromRequestMessagePart(schedule, requestMessagePart);
            // The insert is also expected to fill the row's generated id, which the mapping record
            // below needs. The mapping must therefore be inserted after this call.
            requestMapper.insert(schedule);
            // The acknowledgement is built from the original message part. Every schedule row
            // therefore gets an acknowledgement derived from the same request content.
            AcknowledgementPart acknowledgementPart = AcknowledgementHelper.createAcknowledgement(schedule,
                    requestMessagePart);
            ackMapper.insertOrUpdate(acknowledgementPart);

            schedulesWithId.put(schedule, newRequestMessagePart);
            if (scheduledJob) {
                ScheduledJobMappingsKey scheduleJobMappingRec = new ScheduledJobMappingsKey();
                scheduleJobMappingRec.setScheduledJobId(scheduledJobId);
                scheduleJobMappingRec.setRequestId(schedule.getId());
                scheduledJobMappingsMapper.insert(scheduleJobMappingRec);
            }

            if (hasToBeNotified(schedule)) {
                ackHelper.notify(schedule.getUsername(), schedule.getMission(), schedule.getUserRole(),
                        acknowledgementPart);
            }

            // publish the status update
            Map<String, Object> header = new HashMap<>();
            header.put("UserName", schedule.getUsername());
            header.put("MISSION_NAME", schedule.getMission());
            // Every stored row is published as a RequestInfo message addressed by UserName and
            // MISSION_NAME headers, whatever hasToBeNotified decided about mail.
            messageSender.send(true, false, "esa.egos.edds.updates.status",
                    createRequestInfo(schedule, acknowledgementPart).toFramedByteArray(), header);
        }
        return schedulesWithId;
    }

    /**
     * Stream counterpart of insertRequest. Each scheduled row gets its datasource from its own
     * per-schedule part, and every row is published. Unlike the batch path, no scheduled-job group
     * is created and no email notification is attempted.
     */
    public Map<RequestWithBLOBs, StreamRequestMessagePart> insertRequest(
            StreamRequestMessagePart streamRequestMessagePart, Integer priority) throws EddsException {
        Map<RequestWithBLOBs, StreamRequestMessagePart> schedules = scheduler.schedule(streamRequestMessagePart,
                priority);
        Map<RequestWithBLOBs, StreamRequestMessagePart> schedulesWithId = new HashMap<>();

        for (Map.Entry<RequestWithBLOBs, StreamRequestMessagePart> scheduleEntry : schedules.entrySet()) {
            RequestWithBLOBs schedule = scheduleEntry.getKey();
            StreamRequestMessagePart newStreamRequestMessagePart = scheduleEntry.getValue();

            // The chain of getters reaching the data source is expected to be non-null, since
            // there is no fallback like the one in setDataSourceFromRequestMessagePart.
            String dataSource = newStreamRequestMessagePart.getStreamRequest().getStreamDataRequest().getDataSource()
                    .name();
            schedule.setDatasource(dataSource);

            requestMapper.insert(schedule);
            AcknowledgementPart acknowledgementPart = AcknowledgementHelper.createAcknowledgement(schedule,
                    streamRequestMessagePart);
            ackMapper.insertOrUpdate(acknowledgementPart);
            schedulesWithId.put(schedule, newStreamRequestMessagePart);

            // publish the status update
            Map<String, Object> header = new HashMap<>();
            header.put("UserName", schedule.getUsername());
            header.put("MISSION_NAME", schedule.getMission());
            messageSender.send(true, false, "esa.egos.edds.updates.status",
                    createRequestInfo(schedule, acknowledgementPart).toFramedByteArray(), header);
        }

        return schedulesWithId;
    }

    /**
     * Records an account request as a SUBMITTED row with priority 1 and stores the whole message
     * as XML. It upserts its acknowledgement and returns the new request id. No mission is set on
     * the row, which is why getRequestsStatistics looks for account requests among rows with a
     * null mission.
     */
    public String manageAccount(AccountRequestMessagePart request) throws EddsException {
        AccountRequest accountRequest = request.getAccountRequest();
        User user = request.getUser();
        RequestId accountRequestId = new RequestId(RequestType.AccountRequest, user.getUserName());

        RequestWithBLOBs requestAccount = new RequestWithBLOBs();
        requestAccount.setRequestId(accountRequestId.toString());
        requestAccount.setRequestType(RequestType.AccountRequest.name());
        // The subtype is the name of whichever choice is set inside the account request, as
        // resolved by Utility.getChoiceType.
        requestAccount.setRequestSubType(Utility.getChoiceType(accountRequest));
        requestAccount.setCreationTime(toDbTimestamp(accountRequestId.getUnixTime()));
        requestAccount.setScheduledExecutionTime(toDbTimestamp(accountRequestId.getUnixTime()));
        requestAccount.setUsername(user.getUserName());
        requestAccount.setPriority(1);
        requestAccount.setCurrentState(State.SUBMITTED.name());
        requestAccount.setRawRequest(XmlUtility.getInstance().toXml(request));
        AcknowledgementPart acknowledgement = ackHelper.createAcknowledgement(requestAccount, request);
        requestMapper.insert(requestAccount);
        ackMapper.insertOrUpdate(acknowledgement);

        // The row is SUBMITTED, so hasToBeNotified is true for this type. Mail uses the message's
        // mission id and the user's role.
        if (hasToBeNotified(requestAccount)) {
            ackHelper.notify(user.getUserName(), request.getMissionId(), user.getRole(), acknowledgement);
        }
        return requestAccount.getRequestId();
    }

    /**
     * Decides whether an email notification is sent from the row's type, subtype and state
     * strings. For example, a batch request in ACTIVE sends nothing and one in DELIVERED sends
     * mail. A DeleteRequest in QUEUED sends nothing and one in SUBMITTED sends mail. A
     * StreamRequest never matches any list, so it never sends mail.
     */
    private boolean hasToBeNotified(RequestWithBLOBs request) {
        boolean hasToBeNotified = false;

        String type = request.getRequestType();
        String subtype = request.getRequestSubType();
        String state = request.getCurrentState();

        hasToBeNotified = BATCH_EMAIL_NOTIFICATION_TYPES.contains(type)
                && !BATCH_NO_NOTIFICATION_STATES.contains(state);
        // SERVER_COMPLETED is excluded for batch requests by the first term, and this term brings
        // it back only for the archive-subscription subtype. A batch request of another subtype in
        // that state sends no mail.
        hasToBeNotified |= BATCH_EMAIL_NOTIFICATION_TYPES.contains(type)
                && DataAccessDataElement.ARCHIVE_SUBSCRIPTION.value().equals(subtype)
                && State.SERVER_COMPLETED.name().equals(state);
        hasToBeNotified |= PROCESS_EMAIL_NOTIFICATION_TYPES.contains(type)
                && !PROCESS_NO_NOTIFICATION_STATES.contains(state);
        return hasToBeNotified;
    }

    /**
     * Writes an updated acknowledgement back to the request row and its stored acknowledgement and
     * response files, then sends mail, status and quota notifications as needed.
     * fileStatusesChanged must not be null, since its isEmpty is called unconditionally.
     * removedFiles may be null or empty.
     */
    protected void updateRequest(final AcknowledgementPart acknowledgement,
            final Map<String, String> fileStatusesChanged, List<String> removedFiles) throws EddsException {
        String jobId = acknowledgement.getRequestId();
        String username = acknowledgement.getUser().getUserName();
        RequestExample query = new RequestExample();
        query.createCriteria().andRequestIdEqualTo(jobId);
        List<RequestWithBLOBs> requests = requestMapper.selectByExampleWithBLOBs(query);

        // Only the first row with this request id is updated. With no row, the method throws
        // before anything is written.
        if (requests.isEmpty()) {
            throw new RequestIdNotFoundException(
                    "Not able to find the job: " + jobId + " for the user: " + username);
        }

        // only the first request matching the given jobId is used
        RequestWithBLOBs currentRequest = requests.get(0);

        // for batch request:
        // publish quota changed once when the state changes from active to something else
        // or if one or more files changed state
        boolean notifyQuotaChanged = (State.ACTIVE.name().equals(currentRequest.getCurrentState())
                && !State.ACTIVE.equals(acknowledgement.getState()))
                && currentRequest.getRequestType().equals(RequestType.BatchRequest.name());

        // publish the status update when the state changes or if one or more files change state
        boolean statusChanged = !currentRequest.getCurrentState().equals(acknowledgement.getState().name());
        // Both flags above compare against the stored state, so they must be computed before this
        // overwrite. notifyQuotaChanged is true only for a batch request leaving ACTIVE: for
        // example, ACTIVE to DELIVERED sets it, and QUEUED to DELIVERED does not.
        currentRequest.setCurrentState(acknowledgement.getState().name());

        // A null or empty error leaves any earlier error on the row untouched, so an update
        // without an error does not clear it.
        if (acknowledgement.getError() != null && !acknowledgement.getError().isEmpty()) {
            currentRequest.setError(acknowledgement.getError());
        }

        if (acknowledgement.getRetries() != null) {
            currentRequest.setAttemptsCount(acknowledgement.getRetries().intValue());
        }

        // The current time is stamped into the acknowledgement, both as an XML time and as a
        // day-of-year string, and into the row. This happens only when the new state is finished,
        // the acknowledgement asks for a completion time, and the state is not
        // DELIVERED_RESP_DELETED. Therefore deleting a response later keeps the original
        // completion time.
        if (COMPLETED_STATUSES.contains(acknowledgement.getState().name())) {
            if (acknowledgement.isRequestCompletionTimeRequired()) {
                if (!acknowledgement.getState().name().equals(State.DELIVERED_RESP_DELETED.name())) {
                    // set completion time unless the state changed to DELIVERED_RESP_DELETED
                    AbsoluteTime currentTime = new AbsoluteTime();
                    XMLGregorianCalendar completionTime = TimeUtility.absToXml(
                            currentTime);
                    acknowledgement.setCompletionTime(completionTime);
                    acknowledgement.setCompletionDOYTime(currentTime.toString(DateFormat.ASCII_B));
                    currentRequest.setCompletionTime(
                            toDbTimestamp(completionTime.toGregorianCalendar().getTime()));
                }
            }
        }

        // The data size is the sum of all response file sizes in the acknowledgement. It is
        // recomputed on every update, so files removed from the acknowledgement no longer count.
        BigInteger sum = BigInteger.ZERO;
        for (ResponseFileEntry entry : acknowledgement.getResponseFiles()) {
            sum = sum.add(entry.getSize());
        }
        currentRequest.setSizeOfData(sum.intValue());

        if (acknowledgement.getRetrievedSamples() != null) {
            currentRequest.setSamplesCount(acknowledgement.getRetrievedSamples().intValue());
        }

        if (acknowledgement.getFilteredSamples() != null) {
            currentRequest.setFilteredSamplesCount(acknowledgement.getFilteredSamples().intValue());
        }

        // Copies whatever completion time the acknowledgement now holds, whether just stamped
        // above or already present, so the row keeps a completion time that was set earlier.
        if (acknowledgement.getCompletionTime() != null) {
            currentRequest.setCompletionTime(toDbTimestamp(acknowledgement.getCompletionTime().toGregorianCalendar()
                    .getTime()));
        }

        // The request row is written first, then the acknowledgement and its response files. Files
        // are upserted only when the list is non-empty, and names in removedFiles are then deleted
        // for this row id.
        requestMapper.updateByPrimaryKeyWithBLOBs(currentRequest);
        ackMapper.insertOrUpdate(acknowledgement);
        if (!acknowledgement.getResponseFiles().isEmpty()) {
            ackMapper.insertOrUpdateResponseFiles(currentRequest.getId(), acknowledgement.getResponseFiles());
        }
        if (removedFiles != null && !removedFiles.isEmpty()) {
            ackMapper.removeResponseFiles(currentRequest.getId(), removedFiles);
        }
        if (hasToBeNotified(currentRequest)) {
            ackHelper.notify(currentRequest.getUsername(), currentRequest.getMission(),
                    currentRequest.getUserRole(), acknowledgement);
        }

        // A status message goes out when the state changed or any file was renamed. The map is
        // passed on so clients can match renamed files to their original names.
        if (statusChanged || !fileStatusesChanged.isEmpty()) {
            // publish the status update
            Map<String, Object> header = new HashMap<>();
            header.put("UserName", currentRequest.getUsername());
            header.put("MISSION_NAME", currentRequest.getMission());
            messageSender.send(true, false, "esa.egos.edds.updates.status",
                    createRequestInfo(currentRequest, acknowledgement, fileStatusesChanged).toFramedByteArray(),
                    header);
        }

        // A quota update is sent when a batch request left ACTIVE, or when any file changed, since
        // either can change the space a user occupies.
        if (notifyQuotaChanged || !fileStatusesChanged.isEmpty()) {
            quotaLookupHelper.notifyQuotaUpdate(currentRequest.getMission(), currentRequest.getUsername());
        }
    }

    /**
     * Sets a delivery state and error text through the regular acknowledgement update, so all
     * persistence and notification rules of updateRequest apply. The method returns true whenever
     * no exception is thrown.
     */
    public boolean updateDeliveryState(String requestId, State state, String stackTrace) throws EddsException {
        UpdateAckRequest updateReq = new UpdateAckRequest();
        updateReq.setState(state);
        updateReq.setError(stackTrace);
        // For DELIVERED_RESP_DELETED the completion time is not required, so the completion time
        // recorded at delivery stays as it was.
        if (State.DELIVERED_RESP_DELETED.name().equals(state.name())) {
            updateReq.setRequestCompletionTimeRequired(false);
        }

        updateAcknowledgement(requestId, updateReq);

        return true;
    }

    /**
     * Loads the stored acknowledgement and lets UpdateAckProcessor apply the request to it; the
     * processor returns a map of earlier file names to new ones. Files present before but gone
     * afterwards are deleted from storage. Synchronization keeps two updates through this instance
     * from interleaving between load and write.
     */
    public synchronized void updateAcknowledgement(String requestId, UpdateAckRequest request) throws EddsException {
        AcknowledgementPart ack = getAck(requestId);
        List<String> removedFiles = getFileNames(ack);
        Map<String, String> fileStatusesChanged = updateAckProcessor.updateAcknowledgement(ack, request);
        // Before-minus-after difference of file names. For example, [a, b, c] before and [a, c, d]
        // after leaves [b] to remove.
        removedFiles.removeAll(getFileNames(ack));
        updateRequest(ack, fileStatusesChanged, removedFiles);
    }

    /**
     * File names in acknowledgement order. Duplicates are kept, and removeAll in
     * updateAcknowledgement removes every occurrence.
     */
    private List<String> getFileNames(AcknowledgementPart ack) {
        return ack.getResponseFiles().stream()
                .map(new Function<ResponseFileEntry, String>() {
                    @Override
                    public String apply(ResponseFileEntry t) {
                        return t.getFileName();
                    }
                }).collect(Collectors.toList());
    }

    /**
     * Loads the row including BLOB columns such as the raw request. If several rows share the id,
     * the first one returned is used. A missing row raises RequestIdNotFoundException.
     */
    public RequestWithBLOBs getRequestWithBlob(String requestId) throws RequestIdNotFoundException {
        RequestExample query = new RequestExample();
        query.createCriteria().andRequestIdEqualTo(requestId);

        List<RequestWithBLOBs> requests = requestMapper.selectByExampleWithBLOBs(query);
        if (requests.size() > 0) {
            return requests.get(0);
        }
        throw new RequestIdNotFoundException("Unable to find request: " + requestId);
    }

    /**
     * Same lookup as getRequestWithBlob without BLOB columns, which createMetaRequest uses to read
     * the parent request.
     */
    public Request getRequestWithoutBlob(String requestId) throws RequestIdNotFoundException, EddsException {
        RequestExample query = new RequestExample();
        query.createCriteria().andRequestIdEqualTo(requestId);

        List<Request> requests = requestMapper.selectByExample(query);
        if (requests.size() > 0) {
            return requests.get(0);
        }
        throw new RequestIdNotFoundException("Unable to find request: " + requestId);
    }

    /**
     * The ids are copied into a new ArrayList because the criteria method takes a List. The result
     * is not ordered by the input collection.
     */
    public List<Request> getRequestsWithoutBlob(Collection<String> requestIds) {
        RequestExample query = new RequestExample();
        query.createCriteria().andRequestIdIn(new ArrayList<>(requestIds));
        return requestMapper.selectByExample(query);
    }

    /**
     * Reads the stored acknowledgement and fills its day-of-year string fields before returning. A
     * missing acknowledgement raises RequestIdNotFoundException, so updateAcknowledgement stops
     * before any change.
     */
    public AcknowledgementPart getAck(String requestId) throws EddsException {
        AcknowledgementPart ack = ackMapper.getAcknowledgement(requestId);
        if (ack == null) {
            throw new RequestIdNotFoundException(
                    "Unable to find AcknowledgementPart for request: " + requestId);
        }
        populateDoyTimes(ack);
        return ack;
    }

    /**
     * The day-of-year fields are derived values: each one present is rebuilt from its XML time in
     * ASCII_B_MICRO format on every read. Times that are null leave their string field unset.
     */
    private void populateDoyTimes(AcknowledgementPart ack) {
        if (ack.getSubmissionTime() != null) {
            ack.setSubmissionDOYTime(TimeUtility.xmlToAbs(ack.getSubmissionTime()).toString(DateFormat.ASCII_B_MICRO));
        }
        if (ack.getScheduledTime() != null) {
            ack.setScheduledDOYTime(TimeUtility.xmlToAbs(ack.getScheduledTime()).toString(DateFormat.ASCII_B_MICRO));
        }
        if (ack.getCompletionTime() != null) {
            ack.setCompletionDOYTime(TimeUtility.xmlToAbs(ack.getCompletionTime()).toString(DateFormat.ASCII_B_MICRO));
        }
        if (ack.getReportCreationDate() != null) {
            ack.setReportCreationDOYDate(
                    TimeUtility.xmlToAbs(ack.getReportCreationDate()).toString(DateFormat.ASCII_B_MICRO));
        }
        if (ack.getStartTime() != null) {
            ack.setStartDOYTime(TimeUtility.xmlToAbs(ack.getStartTime()).toString(DateFormat.ASCII_B_MICRO));
        }
        if (ack.getExpiryTime() != null) {
            ack.setExpiryDOYTime(TimeUtility.xmlToAbs(ack.getExpiryTime()).toString(DateFormat.ASCII_B_MICRO));
        }
        if (ack.getFilterTimeWindow() != null) {
            if (ack.getFilterTimeWindow().getStartTime() != null) {
                ack.getFilterTimeWindow().setStartDOYTime(
                        TimeUtility.xmlToAbs(ack.getFilterTimeWindow().getStartTime()).toString(DateFormat.ASCII_B_MICRO));
            }
            if (ack.getFilterTimeWindow().getEndTime() != null) {
                ack.getFilterTimeWindow().setEndDOYTime(
                        TimeUtility.xmlToAbs(ack.getFilterTimeWindow().getEndTime()).toString(DateFormat.ASCII_B_MICRO));
            }
        }
    }

    /**
     * Returns batch and stream requests of one mission that are ACTIVE or QUEUED, already due, and
     * of one of the given subtypes.
     */
    public List<RequestWithBLOBs> getActiveRequests(String missionId, List<DataAccessDataElement> requestSubTypes) {
        List<String> activeStates = Arrays.asList(State.ACTIVE.name(), State.QUEUED.name());
        List<String> supportedRequests = Arrays.asList(RequestType.BatchRequest.name(), RequestType.StreamRequest.name());

        RequestExample example = new RequestExample();
        // getFullTime is compared directly with the stored scheduled execution time, with no
        // toDbTimestamp conversion.
        long currentTime = new AbsoluteTime().getFullTime();
        List<String> requestSubTypesValues = null;
        if (requestSubTypes != null) {
            requestSubTypesValues = new ArrayList<>();
            for (DataAccessDataElement element : requestSubTypes) {
                requestSubTypesValues.add(element.value());
            }
        }
        example.createCriteria().andMissionEqualTo(missionId).andCurrentStateIn(activeStates)
                .andScheduledExecutionTimeLessThanOrEqualTo(currentTime).andRequestTypeIn(supportedRequests)
                .andRequestSubTypeIn(requestSubTypesValues);

        return requestMapper.selectByExampleWithBLOBs(example);
    }

    /**
     * Counts a user's due ACTIVE or QUEUED batch requests for one mission and role. The matching
     * rows are loaded and the list size returned, rather than a count query. Stream requests are
     * not counted.
     */
    @Override
    public Integer getNumberOfOngoingRequests(String missionId, String userName, String roleName) {
        List<String> activeStates = Arrays.asList(State.ACTIVE.name(), State.QUEUED.name());

        RequestExample example = new RequestExample();
        long currentTime = new AbsoluteTime().getFullTime();
        example.createCriteria().andMissionEqualTo(missionId).andCurrentStateIn(activeStates)
                .andScheduledExecutionTimeLessThanOrEqualTo(currentTime)
                .andRequestTypeEqualTo(RequestType.BatchRequest.name()).andUsernameEqualTo(userName)
                .andUserRoleEqualTo(roleName);

        return requestMapper.selectByExample(example).size();
    }

    /**
     * Deletes every request row with this id. Acknowledgement and file rows are not touched here.
     */
    public void deleteRequest(String requestId) throws EddsException {
        RequestExample example = new RequestExample();
        example.createCriteria().andRequestIdEqualTo(requestId);
        requestMapper.deleteByExample(example);
    }

    /**
     * Lists every user's requests; the base filter carries only the execution window, so the
     * JobsFilter fields and limit decide the rest.
     */
    public List<Request> getAllJobs(Date from, Date to, JobsFilter filter) throws EddsException {

        Consumer<RequestExample.Criteria> baseFilter = new Consumer<RequestExample.Criteria>() {
            @Override
            public void accept(Criteria c) {
                addExecutionFilterToCriteria(from, to, c);
            }
        };
        RequestExample request = createExampleFromFilter(baseFilter, filter);
        return selectWithLimit(filter, request);
    }

    /**
     * Lists requests of the given missions. The mission restriction is in the base filter, so it
     * holds in every OR branch.
     */
    public List<Request> getMissionJobs(List<String> adminOfMissions, Date from, Date to, JobsFilter filter) {

        Consumer<RequestExample.Criteria> baseFilter = new Consumer<RequestExample.Criteria>() {
            @Override
            public void accept(Criteria c) {
                c.andMissionIn(adminOfMissions);
                addExecutionFilterToCriteria(from, to, c);
            }
        };

        RequestExample request = createExampleFromFilter(baseFilter, filter);
        return selectWithLimit(filter, request);
    }

    /**
     * Stores a log4j2 event as a delivery-manager log row. DEBUG and TRACE events are dropped. An
     * empty message is replaced by the exception's error message, or else by the logger name, so
     * the message column is always filled. The full stack trace is stored separately when a
     * throwable is attached.
     */
    public void logDeliveryManagerLogMessageInDb(Log4jLogEvent event) {
        if (event.getLevel() == Level.DEBUG || event.getLevel() == Level.TRACE) {
            return;
        }

        DeliveryManagerLogs logRecord = new DeliveryManagerLogs();

        logRecord.setLogDate(new Date(event.getTimeMillis()));
        logRecord.setLogLevel(event.getLevel().toString());
        logRecord.setLocation(event.getLoggerName());
        String message = event.getMessage().getFormattedMessage();
        if (message == null || message.isEmpty()) {
            if (event.getThrownProxy() != null) {
                // no formatted message but exception throwable
                message = Utility.extractErrorMessage(event.getThrownProxy());
            } else {
                message = event.getLoggerName();
            }
        }
        logRecord.setMessage(message);

        if (event.getThrownProxy() != null) {
            logRecord.setStackTrace(Utility.stackTraceToString(event.getThrownProxy()));
        }

        deliveryManagerLogsMapper.insert(logRecord);
    }

    /**
     * Stores a log4j2 event as a server log row, using the same level filter as above. An empty
     * message is replaced by the full stack trace, or else by the logger name. Mission name and
     * request id come from the event's context map under "missionName" and "requestId" when
     * present, which getEddsServerLogs later filters on.
     */
    public void logEddsServerLogMessageInDb(Log4jLogEvent event) {
        if (event.getLevel() == Level.DEBUG || event.getLevel() == Level.TRACE) {
            return;
        }

        EddsServerLogs logRecord = new EddsServerLogs();

        logRecord.setLogDate(new Date(event.getTimeMillis()));
        logRecord.setLogLevel(event.getLevel().toString());
        logRecord.setLocation(event.getLoggerName());
        String message = event.getMessage().getFormattedMessage();
        if (message == null || message.isEmpty()) {
            if (event.getThrownProxy() != null) {
                // no formatted message but exception throwable
                message = Utility.stackTraceToString(event.getThrownProxy());
            } else {
                message = event.getLoggerName();
            }
        }
        logRecord.setMessage(message);

        if (event.getThrownProxy() != null) {
            logRecord.setStackTrace(Utility.stackTraceToString(event.getThrownProxy()));
        }

        if (event.getContextMap().get("missionName") != null) {
            logRecord.setMissionName(event.getContextMap().get("missionName"));
        }

        if (event.getContextMap().get("requestId") != null) {
            logRecord.setRequestId(event.getContextMap().get("requestId"));
        }

        // Events from this one logger name are not stored. Insert failures are caught, so storing
        // a log row never throws to the caller: a SQLDataException only logs a short message, and
        // any other exception is logged with its stack.
        if (logRecord.getLocation() == null || !logRecord.getLocation().equals("org.apache.zookeeper.ZooKeeper")) {
            try {
                eddsServerLogsMapper.insert(logRecord);
            } catch (Exception e) {
                if (e instanceof SQLDataException) {
                    logger.error("Log message too long to insert");
                } else {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Stores a log4j2 event as a web-server log row, with the same level filter and message
     * fallback as logEddsServerLogMessageInDb. Nothing is taken from the context map, and insert
     * failures are not caught.
     */
    public void logEddsWebServerLogMessageInDb(Log4jLogEvent event) {

        if (event.getLevel() == Level.DEBUG || event.getLevel() == Level.TRACE) {
            return;
        }

        EddsWebServerLogs logRecord = new EddsWebServerLogs();

        logRecord.setLogDate(new Date(event.getTimeMillis()));
        logRecord.setLogLevel(event.getLevel().toString());
        logRecord.setLocation(event.getLoggerName());
        String message = event.getMessage().getFormattedMessage();
        if (message == null || message.isEmpty()) {
            if (event.getThrownProxy() != null) {
                // no formatted message but exception throwable
                message = Utility.stackTraceToString(event.getThrownProxy());
            } else {
                message = event.getLoggerName();
            }
        }
        logRecord.setMessage(message);

        if (event.getThrownProxy() != null) {
            logRecord.setStackTrace(Utility.stackTraceToString(event.getThrownProxy()));
        }

        eddsWebServerLogsMapper.insert(logRecord);
    }

    /**
     * Builds a usage-report query for one requester. It combines keyword filters applied by
     * reflection, an execution-time range, a user list checked against LDAP admin rights, states,
     * types and subtypes. Account requests without a mission can be added as a second OR group. A
     * failure-reason keyword is applied afterwards in Java to the returned rows.
     */
    public List<RequestWithBLOBs> getRequestsStatistics(String missionId, String userName,
            EddsUsageReport reportRequest) throws SecurityException, NoSuchMethodException, Exception {
        Operation operation = null;
        String reasonOfFailure = null;
        Operation reasonOfFailureOperation = null;
        Class<Criteria> reflectionClass = Criteria.class;
        Method methodInCriteria = null;

        RequestExample request = new RequestExample();
        RequestExample.Criteria criteria = request.createCriteria();
        TimeRange timeRange = reportRequest.getEddsUsageReportFilter().getTimeRange();
        List<EddsUsageReportFilterElement> eddsUsageReportFilterElement = reportRequest.getEddsUsageReportFilter()
                .getEddsUsageReportFilterElement();

        // Each filter element contributes only its first non-null keyword, checked in this fixed
        // order: completion day-of-year time, completion time, data size, role, submission times,
        // execution times, failure reason, retries.
        for (EddsUsageReportFilterElement filterElement : eddsUsageReportFilterElement) {
            String completionDOYTime = filterElement.getEddsUsageReportFilterKeyword().getCompletionDOYTime();
            if (completionDOYTime != null) {
                operation = filterElement.getOperation();
                // The method name is prefix plus operation suffix, looked up by exact name and
                // parameter type. For example, a completion time with OP_GTE calls
                // andCompletionTimeGreaterThanOrEqualTo(Date). A combination with no such method
                // throws NoSuchMethodException, which ends the whole report.
                methodInCriteria = reflectionClass.getDeclaredMethod(AND_COMPLETION_TIME + checkOperation(operation),
                        Date.class);
                Date completionTime = TimeUtility
                        .absToXml(new AbsoluteTime(completionDOYTime))
                        .toGregorianCalendar().getTime();
                methodInCriteria.invoke(criteria, completionTime);
            } else if (filterElement.getEddsUsageReportFilterKeyword().getCompletionTime() != null) {
                operation = filterElement.getOperation();
                methodInCriteria = reflectionClass.getDeclaredMethod(AND_COMPLETION_TIME + checkOperation(operation),
                        Date.class);
                methodInCriteria.invoke(criteria,
                        filterElement.getEddsUsageReportFilterKeyword().getCompletionTime().toGregorianCalendar()
                                .getTime());
            } else if (filterElement.getEddsUsageReportFilterKeyword().getResponseDataSize() != null) {
                operation = filterElement.getOperation();
                methodInCriteria = reflectionClass.getDeclaredMethod(AND_SIZE_OF_DATA + checkOperation(operation),
                        Integer.class);
                methodInCriteria.invoke(criteria,
                        filterElement.getEddsUsageReportFilterKeyword().getResponseDataSize().intValue());
            } else if (filterElement.getEddsUsageReportFilterKeyword().getRole() != null) {
                operation = filterElement.getOperation();
                methodInCriteria = reflectionClass.getDeclaredMethod(AND_USER_ROLE + checkOperation(operation),
                        String.class);
                methodInCriteria.invoke(criteria, filterElement.getEddsUsageReportFilterKeyword().getRole());
            } else if (filterElement.getEddsUsageReportFilterKeyword().getSubmissionDOYTime() != null) {
                Date submissionTime = TimeUtility
                        .strToDate(filterElement.getEddsUsageReportFilterKeyword().getSubmissionDOYTime());
                operation = filterElement.getOperation();
                methodInCriteria = reflectionClass.getDeclaredMethod(AND_CREATION_TIME + checkOperation(operation),
                        Date.class);
                methodInCriteria.invoke(criteria, submissionTime);
            } else if (filterElement.getEddsUsageReportFilterKeyword().getSubmissionTime() != null) {
                operation = filterElement.getOperation();
                methodInCriteria = reflectionClass.getDeclaredMethod(AND_CREATION_TIME + checkOperation(operation),
                        Date.class);
                methodInCriteria.invoke(criteria,
                        filterElement.getEddsUsageReportFilterKeyword().getSubmissionTime().toGregorianCalendar()
                                .getTime());
            } else if (filterElement.getEddsUsageReportFilterKeyword().getExecutionDOYTime() != null) {
                Date executionTime = TimeUtility
                        .strToDate(filterElement.getEddsUsageReportFilterKeyword().getExecutionDOYTime());
                operation = filterElement.getOperation();
                methodInCriteria = reflectionClass
                        .getDeclaredMethod(AND_EXECUTION_TIME + checkOperation(operation), Date.class);
                methodInCriteria.invoke(criteria, executionTime);
            } else if (filterElement.getEddsUsageReportFilterKeyword().getExecutionTime() != null) {
                operation = filterElement.getOperation();
                methodInCriteria = reflectionClass
                        .getDeclaredMethod(AND_EXECUTION_TIME + checkOperation(operation), Date.class);
                methodInCriteria.invoke(criteria,
                        filterElement.getEddsUsageReportFilterKeyword().getExecutionTime().toGregorianCalendar()
                                .getTime());
            } else if (filterElement.getEddsUsageReportFilterKeyword().getReasonOfFailure() != null) {
                // A failure reason adds no SQL condition. If several elements carry one, the last
                // reason and its operation win.
                reasonOfFailure = filterElement.getEddsUsageReportFilterKeyword().getReasonOfFailure();
                reasonOfFailureOperation = filterElement.getOperation();
                // does not generate a criteria but just a string to be used in a subsequent
                // filtering on the result list
            } else if (filterElement.getEddsUsageReportFilterKeyword().getNumberOfRetries() != null) {
                operation = filterElement.getOperation();
                methodInCriteria = reflectionClass.getDeclaredMethod(AND_ATTEMPTS_COUNT + checkOperation(operation),
                        Integer.class);
                methodInCriteria.invoke(criteria, filterElement.getEddsUsageReportFilterKeyword().getNumberOfRetries());
            }
        }

        Date startTime = null;
        Date endTime = null;
        if (timeRange != null) {
            if (timeRange.getStartTime() != null) {
                startTime = timeRange.getStartTime().toGregorianCalendar().getTime();
            }
            if (timeRange.getEndTime() != null) {
                endTime = timeRange.getEndTime().toGregorianCalendar().getTime();
            }
        }

        // Both LDAP lookups run on every call, even when the user list is empty and their results
        // are not used.
        boolean adminUser = ldapLookupHelper.isEddsAdminUser(userName);
        boolean missionAdmin = ldapLookupHelper.isEddsMissionAdminUser(userName, missionId);

        // With no user list, the report covers only the requester. A list is honoured only for a
        // global or mission admin; anyone else falls back to their own rows, with a warning.
        if (reportRequest.getEddsUsageReportFilter().getUserList().isEmpty()) {
            criteria.andUsernameEqualTo(userName);
        } else if (adminUser || missionAdmin) {
            criteria.andUsernameIn(reportRequest.getEddsUsageReportFilter().getUserList());
        } else {
            logger.warn(
                    "User does not have permission to view information about all users. Only information about the user submitting the request will be included.");
            criteria.andUsernameEqualTo(userName);
        }

        addExecutionFilterToCriteria(startTime, endTime, criteria);

        // States are compared through value(), while other queries in this class compare State by
        // name().
        if (!reportRequest.getEddsUsageReportFilter().getState().isEmpty()) {
            List<String> statuses = new ArrayList<>(reportRequest.getEddsUsageReportFilter().getState().size());
            for (State state : reportRequest.getEddsUsageReportFilter().getState()) {
                statuses.add(state.value());
            }
            criteria.andCurrentStateIn(statuses);
        }

        if (!reportRequest.getEddsUsageReportFilter().getRequestType().isEmpty()) {
            List<String> requestTypes = new ArrayList<>(
                    reportRequest.getEddsUsageReportFilter().getRequestType().size());
            for (String type : reportRequest.getEddsUsageReportFilter().getRequestType()) {
                requestTypes.add(type);
            }
            criteria.andRequestTypeIn(requestTypes);
        }

        // Batch and account subtypes go into one IN list, so a row matches if its subtype is any
        // of them.
        List<String> requestSubTypes = new ArrayList<>();
        if (!reportRequest.getEddsUsageReportFilter().getBatchRequestSubType().isEmpty()) {
            for (DataAccessDataElement type : reportRequest.getEddsUsageReportFilter().getBatchRequestSubType()) {
                requestSubTypes.add(type.value());
            }
        }
        if (!reportRequest.getEddsUsageReportFilter().getAccountRequestSubType().isEmpty()) {
            for (AccountRequestSubType type : reportRequest.getEddsUsageReportFilter().getAccountRequestSubType()) {
                requestSubTypes.add(type.value());
            }
        }
        if (!requestSubTypes.isEmpty()) {
            criteria.andRequestSubTypeIn(requestSubTypes);
        }

        boolean accountRequestSelected = reportRequest.getEddsUsageReportFilter().getRequestType()
                .contains(RequestType.AccountRequest.name());
        boolean accountSubTypeSelected = !reportRequest.getEddsUsageReportFilter().getAccountRequestSubType()
                .isEmpty();
        boolean noFilterSpecified = reportRequest.getEddsUsageReportFilter().getRequestType().isEmpty()
                && reportRequest.getEddsUsageReportFilter().getBatchRequestSubType().isEmpty();

        // The OR group copies every condition added so far and adds mission IS NULL, which is how
        // account requests are stored. The copy is made before the mission condition below is
        // added, so account rows match without it. It is added when account requests or account
        // subtypes are selected, or when neither types nor batch subtypes are given.
        if (accountRequestSelected || accountSubTypeSelected || noFilterSpecified) {
            RequestExample.Criteria accountCriteria = request.createCriteria();
            accountCriteria.getAllCriteria().addAll(criteria.getAllCriteria());
            accountCriteria.andMissionIsNull();
            request.or(accountCriteria);
        }

        if (missionId != null) {
            criteria.andMissionEqualTo(missionId);
        }

        // The sort order comes from the report filter's orderBy value and is used as the SQL ORDER
        // BY text.
        request.setOrderByClause(reportRequest.getEddsUsageReportFilter().getOrderBy().value());
        List<RequestWithBLOBs> resultList = requestMapper.selectByExampleWithBLOBs(request);

        // now we filter on error for EQ, NEQ, MATCH and NOT operations
        if (reasonOfFailure != null && reasonOfFailureOperation != null) {
            // OP_MATCH compares with the wildcard matcher, and OP_EQ compares exactly. Every other
            // operation, including OP_NEQ and OP_NOT, keeps rows whose error differs. In all
            // cases, rows with a null or empty error are dropped, so a failure-reason filter never
            // returns requests without an error.
            List<RequestWithBLOBs> filteredOnErrorResultList = new ArrayList<>();
            for (RequestWithBLOBs element : resultList) {
                boolean elementNotEmptyOrNull = element.getError() != null && !element.getError().isEmpty();
                if (reasonOfFailureOperation.equals(Operation.OP_MATCH)) {
                    if (elementNotEmptyOrNull && WildCardManager.match(reasonOfFailure, element.getError())) {
                        filteredOnErrorResultList.add(element);
                    }
                } else if (reasonOfFailureOperation.equals(Operation.OP_EQ)) {
                    if (elementNotEmptyOrNull && element.getError().equals(reasonOfFailure)) {
                        filteredOnErrorResultList.add(element);
                    }
                } else {
                    if (elementNotEmptyOrNull && !element.getError().equals(reasonOfFailure)) {
                        filteredOnErrorResultList.add(element);
                    }
                }
            }
            return filteredOnErrorResultList;
        }

        return resultList;
    }

    /**
     * Maps a report operation to the suffix of a generated Criteria method name. OP_EQ, OP_MATCH
     * and any unlisted operation yield "EqualTo". A null operation makes the switch throw
     * NullPointerException.
     */
    protected String checkOperation(Operation operation) throws Exception {
        String result = "EqualTo";

        switch (operation) {
        case OP_NOT:
            result = "NotIn";
            break;
        case OP_NEQ:
            result = "NotEqualTo";
            break;
        case OP_GT:
            result = "GreaterThan";
            break;
        case OP_GTE:
            result = "GreaterThanOrEqualTo";
            break;
        case OP_LT:
            result = "LessThan";
            break;
        case OP_LTE:
            result = "LessThanOrEqualTo";
            break;
        default:
            break;
        }

        return result;
    }

    /**
     * Scale from Java milliseconds to the microseconds stored in request time columns, used both
     * when writing rows and in createRequestInfo when reading them back.
     */
    private static final long MILLIS_TO_MICROS = 1000L;

    /**
     * Converts a Date to stored microseconds, so 1,500 ms becomes 1,500,000. A null Date throws
     * NullPointerException, which is why addExecutionFilterToCriteria checks for null first.
     */
    private long toDbTimestamp(Date time) {
        return time.getTime() * MILLIS_TO_MICROS;
    }

    /**
     * Same scaling for a raw millisecond count, such as the Unix time of a newly built RequestId.
     */
    private long toDbTimestamp(long millis) {
        return millis * MILLIS_TO_MICROS;
    }

    /**
     * Returns SUBMITTED requests of one mission whose scheduled execution time is strictly before
     * time, for the given types and subtypes. time is compared directly with stored microseconds,
     * so callers must pass a microsecond value.
     */
    public List<RequestWithBLOBs> getRequestsInSubmittedState(String missionId,
            List<DataAccessDataElement> requestSubTypes, RequestType[] supportedRequestsType, long time) {
        List<String> submittedStates = Arrays.asList(State.SUBMITTED.name());
        List<String> supportedRequests = new ArrayList<>(supportedRequestsType.length);
        for (RequestType t : supportedRequestsType) {
            supportedRequests.add(t.name());
        }

        RequestExample example = new RequestExample();

        List<String> requestSubTypesValues = null;
        if (requestSubTypes != null) {
            requestSubTypesValues = new ArrayList<>();
            for (DataAccessDataElement element : requestSubTypes) {
                requestSubTypesValues.add(element.value());
            }
        }
        example.createCriteria().andMissionEqualTo(missionId).andCurrentStateIn(submittedStates)
                .andScheduledExecutionTimeLessThan(time).andRequestTypeIn(supportedRequests)
                .andRequestSubTypeIn(requestSubTypesValues);
        return requestMapper.selectByExampleWithBLOBs(example);
    }

    /**
     * True only if a batch or stream request with this id is CANCELED. Any other type, state or
     * unknown id gives false.
     */
    public boolean isRequestCanceled(String requestId) {
        List<String> canceledState = Arrays.asList(State.CANCELED.name());
        List<String> supportedRequests = Arrays.asList(RequestType.BatchRequest.name(), RequestType.StreamRequest.name());

        RequestExample example = new RequestExample();
        example.createCriteria().andRequestIdEqualTo(requestId).andCurrentStateIn(canceledState)
                .andRequestTypeIn(supportedRequests);
        return !requestMapper.selectByExampleWithBLOBs(example).isEmpty();
    }

    /**
     * Any failure along the chain sets the datasource to the empty string instead of propagating:
     * a missing batch or data request, a choice object that is not a DataRequestBase, or a null
     * data source.
     */
    private void setDataSourceFromRequestMessagePart(RequestWithBLOBs request, RequestMessagePart part) {
        try {
            // set datasource or empty string if dataRequest null or not exists
            DataRequestBase dataRequestBase = (DataRequestBase) Utility
                    .getChoiceObject(part.getBatchRequest().getDataRequest());
            request.setDatasource(dataRequestBase.getDataSource().name());
        } catch (Exception e) {
            request.setDatasource("");
        }
    }

    /**
     * Delegates to the field-injected quota helper, and so do the two checks below, which use the
     * same mission, user, role and size-change arguments.
     */
    public boolean isMissionDiskSpaceLimitReached(String missionName, Long diskSpaceChanged) throws ParseException, LdapException {
        return userQuotaLookupHelper.isMissionDiskSpaceLimitReached(missionName, diskSpaceChanged);
    }

    public boolean isDataPerPeriodLimitReached(String missionName, String userName, String roleName, Long diskSpaceChanged)
            throws ParseException {
        return userQuotaLookupHelper.isDataPerPeriodLimitReached(missionName, userName, roleName, diskSpaceChanged);
    }

    public boolean isQuotaDiskSpaceLimitReached(String missionName, String userName, String roleName, Long diskSpaceChanged) {
        return userQuotaLookupHelper.isQuotaDiskSpaceLimitReached(missionName, userName, roleName, diskSpaceChanged);
    }

    /**
     * The helper takes the user first, so the arguments are swapped relative to this method's own
     * parameter order.
     */
    public boolean isEddsMissionAdminUser(String missionName, String userName) throws LdapException {
        return ldapLookupHelper.isEddsMissionAdminUser(userName, missionName);
    }
}
