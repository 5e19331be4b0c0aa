/*
 * Keeps each user's consumption record for a quota set in LDAP, stored beneath the user's entry
 * for a given mission and role. The two DN builders define that path, and reads, inserts, updates
 * and deletes all go through them. A missing role container gives an empty list and a missing
 * record gives null. mapToContext writes counters as strings and timestamps through AbsoluteTime.
 * It skips null fields, so an update changes only what the DTO carries.
 */
package esa.egos.edds.ldap.dao.impl;

import esa.egos.edds.ldap.dao.UsedQuotaDao;
import esa.egos.edds.ldap.dto.UsedQuotaDto;
import esa.egos.edds.ldap.mappers.UsedQuotaContextMapper;
import esa.egos.edds.time.AbsoluteTime;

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
public class UsedQuotaDaoImpl implements UsedQuotaDao {

    @Autowired
    @Qualifier("ldapTemplate")
    private LdapTemplate ldapTemplate;

    /**
     * For user U, mission M1 and role R1 the base is cn=R1,cn=M1,o=Missions,cn=U,o=USERS. The
     * mission and role levels are both cn RDNs.
     */
    protected Name buildUsedQuotaSetsDn(String username, String missionId, String roleId) {
        return LdapNameBuilder.newInstance("o=USERS")
                .add("cn", username)
                .add("o", "Missions")
                .add("cn", missionId)
                .add("cn", roleId)
                .build();
    }

    /**
     * Adds one more cn for the quota set, giving for example
     * cn=Q1,cn=R1,cn=M1,o=Missions,cn=U,o=USERS.
     */
    protected Name buildUsedQuotaSetDn(String username, String missionId, String roleId, String quotaSetId) {
        return LdapNameBuilder.newInstance("o=USERS")
                .add("cn", username)
                .add("o", "Missions")
                .add("cn", missionId)
                .add("cn", roleId)
                .add("cn", quotaSetId)
                .build();
    }

    @Override
    public List<UsedQuotaDto> getAllUsedQuotaForRole(String username, String missionId, String roleId) {
        try {
            // Searches the role container for UsedQuota entries and maps each one to a DTO.
            LdapQuery query = LdapQueryBuilder.query()
                    .base(buildUsedQuotaSetsDn(username, missionId, roleId))
                    .where("objectClass")
                    .is("UsedQuota");
            return ldapTemplate.search(query, new UsedQuotaContextMapper());
        } catch (NameNotFoundException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public UsedQuotaDto getUsedQuota(String username, String missionId, String roleId, String quotaSetId) {
        try {
            return ldapTemplate.lookup(buildUsedQuotaSetDn(username, missionId, roleId, quotaSetId), new UsedQuotaContextMapper());
        } catch (NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Null fields are left out, so an update never clears a stored counter or timestamp. Changing
     * one requires a non-null value.
     */
    protected void mapToContext(UsedQuotaDto usedQuota, DirContextAdapter context) {
        context.setAttributeValue("objectClass", "UsedQuota");
        if (usedQuota.getQuotaSetName() != null) {
            context.setAttributeValue("cn", usedQuota.getQuotaSetName());
        }
        if (usedQuota.getDataInPeriod() != null) {
            context.setAttributeValue("DataInPeriod", String.valueOf(usedQuota.getDataInPeriod()));
        }
        if (usedQuota.getDataLastUpdated() != null) {
            // The timestamp's getTime value is wrapped in AbsoluteTime and its string form is
            // stored. RequestsLastUpdated below uses the same conversion.
            context.setAttributeValue("DataLastUpdated", new AbsoluteTime(usedQuota.getDataLastUpdated().getTime(), false).toString());
        }
        if (usedQuota.getRequestsLastUpdated() != null) {
            context.setAttributeValue("RequestsLastUpdated", new AbsoluteTime(usedQuota.getRequestsLastUpdated().getTime(), false).toString());
        }
        if (usedQuota.getDiskSpaceUsed() != null) {
            context.setAttributeValue("DiskSpaceUsed", String.valueOf(usedQuota.getDiskSpaceUsed()));
        }
        if (usedQuota.getRequestsInPeriod() != null) {
            context.setAttributeValue("RequestsInPeriod", String.valueOf(usedQuota.getRequestsInPeriod()));
        }
    }

    @Override
    public void insertUsedQuota(String username, String missionId, String roleId, UsedQuotaDto usedQuotaDto) {
        // The record's DN is keyed by its quota set name, which mapToContext also stores as cn.
        Name usedQuotaDn = buildUsedQuotaSetDn(username, missionId, roleId, usedQuotaDto.getQuotaSetName());
        DirContextAdapter usedQuotaContext = new DirContextAdapter(usedQuotaDn);
        mapToContext(usedQuotaDto, usedQuotaContext);
        ldapTemplate.bind(usedQuotaDn, usedQuotaContext, null);
    }

    @Override
    public void updateUsedQuota(String username, String missionId, String roleId, UsedQuotaDto usedQuotaDto) {
        Name usedQuotaDn = buildUsedQuotaSetDn(username, missionId, roleId, usedQuotaDto.getQuotaSetName());
        // Loading the stored entry lets getModificationItems send only the changed attributes.
        DirContextAdapter usedQuotaContext = (DirContextAdapter) ldapTemplate.lookup(usedQuotaDn);
        mapToContext(usedQuotaDto, usedQuotaContext);
        ldapTemplate.modifyAttributes(usedQuotaDn, usedQuotaContext.getModificationItems());
    }

    @Override
    public void deleteUsedQuota(String username, String missionId, String roleId, String quotaSetId) {
        // The recursive unbind removes the record and any entries beneath it.
        ldapTemplate.unbind(buildUsedQuotaSetDn(username, missionId, roleId, quotaSetId), true);
    }

}
