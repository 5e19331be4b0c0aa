/*
 * Reads and writes a mission's user groups, each an LDAP entry of class UserGroup under the
 * mission's o=UsersGroups node in o=MISSIONS. Queries map entries through GroupContextMapper and
 * give an empty list or null when the node is missing. Writes go through mapToContext, which
 * passes the role and user lists through Utility.convertListForLdap. Update, suspend and resume
 * each look up the stored entry and send only changed attributes, with suspend and resume touching
 * just the enabling flag; no FTP calls are made.
 */
package esa.egos.edds.ldap.dao.impl;

import esa.egos.edds.common.Utility;
import esa.egos.edds.ldap.dao.GroupDao;
import esa.egos.edds.ldap.dto.GroupDto;
import esa.egos.edds.ldap.mappers.GroupContextMapper;

import java.util.ArrayList;
import java.util.List;

import javax.naming.Name;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.ldap.NameNotFoundException;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.query.LdapQuery;
import org.springframework.ldap.query.LdapQueryBuilder;
import org.springframework.ldap.support.LdapNameBuilder;
import org.springframework.stereotype.Component;

@Component
public class GroupDaoImpl implements GroupDao {

    @Autowired
    @Qualifier(value = "ldapTemplate")
    private LdapTemplate ldapTemplate;

    /**
     * Container for all groups of one mission, e.g. mission M1 gives
     * o=UsersGroups,cn=M1,o=MISSIONS; MissionDaoImpl binds this node when it inserts the mission.
     */
    protected Name buildMissionGroupDn(String missionId) {
        return LdapNameBuilder
                .newInstance("o=MISSIONS")
                .add("cn", missionId)
                .add("o", "UsersGroups")
                .build();
    }

    /**
     * Group DN one RDN below the container: mission M1 and group G give
     * cn=G,o=UsersGroups,cn=M1,o=MISSIONS.
     */
    protected Name buildGroupDn(String missionId, String groupId) {
        return LdapNameBuilder
                .newInstance("o=MISSIONS")
                .add("cn", missionId)
                .add("o", "UsersGroups")
                .add("cn", groupId)
                .build();
    }

    @Override
    public List<GroupDto> getAllGroups(String missionId) {
        try {
            LdapQuery query = LdapQueryBuilder.query()
                    .base(buildMissionGroupDn(missionId))
                    .where("objectClass").is("UserGroup");
            // The filter restricts results to UserGroup entries found under the container.
            return ldapTemplate.search(query, new GroupContextMapper());
        } catch (NameNotFoundException ne) {
            return new ArrayList<GroupDto>();
        }
    }

    @Override
    public GroupDto getGroup(String missionId, String groupId) {
        try {
            return ldapTemplate.lookup(buildGroupDn(missionId, groupId), new GroupContextMapper());
        } catch (NameNotFoundException ne) {
            return null;
        }
    }

    /**
     * The group name serves both as cn and as the DN leaf in insertGroup and updateGroup, so the
     * name identifies the entry and updateGroup cannot rename a group.
     */
    protected void mapToContext(GroupDto groupDto, DirContextAdapter context) {
        context.setAttributeValue("objectClass", "UserGroup");
        if (groupDto.getGroupName() != null)
            context.setAttributeValue("cn", groupDto.getGroupName());
        // Only non-null fields are written, so an update with a null field leaves that stored
        // attribute unchanged; the Boolean enabled flag is stored as the string true or false.
        if (groupDto.getDescription() != null)
            context.setAttributeValue("GenericDescription", groupDto.getDescription());
        if (groupDto.isEnabled() != null)
            context.setAttributeValue("UserEnablingStatus", String.valueOf(groupDto.isEnabled()));
        // Both lists are converted with Utility.convertListForLdap before storing, the same
        // conversion MissionDaoImpl uses for domains.
        if (groupDto.getRoleList() != null)
            context.setAttributeValue("RoleList", Utility.convertListForLdap(groupDto.getRoleList()));
        if (groupDto.getUserList() != null)
            context.setAttributeValue("UserList", Utility.convertListForLdap(groupDto.getUserList()));
    }

    @Override
    public void insertGroup(String missionId, GroupDto groupDto) {
        // A group with the same name already bound under this mission makes the bind fail.
        Name groupDn = buildGroupDn(missionId, groupDto.getGroupName());

        DirContextAdapter groupContext = new DirContextAdapter(groupDn);
        mapToContext(groupDto, groupContext);

        ldapTemplate.bind(groupDn, groupContext, null);
    }

    @Override
    public void updateGroup(String missionId, GroupDto groupDto) {
        Name groupDn = buildGroupDn(missionId, groupDto.getGroupName());

        // The looked-up adapter records changes against the stored attributes, so only fields
        // mapToContext altered are sent.
        DirContextAdapter groupContext = (DirContextAdapter) ldapTemplate.lookup(groupDn);
        mapToContext(groupDto, groupContext);

        ldapTemplate.modifyAttributes(groupDn, groupContext.getModificationItems());
    }

    @Override
    public void deleteGroup(String missionId, String groupId) {
        // Recursive unbind also removes any entries stored beneath the group.
        ldapTemplate.unbind(buildGroupDn(missionId, groupId), true);
    }

    @Override
    public void suspendGroup(String missionId, String groupId) {
        Name groupDn = buildGroupDn(missionId, groupId);
        DirContextAdapter groupContext = (DirContextAdapter) ldapTemplate.lookup(groupDn);
        // Stores the string false, the same form mapToContext writes for isEnabled, and this
        // attribute is the only modification sent.
        groupContext.setAttributeValue("UserEnablingStatus", String.valueOf(false));
        ldapTemplate.modifyAttributes(groupDn, groupContext.getModificationItems());
    }

    @Override
    public void resumeGroup(String missionId, String groupId) {
        Name groupDn = buildGroupDn(missionId, groupId);
        DirContextAdapter groupContext = (DirContextAdapter) ldapTemplate.lookup(groupDn);
        // Mirror of suspendGroup, storing the string true.
        groupContext.setAttributeValue("UserEnablingStatus", String.valueOf(true));
        ldapTemplate.modifyAttributes(groupDn, groupContext.getModificationItems());
    }

}
