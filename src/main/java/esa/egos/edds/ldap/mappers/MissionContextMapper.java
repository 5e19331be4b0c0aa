/*
 * Maps one LDAP mission entry to a MissionDto. cn becomes the name, Domains goes through
 * Utility.getLdapList, and both disk-space attributes become BigInteger values.
 */
package esa.egos.edds.ldap.mappers;

import esa.egos.edds.common.Utility;
import esa.egos.edds.ldap.dto.MissionDto;

import java.math.BigInteger;

import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextAdapter;

public class MissionContextMapper implements ContextMapper<MissionDto> {

	@Override
	public MissionDto mapFromContext(Object ctx) {
		DirContextAdapter context = (DirContextAdapter) ctx;
		
		MissionDto mission = new MissionDto();

		String commonName = context.getStringAttribute("cn");
		if (commonName != null) {
			mission.setMissionName(commonName);
		}
		
		String domains = context.getStringAttribute("Domains");
		if (domains != null) {
			mission.setDomains(Utility.getLdapList(domains));
		}

		String maxDiskSpace = context.getStringAttribute("MaxDiskSpace");
		if (maxDiskSpace != null) {
			// BigInteger has no upper bound, so byte counts beyond the long range still parse.
			// Non-numeric text throws NumberFormatException out of the mapper.
			mission.setMaxDiskSpaceBytes(new BigInteger(maxDiskSpace));
		}

		String usedDiskSpace = context.getStringAttribute("DiskSpaceUsed");
		if (usedDiskSpace != null) {
			mission.setUsedDiskSpace(new BigInteger(usedDiskSpace));
		}		

		return mission;
	}

}
