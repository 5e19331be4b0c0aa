/*
 * Stores each mission's data access sets as LDAP entries named
 * cn=<set>,o=DataAccessSets,cn=<mission>,o=MISSIONS through the ldapTemplate bean. Reads turn
 * entries back into DataAccessSetDto objects with DataAccessSetContextMapper. Insert and update
 * both fill a context through mapToContext: insert binds a new context, and update looks up the
 * stored one and sends only its changes. In both cases the entry name comes from the DTO's set
 * name.
 */
package esa.egos.edds.ldap.dao.impl;

import esa.egos.edds.ldap.dao.DataAccessSetDao;
import esa.egos.edds.ldap.dto.DataAccessSetDto;
import esa.egos.edds.ldap.mappers.DataAccessSetContextMapper;
import esa.egos.edds.model.DataSourceAccess;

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
public class DataAccessSetDaoImpl implements DataAccessSetDao {

	@Autowired
	@Qualifier("ldapTemplate")
	private LdapTemplate ldapTemplate;

	/**
	 * For mission M1 this yields o=DataAccessSets,cn=M1,o=MISSIONS, the container whose children
	 * are searched for sets.
	 */
	protected Name buildMissionDataAccessSetsDn(String missionId) {
		return LdapNameBuilder.newInstance("o=MISSIONS").add("cn", missionId).
				add("o", "DataAccessSets").build();
	}

	protected Name buildDataAccessSetDn(String missionId, String dataAccessSetId) {
		return LdapNameBuilder.newInstance("o=MISSIONS").add("cn", missionId).
				add("o", "DataAccessSets").add("cn", dataAccessSetId).build();
	}

	@Override
	public List<DataAccessSetDto> getAllDataAccessSets(String missionId) {
		try {
			LdapQuery query = LdapQueryBuilder.query().base(this.buildMissionDataAccessSetsDn(missionId)).
					where("objectClass").is("DataAccessSet");
			return ldapTemplate.search(query, new DataAccessSetContextMapper());
		}
		catch (NameNotFoundException e) {
			return new ArrayList<>();
		}
	}

	@Override
	public DataAccessSetDto getDataAccessSet(String missionId, String dataAccessSetId) {
		try {
			return ldapTemplate.lookup(buildDataAccessSetDn(missionId, dataAccessSetId),
					new DataAccessSetContextMapper());
		}
		catch (NameNotFoundException e) {
			// Returns null to signal that no set with that name exists under the mission.
			return null;
		}
	}

	/**
	 * Writes only the DTO fields that are non-null, so on update a null field leaves the stored
	 * attribute as it was, while objectClass is always set to DataAccessSet.
	 */
	protected void mapToContext(DataAccessSetDto dataAccessSet, DirContextAdapter context) {
		context.setAttributeValue("objectClass", "DataAccessSet");
		if (dataAccessSet.getDataAccessSetName() != null) {
			context.setAttributeValue("cn", dataAccessSet.getDataAccessSetName());
		}
		if (dataAccessSet.getDescription() != null) {
			context.setAttributeValue("GenericDescription", dataAccessSet.getDescription());
		}
		if (dataAccessSet.getDataAccessData() != null) {
			List<String> dataAccessData = new ArrayList<>();
			for (DataSourceAccess element : dataAccessSet.getDataAccessData()) {
				// Each entry is stored as the data source's enum constant name and the element's
				// enum constant name joined by a colon.
				dataAccessData.add(element.getDataSource().name() + ":"
						+ element.getDataAccessDataElement().name());
			}
			// Replaces the whole multi-valued DataSourceAccess attribute with the current list, so
			// elements missing from the DTO are dropped, and an empty list leaves no values.
			context.setAttributeValues("DataSourceAccess",
					dataAccessData.toArray(new String[dataAccessData.size()]));
		}
	}

	@Override
	public void insertDataAccessSet(String missionId, DataAccessSetDto dataAccessSetDto) {
		final Name dataAccessSetDn = buildDataAccessSetDn(missionId, dataAccessSetDto.getDataAccessSetName());
		DirContextAdapter dataAccessSetsContext = new DirContextAdapter(dataAccessSetDn);
		mapToContext(dataAccessSetDto, dataAccessSetsContext);
		// The mission's o=DataAccessSets container must already exist, because LDAP rejects adding
		// an entry whose parent is missing.
		ldapTemplate.bind(dataAccessSetDn, dataAccessSetsContext, null);
	}

	@Override
	public void updateDataAccessSet(String missionId, DataAccessSetDto dataAccessSetDto) {
		final Name dataAccessSetDn = buildDataAccessSetDn(missionId, dataAccessSetDto.getDataAccessSetName());
		// A looked-up context records the changes made to it, so getModificationItems carries only
		// the attributes that mapToContext actually altered.
		DirContextAdapter dataAccessSetContext = (DirContextAdapter) ldapTemplate.lookup(dataAccessSetDn);
		mapToContext(dataAccessSetDto, dataAccessSetContext);
		ldapTemplate.modifyAttributes(dataAccessSetDn, dataAccessSetContext.getModificationItems());
	}

	@Override
	public void deleteDataAccessSet(String missionId, String dataAccessSetId) {
		// Passing true deletes the set's entry together with any entries below it.
		ldapTemplate.unbind(buildDataAccessSetDn(missionId, dataAccessSetId), true);
	}

}
