package esa.egos.edds.ldap.dto;

import java.io.Serializable;

/**
 * Data transfer object for a role held by a user in a mission, as stored in LDAP.
 */
public class EddsUserRoleDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Role identifier, the cn of the entry
     */
    private String roleId;

    /**
     * Flag to indicate (true/false) whether the role has been assigned from a group
     */
    private Boolean assignedFromGroup;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    /**
     * Returns a Boolean that is null until set. Using it directly in a condition then throws
     * NullPointerException.
     */
    public Boolean isAssignedFromGroup() {
        return assignedFromGroup;
    }

    public void setAssignedFromGroup(Boolean assignedFromGroup) {
        this.assignedFromGroup = assignedFromGroup;
    }
}
