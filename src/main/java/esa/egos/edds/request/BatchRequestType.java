/*
 * Lists the batch request kinds, each tying one data access element to the data source it reads.
 * Both values are fixed at construction and exposed through the RequestType interface.
 * byDataAccessDataElement maps an element back to its kind by scanning all the constants.
 */
package esa.egos.edds.request;

import esa.egos.edds.model.DataAccessDataElement;
import esa.egos.edds.model.DataSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The kinds of batch data request, each with the data source it reads.
 */
public enum BatchRequestType implements RequestType {
    /**
     * Each constant passes exactly one source, while the varargs constructor and the list type
     * allow a kind to name several.
     */
    ARCHIVE_CATALOGUE(DataAccessDataElement.ARCHIVE_CATALOGUE, DataSource.FARC),
    ARCHIVE_FILE(DataAccessDataElement.ARCHIVE_FILE, DataSource.FARC),
    ARCHIVE_SUBSCRIPTION(DataAccessDataElement.ARCHIVE_SUBSCRIPTION, DataSource.FARC),
    EDDS_USAGE_REPORT(DataAccessDataElement.EDDS_USAGE_REPORT, DataSource.EDDS),
    EGSCC_ACTIVITY_REPORT(DataAccessDataElement.EGSCC_ACTIVITY_REPORT, DataSource.EGSCC),
    EGSCC_LOG_MESSAGE_REPORT(DataAccessDataElement.EGSCC_LOG_MESSAGE_REPORT, DataSource.EGSCC),
    EGSCC_PARAM(DataAccessDataElement.EGSCC_PARAM, DataSource.EGSCC),
    EGSCC_PARAM_DEFINITION(DataAccessDataElement.EGSCC_PARAM_DEFINITION, DataSource.EGSCC),
    EGSCC_PKT_TC_REPORT(DataAccessDataElement.EGSCC_PKT_TC_REPORT, DataSource.EGSCC),
    EGSCC_PKT_TM(DataAccessDataElement.EGSCC_PKT_TM, DataSource.EGSCC),
    EGSCC_PKT_TM_RAW(DataAccessDataElement.EGSCC_PKT_TM_RAW, DataSource.EGSCC),
    EGSCC_PKT_TM_REPORT(DataAccessDataElement.EGSCC_PKT_TM_REPORT, DataSource.EGSCC),
    EGSCC_REST_ACTIVITY_REPORT(DataAccessDataElement.EGSCC_REST_ACTIVITY_REPORT, DataSource.EGSCC),
    EGSCC_REST_LOG_MESSAGE_REPORT(DataAccessDataElement.EGSCC_REST_LOG_MESSAGE_REPORT, DataSource.EGSCC),
    EGSCC_REST_OOL_REPORT(DataAccessDataElement.EGSCC_REST_OOL_REPORT, DataSource.EGSCC),
    EGSCC_REST_PARAM(DataAccessDataElement.EGSCC_REST_PARAM, DataSource.EGSCC),
    EGSCC_REST_PKT_TC_REPORT(DataAccessDataElement.EGSCC_REST_PKT_TC_REPORT, DataSource.EGSCC),
    EGSCC_REST_PKT_TM(DataAccessDataElement.EGSCC_REST_PKT_TM, DataSource.EGSCC),
    EGSCC_REST_PKT_TM_REPORT(DataAccessDataElement.EGSCC_REST_PKT_TM_REPORT, DataSource.EGSCC),
    EVENT_RECORD_REPORT(DataAccessDataElement.EVENT_RECORD_REPORT, DataSource.DARC),
    FILE_SYSTEM_FILE(DataAccessDataElement.FILE_SYSTEM_FILE, DataSource.FILE_SYSTEM),
    FILE_SYSTEM_FILE_CATALOGUE(DataAccessDataElement.FILE_SYSTEM_FILE_CATALOGUE, DataSource.FILE_SYSTEM),
    FILE_SYSTEM_FOLDER_CATALOGUE(DataAccessDataElement.FILE_SYSTEM_FOLDER_CATALOGUE, DataSource.FILE_SYSTEM),
    FILE_SYSTEM_SUBSCRIPTION(DataAccessDataElement.FILE_SYSTEM_SUBSCRIPTION, DataSource.FILE_SYSTEM),
    OOL_RECORD_REPORT(DataAccessDataElement.OOL_RECORD_REPORT, DataSource.DARC),
    PARAM(DataAccessDataElement.PARAM, DataSource.DARC),
    PARAM_DEFINITION(DataAccessDataElement.PARAM_DEFINITION, DataSource.DARC),
    PARAM_PREVIEW(DataAccessDataElement.PARAM_PREVIEW, DataSource.DARC),
    PARAM_STATISTICS(DataAccessDataElement.PARAM_STATISTICS, DataSource.DARC),
    PKT_EV(DataAccessDataElement.PKT_EV, DataSource.DARC),
    PKT_EV_RAW(DataAccessDataElement.PKT_EV_RAW, DataSource.DARC),
    PKT_EV_STATISTICS(DataAccessDataElement.PKT_EV_STATISTICS, DataSource.DARC),
    PKT_TC(DataAccessDataElement.PKT_TC, DataSource.DARC),
    PKT_TC_RAW(DataAccessDataElement.PKT_TC_RAW, DataSource.DARC),
    PKT_TC_REPORT(DataAccessDataElement.PKT_TC_REPORT, DataSource.DARC),
    PKT_TC_STATISTICS(DataAccessDataElement.PKT_TC_STATISTICS, DataSource.DARC),
    PKT_TM(DataAccessDataElement.PKT_TM, DataSource.DARC),
    PKT_TM_GAP_REPORT(DataAccessDataElement.PKT_TM_GAP_REPORT, DataSource.DARC),
    PKT_TM_RAW(DataAccessDataElement.PKT_TM_RAW, DataSource.DARC),
    PKT_TM_REPORT(DataAccessDataElement.PKT_TM_REPORT, DataSource.DARC),
    PKT_TM_STATISTICS(DataAccessDataElement.PKT_TM_STATISTICS, DataSource.DARC),
    SMON_PARAM(DataAccessDataElement.SMON_PARAM, DataSource.SMON);

    private final DataAccessDataElement dataAccessDataElement;

    /**
     * Unmodifiable, so callers of getDataSources cannot add sources to or remove them from a kind.
     */
    private final List<DataSource> dataSources;

    /**
     * The varargs array is wrapped without a copy, but only this constructor holds it, so the list
     * cannot change after construction.
     */
    BatchRequestType(DataAccessDataElement dataAccessDataElement, DataSource... dataSources) {
        this.dataAccessDataElement = dataAccessDataElement;
        this.dataSources = Collections.unmodifiableList(Arrays.asList(dataSources));
    }

    @Override
    public List<DataSource> getDataSources() {
        return dataSources;
    }

    @Override
    public DataAccessDataElement getDataAccessDataElement() {
        return dataAccessDataElement;
    }

    /**
     * The request kind named by the element, or null when the element is not one of this kind.
     */
    public static BatchRequestType byDataAccessDataElement(DataAccessDataElement element) {
        // A linear scan over all 42 constants that returns the first match, compared by identity
        // as enum constants allow. For example, EGSCC_PARAM maps to EGSCC_PARAM, while the stream
        // element PARAM_STREAM matches no constant here.
        for (BatchRequestType type : values()) {
            if (type.dataAccessDataElement == element) {
                return type;
            }
        }
        // Reached for any element that no batch kind uses, including null, so callers must check
        // the result.
        return null;
    }
}
