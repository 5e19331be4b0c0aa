/*
 * Maps one LDAP role entry to a RoleDto. The name and description are copied, the enabling status
 * and priority are parsed, and the data-access, operation and quota set references become name
 * lists through Utility.getLdapList.
 */
package esa.egos.edds.ldap.mappers;

import esa.egos.edds.common.Utility;
import esa.egos.edds.ldap.dto.RoleDto;

import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextAdapter;

public class RoleContextMapper implements ContextMapper<RoleDto> {

	@Override
	public RoleDto mapFromContext(Object ctx) {
		DirContextAdapter context = (DirContextAdapter) ctx;
		
		RoleDto role = new RoleDto();

		String commonName = context.getStringAttribute("cn");
		if (commonName != null) {
			role.setRoleName(commonName);
		}

		String description = context.getStringAttribute("GenericDescription");
		if (description != null) {
			role.setDescription(description);
		}

		String enabled = context.getStringAttribute("UserEnablingStatus");
		if (enabled != null) {
			role.setEnabled(Boolean.parseBoolean(enabled));
		}		

		String priority = context.getStringAttribute("UserPriority");
		if (priority != null) {
			// Integer.valueOf throws NumberFormatException for non-numeric priority text, which
			// ends the mapping.
			role.setPriority(Integer.valueOf(priority));
		}
		
		// Only the referenced set names are stored; no lookup of the referenced entries happens
		// here, so the lists may name sets that do not exist.
		String dataAccessSet = context.getStringAttribute("DataAccessSet");
		if (dataAccessSet != null) {
			role.setDataAccessSetList(Utility.getLdapList(dataAccessSet));
		}
		
		String operationSets = context.getStringAttribute("OperationDataSet");
		if (operationSets != null) {
			role.setOperationSetList(Utility.getLdapList(operationSets));
		}		

		String quotaSets = context.getStringAttribute("QuotaSet");
		if (quotaSets != null) {
			role.setQuotaSetList(Utility.getLdapList(quotaSets));
		}		
		
		return role;
	}

}
