/*
 * Maps an LDAP entry to an EddsUserMissionDto, taking the mission id from cn and parsing
 * AssignedFromGroup as a boolean when it is present.
 */
package esa.egos.edds.ldap.mappers;

import esa.egos.edds.ldap.dto.EddsUserMissionDto;

import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextAdapter;

public class EddsUserMissionContextMapper implements ContextMapper<EddsUserMissionDto> {

	@Override
	public EddsUserMissionDto mapFromContext(Object ctx) {
		DirContextAdapter context = (DirContextAdapter) ctx;
		
		EddsUserMissionDto userMission = new EddsUserMissionDto();

		String commonName = context.getStringAttribute("cn");
		if (commonName != null) {
			userMission.setMissionId(commonName);
		}

		String assignedFromGroup = context.getStringAttribute("AssignedFromGroup");
		if (assignedFromGroup != null) {
			// Only "true", in any case, gives true, and an absent attribute leaves the flag at the
			// DTO default.
			userMission.setAssignedFromGroup(Boolean.parseBoolean(assignedFromGroup));
		}

		return userMission;
	}

}
