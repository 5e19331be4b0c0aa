/*
 * Reads and writes quota-set entries in the LDAP directory through a Spring LdapTemplate, each
 * entry sitting under a mission's QuotaDataSets container. The two DN builders fix the tree layout
 * that every read, write and delete relies on. Reads turn a missing container or entry into an
 * empty list or null instead of an exception. Insert and update both fill a DirContextAdapter
 * through mapToContext. Insert binds a fresh entry, while update first looks up the stored entry
 * so that only attribute differences are sent.
 */
package esa.egos.edds.ldap.dao.impl;

import esa.egos.edds.ldap.dao.QuotaSetDao;
import esa.egos.edds.ldap.dto.QuotaSetDto;
import esa.egos.edds.ldap.mappers.QuotaSetContextMapper;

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
public class QuotaSetDaoImpl implements QuotaSetDao {

    /**
     * Injected by qualifier, so it binds to the bean named ldapTemplate even when several
     * LdapTemplate beans exist.
     */
    @Autowired
    @Qualifier("ldapTemplate")
    private LdapTemplate ldapTemplate;

    /**
     * Builds the container DN for a mission's quota sets. Each add puts its RDN at the most
     * specific end, so for mission M1 the result reads o=QuotaDataSets,cn=M1,o=MISSIONS.
     */
    protected Name buildMissionQuotaSetsDn(String missionId) {
        return LdapNameBuilder.newInstance("o=MISSIONS")
                .add("cn", missionId)
                .add("o", "QuotaDataSets")
                .build();
    }

    /**
     * Extends the container DN by one cn, so quota set Q1 of mission M1 becomes
     * cn=Q1,o=QuotaDataSets,cn=M1,o=MISSIONS. Lookup, insert, update and delete all address single
     * entries this way.
     */
    protected Name buildQuotaSetDn(String missionId, String quotaSetId) {
        return LdapNameBuilder.newInstance("o=MISSIONS")
                .add("cn", missionId)
                .add("o", "QuotaDataSets")
                .add("cn", quotaSetId)
                .build();
    }

