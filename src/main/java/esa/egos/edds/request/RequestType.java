package esa.egos.edds.request;

import esa.egos.edds.model.DataAccessDataElement;
import esa.egos.edds.model.DataSource;

import java.util.List;

/**
 * A kind of data request: the data access element that names it in data access sets, and the
 * data sources it can be made on.
 */
public interface RequestType {

    List<DataSource> getDataSources();

    /**
     * The implementing enums look a kind up by this element and expect each element to match one
     * constant at most.
     */
    DataAccessDataElement getDataAccessDataElement();
}
