/*
 * Maps an LDAP entry to an EddsUserRoleDto. cn becomes the role id, and AssignedFromGroup is
 * parsed with Boolean.parseBoolean when present; absent attributes leave the DTO fields at their
 * defaults.
 */
package esa.egos.edds.ldap.mappers;

import esa.egos.edds.ldap.dto.EddsUserRoleDto;
import esa.egos.edds.logging.EddsLogger;

import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextAdapter;

public class EddsUserRoleContextMapper implements ContextMapper<EddsUserRoleDto> {
	EddsLogger logger = new EddsLogger(EddsUserRoleContextMapper.class);

	@Override
	public EddsUserRoleDto mapFromContext(Object ctx) {
		DirContextAdapter context = (DirContextAdapter) ctx;
		
		EddsUserRoleDto userRole = new EddsUserRoleDto();

		String commonName = context.getStringAttribute("cn");
		if (commonName != null) {
			userRole.setRoleId(commonName);
		}

		String assignedFromGroup = context.getStringAttribute("AssignedFromGroup");
		if (assignedFromGroup != null) {
			// Any value other than "true" in any case stores false.
			userRole.setAssignedFromGroup(Boolean.parseBoolean(assignedFromGroup));
		}

		return userRole;
	}

}
