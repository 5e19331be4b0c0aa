/*
 * Maps one LDAP group entry to a GroupDto. It copies the name and description, turns the RoleList
 * and UserList attributes into lists via Utility.getLdapList, and parses the enabling status as a
 * boolean.
 */
package esa.egos.edds.ldap.mappers;

import esa.egos.edds.common.Utility;
import esa.egos.edds.ldap.dto.GroupDto;

import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextAdapter;

public class GroupContextMapper implements ContextMapper<GroupDto> {

	@Override
	public GroupDto mapFromContext(Object ctx) {
		DirContextAdapter context = (DirContextAdapter) ctx;
		
		GroupDto group = new GroupDto();

		String commonName = context.getStringAttribute("cn");
		if (commonName != null) {
			group.setGroupName(commonName);
		}

		String description = context.getStringAttribute("GenericDescription");
		if (description != null) {
			group.setDescription(description);
		}

		// getStringAttribute yields a single value, so the whole role list must sit in one
		// attribute value, which getLdapList turns into a list.
		String roles = context.getStringAttribute("RoleList");
		if (roles != null) {
			group.setRoleList(Utility.getLdapList(roles));
		}
		
		String users = context.getStringAttribute("UserList");
		if (users != null) {
			group.setUserList(Utility.getLdapList(users));
		}		

		String enabledStr = context.getStringAttribute("UserEnablingStatus");
		if (enabledStr != null) {
			// Text other than "true", such as "yes", stores false, and an absent attribute leaves
			// the field unset.
			group.setEnabled(Boolean.parseBoolean(enabledStr));
		}

		return group;
	}

}
