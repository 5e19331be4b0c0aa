/*
 * Holds a named, described list of data source access entries and converts it to and from the
 * DataAccessData model. mergeDataAccessSet copies a model into the fields, and getAsDataAccessData
 * builds a new model from them. The list is never handed out or taken in by reference: the getter
 * returns a copy and the setter copies into the object's own list. Equality and hashing both go
 * through toString, so two instances match exactly when their name, description and ordered access
 * entries print the same.
 */
package esa.egos.edds.ldap.dto;

import esa.egos.edds.model.DataAccessData;
import esa.egos.edds.model.DataSourceAccess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Data transfer object for handling data access set data in the LDAP client.
 */
public class DataAccessSetDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dataAccessSetName;

    private String description;

    private List<DataSourceAccess> dataAccessData;

    /**
     * Replaces all three fields, and the list is rebuilt from scratch, so entries held before the
     * merge do not survive it.
     */
    public void mergeDataAccessSet(final DataAccessData dataAccessSet) {
        dataAccessSetName = dataAccessSet.getName();
        description = dataAccessSet.getDescription();
        dataAccessData = new ArrayList<DataSourceAccess>();
        dataAccessData.addAll(dataAccessSet.getDataSourceAccessList());
    }

    public DataAccessData getAsDataAccessData() {
        final DataAccessData dataAccessSet = new DataAccessData();
        dataAccessSet.setName(dataAccessSetName);
        dataAccessSet.setDescription(description);
        // Adds into the list returned by the new model's getter, so that list must be non-null and
        // accept additions. dataAccessData must also be set, either by a merge or by a non-null
        // setter call, because addAll takes no null collection.
        dataAccessSet.getDataSourceAccessList().addAll(dataAccessData);
        return dataAccessSet;
    }

    public String getDataAccessSetName() {
        return dataAccessSetName;
    }

    public void setDataAccessSetName(String dataAccessSetName) {
        this.dataAccessSetName = dataAccessSetName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<DataSourceAccess> getDataAccessData() {
        // Returns null rather than an empty list when nothing has been set, so callers must tell
        // an unset list from an empty one.
        List<DataSourceAccess> dataAccessDataCopy = null;
        if (this.dataAccessData != null) {
            dataAccessDataCopy = new ArrayList<DataSourceAccess>(dataAccessData);
        }
        return dataAccessDataCopy;
    }

    public void setDataAccessData(List<DataSourceAccess> dataAccessData) {
        if (dataAccessData == null) {
            this.dataAccessData = null;
        } else {
            if (this.dataAccessData == null) {
                this.dataAccessData = new ArrayList<DataSourceAccess>();
            }
            // Clearing first would also empty the argument if it were the internal list itself,
            // but the getter only ever hands out copies, so the internal list never reaches a
            // caller.
            this.dataAccessData.clear();
            this.dataAccessData.addAll(dataAccessData);
        }
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder(128);
        builder.append(getDataAccessSetName());
        builder.append(",");
        builder.append(getDescription());
        // Each entry prints as the name() of its data source and the name() of its data access
        // element, joined by a colon. A null list adds nothing, so it prints like an empty one:
        // name "s" with description null gives "s,null" in both cases, and the two compare equal.
        if (getDataAccessData() != null) {
            for (final DataSourceAccess dataAccess : getDataAccessData()) {
                builder.append(",");
                builder.append(dataAccess.getDataSource().name() + ":" + dataAccess.getDataAccessDataElement().name());
            }
        }
        return builder.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        return toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31).append(toString()).toHashCode();
    }

}
