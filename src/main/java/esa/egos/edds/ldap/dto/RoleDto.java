/*
 * Holds a user role in the form kept in LDAP and converts it to and from UserRole: its name,
 * description, enabled flag, priority, and the names of its data access, operation and quota sets.
 * mergeOperationSetData fills the DTO from a UserRole, and getAsUserRole builds a new one. The
 * three list getters hand out copies and the setters copy in, so the internal lists are never
 * shared with callers. Equality and hashing use the toString text.
 */
package esa.egos.edds.ldap.dto;

import esa.egos.edds.model.UserRole;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class RoleDto implements Serializable {
    private static final long serialVersionUID = 1L;

    // Attributes that directly map to LDAP
    private String roleName;
    private String description;
    private Boolean enabled;
    private Integer priority;
    /**
     * These lists hold set names as plain strings. Null means none, and getAsUserRole then skips
     * that list.
     */
    private List<String> dataAccessSetList;
    private List<String> operationSetList;
    private List<String> quotaSetList;

    public RoleDto() {
    }

    /**
     * Overwrites every field from the role. Each of the three lists is rebuilt as a new ArrayList
     * holding the role's names, so the role's own lists are not kept.
     */
    public void mergeOperationSetData(UserRole roleData) {
        this.roleName = roleData.getName();
        this.description = roleData.getDescription();
        this.enabled = roleData.isEnablingStatus();
        this.priority = roleData.getPriority();

        this.dataAccessSetList = new ArrayList<String>();
        this.dataAccessSetList.addAll(roleData.getDataAccessSet());

        this.operationSetList = new ArrayList<String>();
        this.operationSetList.addAll(roleData.getOperationSet());

        this.quotaSetList = new ArrayList<String>();
        this.quotaSetList.addAll(roleData.getQuotaSet());
    }

    /**
     * Builds a new UserRole on each call. The names are added to the lists that the role's getters
     * return, and only for lists that are non-null here.
     */
    public UserRole getAsUserRole() {
        UserRole userRole = new UserRole();
        userRole.setName(roleName);
        userRole.setDescription(description);
        userRole.setEnablingStatus(enabled);
        userRole.setPriority(priority);
        if (dataAccessSetList != null) {
            userRole.getDataAccessSet().addAll(dataAccessSetList);
        }
        if (operationSetList != null) {
            userRole.getOperationSet().addAll(operationSetList);
        }
        if (quotaSetList != null) {
            userRole.getQuotaSet().addAll(quotaSetList);
        }
        return userRole;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    /**
     * Returns a copy or null, so edits by the caller do not reach this DTO; the other two list
     * getters work the same way.
     */
    public List<String> getDataAccessSetList() {
        List<String> dataAccessSetCopy = null;
        if (dataAccessSetList != null) {
            dataAccessSetCopy = new ArrayList<String>(dataAccessSetList);
        }
        return dataAccessSetCopy;
    }

    /**
     * Null sets the field to null. Otherwise the held list is created if needed, emptied and
     * refilled from the argument, which is never stored itself; the other two list setters work
     * the same way.
     */
    public void setDataAccessSetList(List<String> dataAccessList) {
        if (dataAccessList == null) {
            this.dataAccessSetList = null;
        }
        else {
            if (this.dataAccessSetList == null) {
                this.dataAccessSetList = new ArrayList<String>();
            }
            this.dataAccessSetList.clear();
            this.dataAccessSetList.addAll(dataAccessList);
        }
    }

    public List<String> getOperationSetList() {
        List<String> operationSetCopy = null;
        if (operationSetList != null) {
            operationSetCopy = new ArrayList<String>(operationSetList);
        }
        return operationSetCopy;
    }

    public void setOperationSetList(List<String> operationSetList) {
        if (operationSetList == null) {
            this.operationSetList = null;
        }
        else {
            if (this.operationSetList == null) {
                this.operationSetList = new ArrayList<String>();
            }
            this.operationSetList.clear();
            this.operationSetList.addAll(operationSetList);
        }
    }

    public List<String> getQuotaSetList() {
        List<String> quotaSetListCopy = null;
        if (quotaSetList != null) {
            quotaSetListCopy = new ArrayList<String>(quotaSetList);
        }
        return quotaSetListCopy;
    }

    public void setQuotaSetList(List<String> quotaSetList) {
        if (quotaSetList == null) {
            this.quotaSetList = null;
        }
        else {
            if (this.quotaSetList == null) {
                this.quotaSetList = new ArrayList<String>();
            }
            this.quotaSetList.clear();
            this.quotaSetList.addAll(quotaSetList);
        }
    }

    @Override
    public String toString() {
        // Take name R, description D, enabled true, priority 1, data access set a, no operation
        // sets and quota set q: the text is "R,D,true,1,a;;,q".
        StringBuilder builder = new StringBuilder(128);
        builder.append(getRoleName());
        builder.append(",");
        builder.append(getDescription());
        builder.append(",");
        builder.append(isEnabled());
        builder.append(",");
        builder.append(getPriority());
        // The three lists are written one after another, separated by ";", so a name that moves
        // from one list to the next gives another text.
        if (getDataAccessSetList() != null) {
            for (String accessSet : getDataAccessSetList()) {
                builder.append(",");
                builder.append(accessSet.toString());
            }
        }
        builder.append(";");
        if (getOperationSetList() != null) {
            for (String operation : getOperationSetList()) {
                builder.append(",");
                builder.append(operation.toString());
            }
        }
        builder.append(";");
        if (getQuotaSetList() != null) {
            for (String quota : getQuotaSetList()) {
                builder.append(",");
                builder.append(quota.toString());
            }
        }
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
        // Equal exactly when the toString texts match. List order counts, and a null list and an
        // empty list give the same text.
        return toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        // Hashes the same text that equals compares, keeping the two consistent.
        return new HashCodeBuilder(17, 31).append(toString()).toHashCode();
    }
}
