/*
 * Holds a quota set's limits and restrictions in a flat form of strings and Longs for LDAP
 * storage, and converts it to and from QuotaSetData. mergeQuotaSetData flattens the model:
 * BigInteger limits become Longs, each TimeWindow becomes a "start;end" string and the duration
 * becomes its text. getAsQuotaSetData reverses these steps, parsing the strings back through
 * TimeUtility, which is why it can throw EddsException. Equality and hashing both rest on the
 * comma-separated toString text.
 */
package esa.egos.edds.ldap.dto;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.common.Utility;
import esa.egos.edds.model.QuotaSetData;
import esa.egos.edds.model.TimeWindow;
import esa.egos.edds.time.TimeUtility;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class QuotaSetDto implements Serializable {
    private static final long serialVersionUID = 1L;

    // Attributes that directly map to LDAP
    private String quotaSetName;
    private String description;
    private String dataQuotaPeriod;
    private Long maxAmountOfDataPerPeriod;
    private Long maxDiskSpace;
    private Long maxNumberOfOngoingRequests;
    private Long maxNumberOfRequestsPerPeriod;
    private String requestQuotaPeriod;
    private String spidsRestriction;
    private String apidsRestriction;
    private String parameterNamesRestriction;
    private String tcCommandNamesRestriction;
    private String farcFileTypeRestriction;
    private String farcFileNameRestriction;
    /**
     * Stored as given by the setter or by merging; the getter returns this same list object, not a
     * copy.
     */
    private List<String> filesystemFolderRestrictions;
    /**
     * Each entry is one time window as "start;end" text, as written by timeWindowToString. The
     * field is null when the model had no windows.
     */
    private List<String> dataRangeRestrictions;
    /**
     * Text form of the model's duration, parsed back with TimeUtility.strToDur.
     */
    private String dataDurationRestriction;

    public QuotaSetDto() {
    }

    /**
     * String fields are copied over unconditionally, so a null in the model clears the matching
     * field here.
     */
    public void mergeQuotaSetData(QuotaSetData quotaSetData) {
        this.quotaSetName = quotaSetData.getName();
        this.description = quotaSetData.getDescription();
        this.dataQuotaPeriod = quotaSetData.getDataQuotaPeriod();
        this.spidsRestriction = quotaSetData.getSpidsRestriction();
        this.apidsRestriction = quotaSetData.getApidsRestriction();
        this.parameterNamesRestriction = quotaSetData.getParameterNamesRestriction();
        this.tcCommandNamesRestriction = quotaSetData.getTcCommandNamesRestriction();
        this.farcFileNameRestriction = quotaSetData.getFARCFileNameRestriction();
        this.farcFileTypeRestriction = quotaSetData.getFARCFileTypeRestriction();
        // Keeps the list object returned by the model's getter rather than copying it into a new
        // list.
        this.filesystemFolderRestrictions = quotaSetData.getFileSystemFolderRestriction();
        // Each limit is set only when the model has one. When it does not, any value already held
        // here stays, so merging into a used DTO can leave earlier limits in place.
        // BigInteger.longValue keeps only the low 64 bits, so a limit above Long.MAX_VALUE wraps
        // to a different number.
        if (quotaSetData.getMaxAmountOfDataPerPeriod() != null) {
            this.maxAmountOfDataPerPeriod = quotaSetData.getMaxAmountOfDataPerPeriod().longValue();
        }
        if (quotaSetData.getMaxDiskSpace() != null) {
            this.maxDiskSpace = quotaSetData.getMaxDiskSpace().longValue();
        }
        if (quotaSetData.getMaxNumberOfOngoingRequests() != null) {
            this.maxNumberOfOngoingRequests = quotaSetData.getMaxNumberOfOngoingRequests().longValue();
        }
        if (quotaSetData.getMaxNumberOfRequestsPerPeriod() != null) {
            this.maxNumberOfRequestsPerPeriod = quotaSetData.getMaxNumberOfRequestsPerPeriod().longValue();
        }
        this.requestQuotaPeriod = quotaSetData.getRequestQuotaPeriod();
        // A null list and an empty list both end as null, so the two cannot be told apart after a
        // round trip. Two windows give two "start;end" strings in the same order.
        if (quotaSetData.getDataRangeRestriction() != null && !quotaSetData.getDataRangeRestriction().isEmpty()) {
            this.dataRangeRestrictions = new ArrayList<String>(quotaSetData.getDataRangeRestriction().size());
            for (TimeWindow w : quotaSetData.getDataRangeRestriction()) {
                this.dataRangeRestrictions.add(timeWindowToString(w));
            }
        } else {
            this.dataRangeRestrictions = null;
        }
        // Stores the duration's toString text; the else branch clears any earlier value.
        if (quotaSetData.getDataDurationRestriction() != null) {
            this.dataDurationRestriction = quotaSetData.getDataDurationRestriction().toString();
        } else {
            this.dataDurationRestriction = null;
        }
    }

    /**
     * The intermediate storage format for TimeWindow is a String that contains the start and end time separated by a semicolon.
     * @param timeRange - as per description
     * @return - as per description
     */
    private static String timeWindowToString(TimeWindow timeRange) {
        // Relies on the string forms of the start and end objects. A window whose start prints as
        // S and whose end prints as E gives "S;E".
        return timeRange.getStartTime() + ";" + timeRange.getEndTime();
    }

    /**
     * Parses the storage format produced by timeWindowToString.
     * @see #timeWindowToString(TimeWindow)
     */
    private static TimeWindow stringToTimeWindow(String timeRange) throws EddsException {
        // split(";") yields the start at index 0 and the end at index 1. Text with no semicolon,
        // or ending in one, gives a single element, so reading index 1 throws
        // ArrayIndexOutOfBoundsException. Parts after a second semicolon are ignored.
        String[] times = timeRange.split(";");
        TimeWindow timeWindow = new TimeWindow();
        timeWindow.setStartTime(TimeUtility.strToXml(times[0]));
        timeWindow.setEndTime(TimeUtility.strToXml(times[1]));
        return timeWindow;
    }

    /**
     * Builds a new QuotaSetData on each call. String restrictions are copied even when null.
     * Periods, limits, lists and the duration are set only when present, so the model otherwise
     * keeps its own defaults.
     */
    public QuotaSetData getAsQuotaSetData() throws EddsException {
        QuotaSetData quotaSetData = new QuotaSetData();
        quotaSetData.setName(quotaSetName);
        quotaSetData.setDescription(description);
        quotaSetData.setSpidsRestriction(spidsRestriction);
        quotaSetData.setApidsRestriction(apidsRestriction);
        quotaSetData.setParameterNamesRestriction(parameterNamesRestriction);
        quotaSetData.setTcCommandNamesRestriction(tcCommandNamesRestriction);
        quotaSetData.setFARCFileNameRestriction(farcFileNameRestriction);
        quotaSetData.setFARCFileTypeRestriction(farcFileTypeRestriction);
        if (dataQuotaPeriod != null) {
            quotaSetData.setDataQuotaPeriod(dataQuotaPeriod);
        }
        if (maxAmountOfDataPerPeriod != null) {
            // BigInteger.valueOf keeps the Long exactly; for example, 1048576 becomes the
            // BigInteger 1048576.
            quotaSetData.setMaxAmountOfDataPerPeriod(BigInteger.valueOf(maxAmountOfDataPerPeriod));
        }
        if (maxDiskSpace != null) {
            quotaSetData.setMaxDiskSpace(BigInteger.valueOf(maxDiskSpace));
        }
        if (maxNumberOfOngoingRequests != null) {
            quotaSetData.setMaxNumberOfOngoingRequests(BigInteger.valueOf(maxNumberOfOngoingRequests));
        }
        if (maxNumberOfRequestsPerPeriod != null) {
            quotaSetData.setMaxNumberOfRequestsPerPeriod(BigInteger.valueOf(maxNumberOfRequestsPerPeriod));
        }
        if (requestQuotaPeriod != null) {
            quotaSetData.setRequestQuotaPeriod(requestQuotaPeriod);
        }
        if (filesystemFolderRestrictions != null) {
            // Adds to the list that the model's getter returns; nothing is added when the field is
            // null.
            quotaSetData.getFileSystemFolderRestriction().addAll(filesystemFolderRestrictions);
        }
        if (dataRangeRestrictions != null) {
            // Windows are parsed one by one in stored order. An entry that fails to parse ends the
            // loop with an exception, and no model is returned.
            for(String timeWindow : dataRangeRestrictions) {
                quotaSetData.getDataRangeRestriction().add(stringToTimeWindow(timeWindow));
            }
        }
        if (dataDurationRestriction != null) {
            // Parses the stored duration text with TimeUtility.strToDur; this runs only when a
            // duration was stored.
            quotaSetData.setDataDurationRestriction(TimeUtility.strToDur(dataDurationRestriction));
        }
        return quotaSetData;
    }

    public String getQuotaSetName() {
        return quotaSetName;
    }

    public void setQuotaSetName(String quotaSetName) {
        this.quotaSetName = quotaSetName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDataQuotaPeriod() { return dataQuotaPeriod; }

    public void setDataQuotaPeriod(String dataQuotaPeriod) { this.dataQuotaPeriod = dataQuotaPeriod; }

    public Long getMaxAmountOfDataPerPeriod() {
        return maxAmountOfDataPerPeriod;
    }

    public void setMaxAmountOfDataPerPeriod(Long maxAmountOfDataPerPeriod) {
        this.maxAmountOfDataPerPeriod = maxAmountOfDataPerPeriod;
    }

    public Long getMaxDiskSpace() {
        return maxDiskSpace;
    }

    public void setMaxDiskSpace(Long maxDiskSpace) {
        this.maxDiskSpace = maxDiskSpace;
    }

    public Long getMaxNumberOfOngoingRequests() {
        return maxNumberOfOngoingRequests;
    }

    public void setMaxNumberOfOngoingRequests(Long maxNumberOfOngoingRequests) {
        this.maxNumberOfOngoingRequests = maxNumberOfOngoingRequests;
    }

    public Long getMaxNumberOfRequestsPerPeriod() {
        return maxNumberOfRequestsPerPeriod;
    }

    public void setMaxNumberOfRequestsPerPeriod(Long maxNumberOfRequestsPerPeriod) {
        this.maxNumberOfRequestsPerPeriod = maxNumberOfRequestsPerPeriod;
    }

    public void setRequestQuotaPeriod(String requestQuotaPeriod) { this.requestQuotaPeriod = requestQuotaPeriod; }

    public String getRequestQuotaPeriod() { return requestQuotaPeriod; }

    public String getSpidsRestriction() { return spidsRestriction; }

    public void setSpidsRestriction(String spidsRestriction) { this.spidsRestriction = spidsRestriction; }

    public String getApidsRestriction() { return apidsRestriction; }

    public void setApidsRestriction(String apidsRestriction) { this.apidsRestriction = apidsRestriction; }

    public String getParameterNamesRestriction() { return parameterNamesRestriction; }

    public void setParameterNamesRestriction(String parameterNamesRestriction) { this.parameterNamesRestriction = parameterNamesRestriction; }

    public String getTcCommandNamesRestriction() { return tcCommandNamesRestriction; }

    public void setTcCommandNamesRestriction(String tcCommandNamesRestriction) { this.tcCommandNamesRestriction = tcCommandNamesRestriction; }

    public String getFarcFileTypeRestriction() { return farcFileTypeRestriction; }

    public void setFarcFileTypeRestriction(String farcFileTypeRestriction) { this.farcFileTypeRestriction = farcFileTypeRestriction; }

    public String getFarcFileNameRestriction() { return farcFileNameRestriction; }

    public void setFarcFileNameRestriction(String farcFileNameRestriction) { this.farcFileNameRestriction = farcFileNameRestriction; }

    /**
     * Returns the stored list itself, unlike the copying list getters of the other DTOs, so
     * changes made by the caller alter this object and its toString.
     */
    public List<String> getFilesystemFolderRestrictions() { return filesystemFolderRestrictions; }

    public void setFilesystemFolderRestrictions(List<String> filesystemFolderRestrictions) { this.filesystemFolderRestrictions = filesystemFolderRestrictions; }

    public List<String> getDataRangeRestrictions() { return dataRangeRestrictions; }

    public void setDataRangeRestrictions(List<String> dataRangeRestrictions) { this.dataRangeRestrictions = dataRangeRestrictions; }

    public String getDataDurationRestriction() { return dataDurationRestriction; }

    public void setDataDurationRestriction(String dataDurationRestriction) { this.dataDurationRestriction = dataDurationRestriction; }

    @Override
    public String toString() {
        // Writes all seventeen fields in a fixed order, separated by commas. Null values print as
        // "null", and the two lists are joined with ";" by Utility.join.
        StringBuilder builder = new StringBuilder(128);
        builder.append(getQuotaSetName());
        builder.append(",");
        builder.append(getDescription());
        builder.append(",");
        builder.append(getDataQuotaPeriod());
        builder.append(",");
        builder.append(getMaxAmountOfDataPerPeriod());
        builder.append(",");
        builder.append(getMaxDiskSpace());
        builder.append(",");
        builder.append(getMaxNumberOfOngoingRequests());
        builder.append(",");
        builder.append(getMaxNumberOfRequestsPerPeriod());
        builder.append(",");
        builder.append(getRequestQuotaPeriod());
        builder.append(",");
        builder.append(getSpidsRestriction());
        builder.append(",");
        builder.append(getApidsRestriction());
        builder.append(",");
        builder.append(getParameterNamesRestriction());
        builder.append(",");
        builder.append(getTcCommandNamesRestriction());
        builder.append(",");
        builder.append(getFarcFileNameRestriction());
        builder.append(",");
        builder.append(getFarcFileTypeRestriction());
        builder.append(",");
        builder.append(Utility.join(getFilesystemFolderRestrictions(),";"));
        builder.append(",");
        builder.append(Utility.join(getDataRangeRestrictions(),";"));
        builder.append(",");
        builder.append(getDataDurationRestriction());
        return builder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Equal exactly when both toString texts match, so every field and the order within each
        // list take part.
        return toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        // Hashes the same text that equals compares, keeping the two consistent.
        return new HashCodeBuilder(17, 31).append(toString()).toHashCode();
    }
}
