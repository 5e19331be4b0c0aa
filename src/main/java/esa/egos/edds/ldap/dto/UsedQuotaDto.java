/*
 * Holds how much of one quota set a user has used, in the form stored in LDAP: request and data
 * counts in the current period, disk space, and the two last-update dates. getAsUserQuotaDetails
 * turns it into a UserQuotaDetails for a role name the caller supplies. mergeUserQuotaDetails
 * copies the counters and dates back from one. Equality and hashing use the toString text.
 */
package esa.egos.edds.ldap.dto;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.model.UserQuotaDetails;
import esa.egos.edds.time.AbsoluteTime;
import esa.egos.edds.time.TimeUtility;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Date;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UsedQuotaDto implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Not set by mergeUserQuotaDetails and not read by getAsUserQuotaDetails; only the setter
     * fills it, and only toString reads it.
     */
    private String quotaSetName;
    private Long requestsInPeriod;
    private Date requestsLastUpdated;
    private Date dataLastUpdated;
    private Long dataInPeriod;
    private Long diskSpaceUsed;
    
    public UsedQuotaDto() {
    }
    
    /**
     * The role name comes from the caller, not from this DTO. Counters left null here are simply
     * not set on the result.
     */
    public UserQuotaDetails getAsUserQuotaDetails(String roleName) throws EddsException {
        UserQuotaDetails quotaDetails = new UserQuotaDetails();
        quotaDetails.setRole(roleName);
        if (requestsInPeriod != null) {
            quotaDetails.setRequestsInPeriod(BigInteger.valueOf(requestsInPeriod));
        }
        // Both update dates are converted only inside this branch, so they must be non-null
        // whenever dataInPeriod is set. Each one goes from epoch milliseconds through AbsoluteTime
        // to an XMLGregorianCalendar.
        if (dataInPeriod != null) {
            quotaDetails.setDataInPeriod(BigInteger.valueOf(dataInPeriod));
            XMLGregorianCalendar timeUpdated = TimeUtility.absToXml(new AbsoluteTime(requestsLastUpdated.getTime(),
                    false));
            quotaDetails.setRequestsLastUpdated(timeUpdated);
            timeUpdated = TimeUtility.absToXml(new AbsoluteTime(dataLastUpdated.getTime(), false));
            quotaDetails.setDataLastUpdated(timeUpdated);
        }
        if (diskSpaceUsed != null) {
            quotaDetails.setDiskSpaceUsed(BigInteger.valueOf(diskSpaceUsed));
        }
        return quotaDetails;
    }
    
    /**
     * Reads every value with no null checks, so all five must be present in the source, and
     * quotaSetName is left as it was. BigInteger.longValue keeps only the low 64 bits, so a count
     * above Long.MAX_VALUE wraps.
     */
    public void mergeUserQuotaDetails(UserQuotaDetails userQuotaDetails) {
        this.requestsInPeriod = userQuotaDetails.getRequestsInPeriod().longValue();
        // toGregorianCalendar().getTime() gives the instant as a Date and drops any precision
        // finer than milliseconds.
        this.requestsLastUpdated = userQuotaDetails.getRequestsLastUpdated().toGregorianCalendar().getTime();
        this.dataLastUpdated = userQuotaDetails.getDataLastUpdated().toGregorianCalendar().getTime();
        this.dataInPeriod = userQuotaDetails.getDataInPeriod().longValue();
        this.diskSpaceUsed = userQuotaDetails.getDiskSpaceUsed().longValue();
    }
    
    public void setQuotaSetName(String quotaSetName) {
        this.quotaSetName = quotaSetName;
    }
    
    public String getQuotaSetName() {
        return quotaSetName;
    }
    
    public void setRequestsInPeriod(Long requestsInPeriod) {
        this.requestsInPeriod = requestsInPeriod;
    }
    
    public Long getRequestsInPeriod() {
        return requestsInPeriod;
    }
    
    public void setRequestsLastUpdated(Date requestsLastUpdated) {
        this.requestsLastUpdated = requestsLastUpdated;
    }
    
    public Date getRequestsLastUpdated() {
        return requestsLastUpdated;
    }
    
    public void setDataLastUpdated(Date dataLastUpdated) {
        this.dataLastUpdated = dataLastUpdated;
    }
    
    public Date getDataLastUpdated() {
        return dataLastUpdated;
    }
    
    public void setDataInPeriod(Long dataInPeriod) {
        this.dataInPeriod = dataInPeriod;
    }
    
    public Long getDataInPeriod() {
        return dataInPeriod;
    }
    
    public void setDiskSpaceUsed(Long diskSpaceUsed) {
        this.diskSpaceUsed = diskSpaceUsed;
    }
    
    public Long getDiskSpaceUsed() {
        return diskSpaceUsed;
    }

    @Override
    public String toString() {
        // Fields go in this order, separated by commas: name, requests, requests date, data date,
        // data amount, disk space. For example, name Q, 3 requests, dates at 1000 and 2000 ms, 500
        // data and 0 disk give "Q,3,1000,2000,500,0".
        StringBuilder builder = new StringBuilder(128);
        builder.append(getQuotaSetName());
        builder.append(",");
        builder.append(getRequestsInPeriod());
        builder.append(",");
        // The dates are written as epoch milliseconds, so dates apart by less than a second differ.
        builder.append(getRequestsLastUpdated() != null ? getRequestsLastUpdated().getTime() : null);
        builder.append(",");
        builder.append(getDataLastUpdated() != null ? getDataLastUpdated().getTime() : null);
        builder.append(",");
        builder.append(getDataInPeriod());
        builder.append(",");
        builder.append(getDiskSpaceUsed());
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
        // Equal exactly when the toString texts match, so every field takes part.
        return toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        // Hashes the same text that equals compares, keeping the two consistent.
        return new HashCodeBuilder(17, 31).append(toString()).toHashCode();
    }
}
