/*
 * Holds a mission identifier and whether the mission came from a group, converting to and from
 * UserMissionElement. Only missionId passes into the model, and equals and hashCode compare the
 * "missionId,assignedFromGroup" text.
 */
package esa.egos.edds.ldap.dto;

import esa.egos.edds.model.UserMissionElement;

import java.io.Serializable;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Data transfer object for handling user mission data in the LDAP client.
 */
public class EddsUserMissionDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Mission identifier
     */
    private String missionId;

    /**
     * Flag to indicate (true/false) whether the mission has been assigned from a group
     */
    private Boolean assignedFromGroup;

    public void mergeUserMissionElement(final UserMissionElement missionDetails) {
        missionId = missionDetails.getMissionId();
        // Always marks the mission as not assigned from a group, whatever was set before. A group
        // assignment has to be set afterwards with setAssignedFromGroup.
        assignedFromGroup = false;
    }

    /**
     * The group flag is not carried over, so a round trip through the model loses it.
     */
    public UserMissionElement getAsUserMissionElement() {
        final UserMissionElement missionElem = new UserMissionElement();
        missionElem.setMissionId(missionId);
        return missionElem;
    }

    public String getMissionId() {
        return missionId;
    }

    public void setMissionId(String missionId) {
        this.missionId = missionId;
    }

    public Boolean isAssignedFromGroup() {
        return assignedFromGroup;
    }

    public void setAssignedFromGroup(Boolean assignedFromGroup) {
        this.assignedFromGroup = assignedFromGroup;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder(128);
        // An instance that was never merged or set prints "null,null"; after
        // mergeUserMissionElement with id "m1" it prints "m1,false".
        builder.append(getMissionId());
        builder.append(",");
        builder.append(isAssignedFromGroup());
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
