/*
 * Builds a DataAccessSetDto from one LDAP entry. The name and description are copied when present,
 * and each DataSourceAccess value is split into a data source and data element enum pair.
 */
package esa.egos.edds.ldap.mappers;

import esa.egos.edds.ldap.dto.DataAccessSetDto;
import esa.egos.edds.model.DataAccessDataElement;
import esa.egos.edds.model.DataSource;
import esa.egos.edds.model.DataSourceAccess;

import java.util.ArrayList;
import java.util.List;

import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextAdapter;

public class DataAccessSetContextMapper implements ContextMapper<DataAccessSetDto> {

	@Override
	public DataAccessSetDto mapFromContext(Object ctx) {
		DirContextAdapter context = (DirContextAdapter) ctx;
		
		DataAccessSetDto dataAccessSet = new DataAccessSetDto();

		String commonName = context.getStringAttribute("cn");
		if (commonName != null) {
			dataAccessSet.setDataAccessSetName(commonName);
		}

		String description = context.getStringAttribute("GenericDescription");
		if (description != null) {
			dataAccessSet.setDescription(description);
		}
		
		String dataAccessData[] = context.getStringAttributes("DataSourceAccess");
		// If the attribute is absent or has no values, the DTO's access list is left unset rather
		// than set to an empty list.
		if(null != dataAccessData && dataAccessData.length > 0) {
			List<DataSourceAccess> dataSourceAccessList = new ArrayList<DataSourceAccess>();
			DataSourceAccess dsAccess ;
			String part[] ;
			// each entry has the form <DataSource>:<DataAccessDataElement>
			for (String ldapElement: dataAccessData) {
				// split has no limit, so "A:B" gives ["A","B"]. "A:B:C" gives three parts, and
				// only the first two are used. An entry with no colon gives one part, so part[1]
				// throws ArrayIndexOutOfBoundsException.
				part = ldapElement.split(":");
				dsAccess = new DataSourceAccess();
				// Enum valueOf is case-sensitive and throws IllegalArgumentException for any name
				// that is not a constant, which ends the whole mapping.
				dsAccess.setDataSource(DataSource.valueOf(part[0]));
				dsAccess.setDataAccessDataElement(DataAccessDataElement.valueOf(part[1]));
				dataSourceAccessList.add(dsAccess);	
			}
			dataAccessSet.setDataAccessData(dataSourceAccessList);
		}
		
		return dataAccessSet;
	}

}
