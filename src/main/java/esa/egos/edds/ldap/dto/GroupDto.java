package esa.egos.edds.ldap.dto;

import esa.egos.edds.model.GroupData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Data transfer object for a mission's user group as stored in LDAP: its name, description,
 * enabled flag and the names of its roles and users.
 */
public class GroupDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String groupName;

    private String description;

    /**
     * This is boxed, so it may be null when never set or merged.
     */
    private Boolean enabled;

    private List<String> roleList;

    private List<String> userList;

    /**
     * Replaces all fields from the model object; the role and user lists are copied into fresh
     * lists.
     */
    public void mergeGroupData(GroupData groupData) {
        // groupData and both of its lists must be non-null, because copying a null list throws
        // NullPointerException.
        this.groupName = groupData.getName();
        this.description = groupData.getDescription();
        this.enabled = groupData.isEnablingStatus();
        // The lists are copied, so later changes to the model's lists do not reach this object.
        this.roleList = new ArrayList<String>(groupData.getRoleList());
        this.userList = new ArrayList<String>(groupData.getUserList());
    }

    public GroupData getAsGroupData() {
        GroupData groupData = new GroupData();
        groupData.setName(groupName);
        groupData.setDescription(description);
        groupData.setEnablingStatus(enabled);
        // A null list adds nothing and leaves the new GroupData's own list as it started.
        if (roleList != null) {
            groupData.getRoleList().addAll(roleList);
        }
        if (userList != null) {
            groupData.getUserList().addAll(userList);
        }
        return groupData;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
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

    /**
     * Returns a copy, or null when no list is set.
     */
    public List<String> getRoleList() {
        return roleList == null ? null : new ArrayList<String>(roleList);
    }

    /**
     * A null argument clears the list to null; otherwise the names are copied.
     */
    public void setRoleList(List<String> roleList) {
        this.roleList = roleList == null ? null : new ArrayList<String>(roleList);
    }

    /**
     * Same rule as getRoleList: returns a copy, or null when unset.
     */
    public List<String> getUserList() {
        return userList == null ? null : new ArrayList<String>(userList);
    }

    /**
     * Same rule as setRoleList: null clears the list, anything else is copied.
     */
    public void setUserList(List<String> userList) {
        this.userList = userList == null ? null : new ArrayList<String>(userList);
    }
}
