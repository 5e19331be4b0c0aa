/*
 * Stores mission roles as LDAP entries under each mission's UsersRoles container and keeps an FTP
 * location for each role in step with them. An unknown container yields an empty list and an
 * unknown role yields null. Insert and update share mapToContext, which only touches attributes
 * whose DTO value is non-null. Creating a role binds the entry and then asks FtpMessagingHelper to
 * create the role's location. Deleting removes the location first and then the entry with its
 * subtree, while suspend and resume rewrite only the enabling status.
 */
package esa.egos.edds.ldap.dao.impl;

import esa.egos.edds.common.Utility;
import esa.egos.edds.ldap.dao.RoleDao;
import esa.egos.edds.ldap.dto.RoleDto;
import esa.egos.edds.ldap.mappers.RoleContextMapper;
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
public class RoleDaoImpl implements RoleDao {

    @Autowired
    @Qualifier("ldapTemplate")
    private LdapTemplate ldapTemplate;

    @Autowired
    private FtpMessagingHelper ftpHelper;

    /**
     * For mission M1 this is o=UsersRoles,cn=M1,o=MISSIONS, the base that getAllRoles searches
     * from.
     */
    protected Name buildMissionRoleDn(String missionId) {
        return LdapNameBuilder.newInstance("o=MISSIONS")
                .add("cn", missionId)
                .add("o", "UsersRoles")
                .build();
    }

    /**
     * Role R1 of mission M1 becomes cn=R1,o=UsersRoles,cn=M1,o=MISSIONS.
     */
    protected Name buildRoleDn(String missionId, String roleId) {
        return LdapNameBuilder.newInstance("o=MISSIONS")
                .add("cn", missionId)
                .add("o", "UsersRoles")
                .add("cn", roleId)
                .build();
    }

    @Override
    public List<RoleDto> getAllRoles(String missionId) {
        try {
            LdapQuery query = LdapQueryBuilder.query().base(buildMissionRoleDn(missionId))
                    .where("objectClass")
                    .is("UserRole");
            return ldapTemplate.search(query, new RoleContextMapper());
        } catch (NameNotFoundException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public RoleDto getRole(String missionId, String roleId) {
        try {
            return ldapTemplate.lookup(buildRoleDn(missionId, roleId), new RoleContextMapper());
        } catch (NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Unlike the quota-set mapping, null fields are skipped here. On update they leave stored
     * values untouched instead of clearing them, so a partial DTO changes only the fields it
     * carries. The enabled flag and the priority are stored as strings via String.valueOf.
     */
    protected void mapToContext(RoleDto roleDto, DirContextAdapter context) {
        context.setAttributeValue("objectClass", "UserRole");
        if (roleDto.getRoleName() != null) {
            context.setAttributeValue("cn", roleDto.getRoleName());
        }
        if (roleDto.getDescription() != null) {
            context.setAttributeValue("GenericDescription", roleDto.getDescription());
        }
        if (roleDto.isEnabled() != null) {
            context.setAttributeValue("UserEnablingStatus", String.valueOf(roleDto.isEnabled()));
        }

        if (roleDto.getPriority() != null) {
            context.setAttributeValue("UserPriority", String.valueOf(roleDto.getPriority()));
        }
        // Each list is passed through Utility.convertListForLdap, and the result is stored as the
        // single value of its attribute.
        if (roleDto.getDataAccessSetList() != null) {
            context.setAttributeValue("DataAccessSet", Utility.convertListForLdap(roleDto.getDataAccessSetList()));
        }
        if (roleDto.getOperationSetList() != null) {
            context.setAttributeValue("OperationDataSet", Utility.convertListForLdap(roleDto.getOperationSetList()));
        }
        if (roleDto.getQuotaSetList() != null) {
            context.setAttributeValue("QuotaSet", Utility.convertListForLdap(roleDto.getQuotaSetList()));
        }
    }

    @Override
    public void insertRole(String missionId, RoleDto roleDto) {
        Name roleDn = buildRoleDn(missionId, roleDto.getRoleName());
        DirContextAdapter roleContext = new DirContextAdapter(roleDn);
        mapToContext(roleDto, roleContext);
        ldapTemplate.bind(roleDn, roleContext, null);

        // Runs only after bind returns, so if bind throws, no FTP location is created.
        ftpHelper.createMissionRoleLocation(roleDto.getRoleName(), missionId);
    }

    @Override
    public void updateRole(String missionId, RoleDto roleDto) {
        Name roleDn = buildRoleDn(missionId, roleDto.getRoleName());
        // The stored entry is loaded so that getModificationItems sends only the attributes
        // mapToContext changed.
        DirContextAdapter roleContext = (DirContextAdapter) ldapTemplate.lookup(roleDn);
        mapToContext(roleDto, roleContext);
        ldapTemplate.modifyAttributes(roleDn, roleContext.getModificationItems());
    }

    @Override
    public void deleteRole(String missionId, String roleId) {
        // The FTP location is removed before the entry, so if this call throws, the LDAP entry
        // stays in place.
        ftpHelper.removeMissionRoleLocation(roleId, missionId);
        // The recursive unbind deletes the role entry and anything below it.
        ldapTemplate.unbind(buildRoleDn(missionId, roleId), true);
    }

    @Override
    public void suspendRole(String missionId, String roleId) {
        Name roleDn = buildRoleDn(missionId, roleId);
        DirContextAdapter roleContext = (DirContextAdapter) ldapTemplate.lookup(roleDn);
        // Writes the same string form, false, that mapToContext produces from isEnabled. The
        // attribute therefore has one format whichever path set it.
        roleContext.setAttributeValue("UserEnablingStatus", String.valueOf(false));
        ldapTemplate.modifyAttributes(roleDn, roleContext.getModificationItems());
    }

    @Override
    public void resumeRole(String missionId, String roleId) {
        Name roleDn = buildRoleDn(missionId, roleId);
        DirContextAdapter roleContext = (DirContextAdapter) ldapTemplate.lookup(roleDn);
        // Mirrors suspendRole: only UserEnablingStatus changes, so it is the only attribute that
        // can appear in the modification items.
        roleContext.setAttributeValue("UserEnablingStatus", String.valueOf(true));
        ldapTemplate.modifyAttributes(roleDn, roleContext.getModificationItems());
    }
}