    @Override
    public List<QuotaSetDto> getAllQuotaSets(String missionId) {
        try {
            // Searches below the mission's container for entries of class QuotaSet and maps each
            // hit through QuotaSetContextMapper.
            LdapQuery query = LdapQueryBuilder.query()
                    .base(buildMissionQuotaSetsDn(missionId))
                    .where("objectClass")
                    .is("QuotaSet");
            return ldapTemplate.search(query, new QuotaSetContextMapper());
        } catch (NameNotFoundException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public QuotaSetDto getQuotaSet(String missionId, String quotaSetId) {
        try {
            return ldapTemplate.lookup(buildQuotaSetDn(missionId, quotaSetId), new QuotaSetContextMapper());
        } catch (NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Copies the DTO into the adapter attribute by attribute, writing numbers as strings via
     * String.valueOf. Where this code sets null, an adapter loaded from the directory records the
     * attribute for removal. A quota field left null on the DTO is therefore cleared on update
     * rather than kept.
     */
    protected void mapToContext(QuotaSetDto quotaSet, DirContextAdapter context) {
        context.setAttributeValue("objectClass", "QuotaSet");
        if (quotaSet.getQuotaSetName() != null) {
            context.setAttributeValue("cn", quotaSet.getQuotaSetName());
        }
        context.setAttributeValue("GenericDescription", quotaSet.getDescription());

        // A data quota is written only as a pair. If either the period or the maximum is null,
        // both attributes are set to null, so a period given without a maximum stores neither.
        if ((quotaSet.getDataQuotaPeriod() != null) && (quotaSet.getMaxAmountOfDataPerPeriod() != null)) {
            context.setAttributeValue("DataQuotaPeriod", quotaSet.getDataQuotaPeriod());
            context.setAttributeValue("MaxAmountOfDataPerPeriod", String.valueOf(quotaSet.getMaxAmountOfDataPerPeriod()));
        } else {
            context.setAttributeValue("DataQuotaPeriod", null);
            context.setAttributeValue("MaxAmountOfDataPerPeriod", null);
        }

        // The request quota follows the same all-or-nothing rule for its count and its period.
        if ((quotaSet.getRequestQuotaPeriod() != null) && (quotaSet.getMaxNumberOfRequestsPerPeriod() != null)) {
            context.setAttributeValue("MaxNumberOfRequestsPerPeriod", String.valueOf(quotaSet.getMaxNumberOfRequestsPerPeriod()));
            context.setAttributeValue("RequestsQuotaPeriod", quotaSet.getRequestQuotaPeriod());
        } else {
            context.setAttributeValue("MaxNumberOfRequestsPerPeriod", null);
            context.setAttributeValue("RequestsQuotaPeriod", null);
        }

        if (quotaSet.getMaxDiskSpace() != null) {
            context.setAttributeValue("MaxDiskSpace", String.valueOf(quotaSet.getMaxDiskSpace()));
        } else {
            context.setAttributeValue("MaxDiskSpace", null);
        }

        if (quotaSet.getMaxNumberOfOngoingRequests() != null) {
            context.setAttributeValue("MaxNumberOfOngoingRequests", String.valueOf(quotaSet.getMaxNumberOfOngoingRequests()));
        } else {
            context.setAttributeValue("MaxNumberOfOngoingRequests", null);
        }

        // These single-valued restrictions are passed through unchanged, null included.
        context.setAttributeValue("SpidsRestriction", quotaSet.getSpidsRestriction());
        context.setAttributeValue("ApidsRestriction", quotaSet.getApidsRestriction());
        context.setAttributeValue("ParameterNamesRestriction", quotaSet.getParameterNamesRestriction());
        context.setAttributeValue("CommandNamesRestriction", quotaSet.getTcCommandNamesRestriction());
        context.setAttributeValue("FARCFileNameRestriction", quotaSet.getFarcFileNameRestriction());
        context.setAttributeValue("FARCFileTypeRestriction", quotaSet.getFarcFileTypeRestriction());

        // For this multi-valued list, the true flag makes value order count when old and new
        // values are compared, so a reordered list yields a modification. A null list is written
        // as an empty value array.
        List<String> filesystemFolderRestrictions = quotaSet.getFilesystemFolderRestrictions();
        if (filesystemFolderRestrictions != null) {
            context.setAttributeValues("FileSystemFolderRestriction",
                    filesystemFolderRestrictions.toArray(new String[filesystemFolderRestrictions.size()]), true);
        } else {
            context.setAttributeValues("FileSystemFolderRestriction", new String[]{}, false);
        }

        // Here order is ignored in the comparison, so the same ranges in another order produce no
        // change.
        List<String> dataRangeRestrictions = quotaSet.getDataRangeRestrictions();
        if (dataRangeRestrictions != null) {
            context.setAttributeValues("DataRangeRestriction",
                    dataRangeRestrictions.toArray(new String[dataRangeRestrictions.size()]), false);
        } else {
            context.setAttributeValues("DataRangeRestriction", new String[]{}, false);
        }
        context.setAttributeValue("DataDurationRestriction", quotaSet.getDataDurationRestriction());
    }

    @Override
    public void insertQuotaSet(String missionId, QuotaSetDto quotaSetDto) {
        // The DN is taken from the quota set name, which mapToContext also writes as cn, so the
        // two agree.
        Name quotaSetsDn = buildQuotaSetDn(missionId, quotaSetDto.getQuotaSetName());
        DirContextAdapter quotaSetsContext = new DirContextAdapter(quotaSetsDn);
        mapToContext(quotaSetDto, quotaSetsContext);
        // The attributes travel inside the context, so the separate attributes argument is null.
        ldapTemplate.bind(quotaSetsDn, quotaSetsContext, null);
    }

    @Override
    public void updateQuotaSet(String missionId, QuotaSetDto quotaSetDto) {
        Name quotaSetDn = buildQuotaSetDn(missionId, quotaSetDto.getQuotaSetName());
        // Loads the stored entry so that getModificationItems can diff it against the values
        // mapToContext sets. Only the changed attributes then reach the server.
        DirContextAdapter quotaSetContext = (DirContextAdapter) ldapTemplate.lookup(quotaSetDn);
        mapToContext(quotaSetDto, quotaSetContext);
        ldapTemplate.modifyAttributes(quotaSetDn, quotaSetContext.getModificationItems());
    }

    @Override
    public void deleteQuotaSet(String missionId, String quotaSetId) {
        // The true flag makes the delete recursive, removing the entry together with any entries
        // below it.
        ldapTemplate.unbind(buildQuotaSetDn(missionId, quotaSetId), true);
    }

}
