/*
 * Holds a mission's name, domain list and disk space figures, and converts them to and from
 * MissionData. mergeOperationSetData reads a model into all four fields, and getAsMissionData
 * writes them into a new one. The domain list is copied on every get and set. equals and hashCode
 * compare only the name and domains, because toString prints nothing else.
 */
package esa.egos.edds.ldap.dto;

import esa.egos.edds.model.MissionData;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Data transfer object for handling mission data in the LDAP client.
 */
public class MissionDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String missionName;

    private List<String> domains;

    private BigInteger maxDiskSpace;

    private BigInteger usedDiskSpace;

    /**
     * Replaces all four fields, and the domains are rebuilt from the model's list, so domains held
     * before the merge are dropped.
     */
    public void mergeOperationSetData(final MissionData missionData) {
        missionName = missionData.getName();
        domains = new ArrayList<String>();
        domains.addAll(missionData.getDomainList());
        maxDiskSpace = missionData.getMaxDiskSpace();
        usedDiskSpace = missionData.getDiskSpaceUsed();
    }

    /**
     * A null domain list gives an empty domain list.
     */
    public MissionData getAsMissionData() {
        final MissionData missionData = new MissionData();
        missionData.setName(missionName);
        // When no domains are set, the new model's list is left as the model created it.
        if (domains != null) {
            missionData.getDomainList().addAll(domains);
        }
        missionData.setMaxDiskSpace(maxDiskSpace);
        missionData.setDiskSpaceUsed(usedDiskSpace);
        return missionData;
    }

    public String getMissionName() {
        return missionName;
    }

    public void setMissionName(String missionName) {
        this.missionName = missionName;
    }

    public List<String> getDomains() {
        List<String> domainsCopy = null;
        if (domains != null) {
            domainsCopy = new ArrayList<String>(domains);
        }
        return domainsCopy;
    }

    public void setDomains(List<String> domains) {
        if (domains == null) {
            this.domains = null;
        } else {
            if (this.domains == null) {
                this.domains = new ArrayList<String>();
            }
            this.domains.clear();
            this.domains.addAll(domains);
        }
    }

    public BigInteger getMaxDiskSpace() {
        return maxDiskSpace;
    }

    /**
     * Takes megabytes and stores bytes: 1048576 is 1024 * 1024, so 5 becomes 5242880. A null
     * argument throws NullPointerException.
     */
    public void setMaxDiskSpaceMB(BigInteger maxDiskSpace) {
        this.maxDiskSpace = maxDiskSpace.multiply(new BigInteger("1048576"));
    }

    /**
     * Stores the value as given, so it must already be in bytes, the unit setMaxDiskSpaceMB
     * produces.
     */
    public void setMaxDiskSpaceBytes(BigInteger maxDiskSpace) {
        this.maxDiskSpace = maxDiskSpace;
    }

    public BigInteger getUsedDiskSpace() {
        return usedDiskSpace;
    }

    public void setUsedDiskSpace(BigInteger usedDiskSpace) {
        this.usedDiskSpace = usedDiskSpace;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder(128);
        builder.append(getMissionName());
        // Disk space is not printed, so two missions with the same name and domains are equal even
        // when their sizes differ; both print, for example, "m,d1".
        if (getDomains() != null) {
            for (final String domain : getDomains()) {
                builder.append(",");
                builder.append(domain.toString());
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
