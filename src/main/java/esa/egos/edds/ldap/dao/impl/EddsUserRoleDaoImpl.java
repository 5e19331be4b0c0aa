/*
 * Manages a user's role entries in LDAP, each one level below that user's mission entry under
 * o=USERS, and mirrors inserts and deletes as FTP role links through FtpMessagingHelper. The
 * mission DN is the search base for listing roles, and the role DN, one RDN deeper, addresses a
 * single role. Missing entries read as an empty list or null. Update fetches the stored entry and
 * sends only changed attributes; insert binds before linking, and delete unlinks before unbinding.
 */
package esa.egos.edds.ldap.dao.impl;

import esa.egos.edds.ldap.dao.EddsUserRoleDao;
import esa.egos.edds.ldap.dto.EddsUserRoleDto;
import esa.egos.edds.ldap.mappers.EddsUserRoleContextMapper;
import esa.egos.edds.messaging.FtpMessagingHelper;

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
public class EddsUserRoleDaoImpl implements EddsUserRoleDao {

    @Autowired
    @Qualifier(value = "ldapTemplate")
    private LdapTemplate ldapTemplate;

    @Autowired
    private FtpMessagingHelper ftpHelper;

    /**
     * Same mission DN as EddsUserMissionDaoImpl builds; here it serves only as the search base for
     * a user's roles within one mission.
     */
    protected Name buildEddsUserMissionDn(String username, String missionId) {
        return LdapNameBuilder
                .newInstance("o=USERS")
                .add("cn", username)
                .add("o", "Missions")
                .add("cn", missionId)
                .build();
    }

    /**
     * Role entries sit directly under the mission entry: user alice, mission M1 and role R give
     * cn=R,cn=M1,o=Missions,cn=alice,o=USERS.
     */
    protected Name buildEddsUserMissionRoleDn(String username, String missionId, String roleName) {
        return LdapNameBuilder
                .newInstance("o=USERS")
                .add("cn", username)
                .add("o", "Missions")
                .add("cn", missionId)
                .add("cn", roleName)
                .build();
    }

    @Override
    public List<EddsUserRoleDto> getEddsUserRoleDetails(String username, String missionId) {
        // A missing mission entry for this user yields an empty list instead of an exception.
        try {
            LdapQuery query = LdapQueryBuilder.query()
                    .base(buildEddsUserMissionDn(username, missionId))
                    .where("objectClass").is("UserRoleElement");

            // The objectClass filter keeps only role entries; the mapped list is returned as the
            // search produced it.
            return ldapTemplate.search(query, new EddsUserRoleContextMapper());
        } catch (NameNotFoundException ne) {
            return new ArrayList<EddsUserRoleDto>();
        }
    }

    @Override
    public EddsUserRoleDto getEddsUserRole(String username, String missionId, String roleId) {
        try {
            // roleId fills the roleName position of the DN; null comes back when no such role is
            // bound.
            return ldapTemplate.lookup(buildEddsUserMissionRoleDn(username, missionId, roleId), new EddsUserRoleContextMapper());
        } catch (NameNotFoundException ne) {
            return null;
        }
    }

    /**
     * objectClass is always written, other fields only when non-null, so updates leave attributes
     * for null fields untouched; cn comes from the role id, which is also the DN leaf.
     */
    protected void mapToContext(EddsUserRoleDto userRoleDto, DirContextAdapter context) {
        context.setAttributeValue("objectClass", "UserRoleElement");
        if (userRoleDto.getRoleId() != null)
            context.setAttributeValue("cn", userRoleDto.getRoleId());

        if (userRoleDto.isAssignedFromGroup() != null)
            context.setAttributeValue("AssignedFromGroup", String.valueOf(userRoleDto.isAssignedFromGroup()));
    }

    @Override
    public void insertEddsUserRole(String username, String missionId, EddsUserRoleDto eddsUserRoleDto) {
        // The DN leaf is the DTO's role id, so the user's mission entry must already exist as its
        // parent for bind to succeed.
        Name userMissionRoleDn = buildEddsUserMissionRoleDn(username, missionId, eddsUserRoleDto.getRoleId());

        DirContextAdapter eddsUserMissionRoleContext = new DirContextAdapter(userMissionRoleDn);
        mapToContext(eddsUserRoleDto, eddsUserMissionRoleContext);

        ldapTemplate.bind(userMissionRoleDn, eddsUserMissionRoleContext, null);
        // The helper takes the role id before the mission id, the reverse of this method's
        // parameter order.
        ftpHelper.addUserRoleLink(username, eddsUserRoleDto.getRoleId(),missionId);
    }

    @Override
    public void updateEddsUserRole(String username, String missionId, EddsUserRoleDto eddsUserRoleDto) {
        Name userMissionRoleDn = buildEddsUserMissionRoleDn(username, missionId, eddsUserRoleDto.getRoleId());

        // The looked-up adapter tracks changes against the stored entry, so only attributes
        // mapToContext actually altered become modification items.
        DirContextAdapter eddsUserMissionRoleContext = (DirContextAdapter) ldapTemplate.lookup(userMissionRoleDn);
        mapToContext(eddsUserRoleDto, eddsUserMissionRoleContext);

        ldapTemplate.modifyAttributes(userMissionRoleDn, eddsUserMissionRoleContext.getModificationItems());
    }

    @Override
    public void deleteEddsUserRole(String username, String missionId, String roleId) {
        // The FTP link is removed first; if the unbind then fails, the entry stays without its
        // link. Unbind with true is recursive.
        ftpHelper.removeUserRoleLink(username, roleId,missionId);
        ldapTemplate.unbind(buildEddsUserMissionRoleDn(username, missionId, roleId), true);
    }
}
