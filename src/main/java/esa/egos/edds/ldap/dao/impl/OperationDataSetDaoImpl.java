/*
 * Maintains a mission's operation data sets as LDAP entries of class OperationSet under the
 * mission's o=OperationDataSets container, which MissionDaoImpl binds when it inserts a mission.
 * Listing searches that container and single reads look up one entry by set name, both mapping
 * through OperationDataSetContextMapper and giving an empty list or null when the entry is
 * missing. mapToContext turns the DTO's OperationElement list into strings before storing, and
 * update sends only the attributes that differ from the stored entry. No FTP calls are made.
 */
package esa.egos.edds.ldap.dao.impl;

import esa.egos.edds.common.Utility;
import esa.egos.edds.ldap.dao.OperationDataSetDao;
import esa.egos.edds.ldap.dto.OperationDataSetDto;
import esa.egos.edds.ldap.mappers.OperationDataSetContextMapper;
import esa.egos.edds.model.OperationElement;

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
public class OperationDataSetDaoImpl implements OperationDataSetDao {

    @Autowired
    @Qualifier(value = "ldapTemplate")
    private LdapTemplate ldapTemplate;

    /**
     * Container for one mission's sets, e.g. mission M1 gives
     * o=OperationDataSets,cn=M1,o=MISSIONS.
     */
    protected Name buildMissionOperationSetsDn(String missionId) {
        return LdapNameBuilder
                .newInstance("o=MISSIONS")
                .add("cn", missionId)
                .add("o", "OperationDataSets")
                .build();
    }

    /**
     * One RDN below the container: mission M1 and set S give
     * cn=S,o=OperationDataSets,cn=M1,o=MISSIONS.
     */
    protected Name buildOperationDataSetDn(String missionId, String operationDataSetId) {
        return LdapNameBuilder
                .newInstance("o=MISSIONS")
                .add("cn", missionId)
                .add("o", "OperationDataSets")
                .add("cn", operationDataSetId)
                .build();
    }

    @Override
    public List<OperationDataSetDto> getAllOperationDataSets(String missionId) {
        try {
            LdapQuery query = LdapQueryBuilder.query()
                    .base(buildMissionOperationSetsDn(missionId))
                    .where("objectClass").is("OperationSet");
            // The filter keeps only OperationSet entries under the container; a missing container
            // gives an empty list below.
            return ldapTemplate.search(query, new OperationDataSetContextMapper());
        } catch (NameNotFoundException ne) {
            return new ArrayList<OperationDataSetDto>();
        }
    }

    @Override
    public OperationDataSetDto getOperationDataSet(String missionId, String operationSetId) {
        try {
            // Null means no set of that name is bound under this mission.
            return ldapTemplate.lookup(buildOperationDataSetDn(missionId, operationSetId), new OperationDataSetContextMapper());
        } catch (NameNotFoundException ne) {
            return null;
        }
    }

    /**
     * The set name is both cn and the DN leaf used by insert and update, so the name identifies
     * the entry; null fields are not written, leaving stored values unchanged on update.
     */
    protected void mapToContext(OperationDataSetDto operationSet, DirContextAdapter context) {
        context.setAttributeValue("objectClass", "OperationSet");
        if (operationSet.getOperationSetName() != null)
            context.setAttributeValue("cn", operationSet.getOperationSetName());
        if (operationSet.getDescription()!= null)
            context.setAttributeValue("GenericDescription", operationSet.getDescription());
        // Each OperationElement is stored in its toString form, so changing that method changes
        // what is written; the strings then go through Utility.convertListForLdap like the list
        // attributes in GroupDaoImpl.
        if (operationSet.getOperationList() != null) {
            List<String> operationList = new ArrayList<String>();
            for (OperationElement element : operationSet.getOperationList()) {
                operationList.add(element.toString());
            }
            context.setAttributeValue("OperationList", Utility.convertListForLdap(operationList));
        }
    }

    @Override
    public void insertOperationDataSet(String missionId, OperationDataSetDto operationSetDto) {
        Name operationSetDn = buildOperationDataSetDn(missionId, operationSetDto.getOperationSetName());

        DirContextAdapter operationSetsContext = new DirContextAdapter(operationSetDn);
        mapToContext(operationSetDto, operationSetsContext);

        // Bind fails if a set with this name already exists or the mission's OperationDataSets
        // container is missing.
        ldapTemplate.bind(operationSetDn, operationSetsContext, null);
    }

    @Override
    public void updateOperationDataSet(String missionId, OperationDataSetDto operationSetDto) {
        Name operationSetDn = buildOperationDataSetDn(missionId, operationSetDto.getOperationSetName());

        // The looked-up adapter tracks changes against the stored attributes, so
        // getModificationItems holds only what mapToContext altered.
        DirContextAdapter operationSetContext = (DirContextAdapter) ldapTemplate.lookup(operationSetDn);
        mapToContext(operationSetDto, operationSetContext);

        ldapTemplate.modifyAttributes(operationSetDn, operationSetContext.getModificationItems());
    }

    @Override
    public void deleteOperationDataSet(String missionId, String operationSetId) {
        // Recursive unbind also removes any entries beneath the set.
        ldapTemplate.unbind(buildOperationDataSetDn(missionId, operationSetId), true);
    }

}
