package esa.egos.edds.request;

import esa.egos.edds.model.DataAccessDataElement;
import esa.egos.edds.model.DataSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The kinds of stream request, each with the data source it reads.
 */
public enum StreamRequestType implements RequestType {
    /**
     * All stream kinds read DARC only. None of these elements occurs in BatchRequestType, so an
     * element resolves in at most one of the two enums.
     */
    PARAM_STREAM(DataAccessDataElement.PARAM_STREAM, DataSource.DARC),
    PKT_TM_STREAM(DataAccessDataElement.PKT_TM_STREAM, DataSource.DARC),
    PKT_TC_STREAM(DataAccessDataElement.PKT_TC_STREAM, DataSource.DARC),
    PKT_EV_STREAM(DataAccessDataElement.PKT_EV_STREAM, DataSource.DARC),
    OOL_STREAM(DataAccessDataElement.OOL_STREAM, DataSource.DARC);

    private final DataAccessDataElement dataAccessDataElement;

    private final List<DataSource> dataSources;

    StreamRequestType(DataAccessDataElement dataAccessDataElement, DataSource... dataSources) {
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
    public static StreamRequestType byDataAccessDataElement(DataAccessDataElement element) {
        // A null element, or one of BatchRequestType's, matches no constant and yields null.
        for (StreamRequestType type : values()) {
            if (type.dataAccessDataElement == element) {
                return type;
            }
        }
        return null;
    }
}
