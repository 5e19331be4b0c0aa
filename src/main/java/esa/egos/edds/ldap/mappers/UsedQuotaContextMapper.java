/*
 * Maps one LDAP entry recording consumed quota to a UsedQuotaDto. cn names the quota set, the
 * counters are parsed with Long.valueOf, and the two last-updated timestamps go through
 * AbsoluteTime into Date. A bad timestamp is logged and left unset, while a bad counter throws
 * NumberFormatException out of the mapper.
 */
package esa.egos.edds.ldap.mappers;

import esa.egos.edds.ldap.dto.UsedQuotaDto;
import esa.egos.edds.time.AbsoluteTime;
import esa.egos.edds.time.TimeFormatException;

import java.util.Date;

import org.apache.log4j.Logger;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextAdapter;

public class UsedQuotaContextMapper implements ContextMapper<UsedQuotaDto> {
	
	/**
	 * Static and shared, and used only for timestamp parse failures.
	 */
	private static final Logger logger = Logger.getLogger(UsedQuotaContextMapper.class);

	@Override
	public UsedQuotaDto mapFromContext(Object ctx) {
		DirContextAdapter context = (DirContextAdapter) ctx;
		
		UsedQuotaDto usedQuota = new UsedQuotaDto();

		String commonName = context.getStringAttribute("cn");
		if (commonName != null) {
			usedQuota.setQuotaSetName(commonName);
		}

		String requestsInPeriod = context.getStringAttribute("RequestsInPeriod");
		if (requestsInPeriod != null) {
			usedQuota.setRequestsInPeriod(Long.valueOf(requestsInPeriod));
		}

		String requestsLastUpdated = context.getStringAttribute("RequestsLastUpdated");
		if (requestsLastUpdated != null) {
			try{
				// Date(long) reads the AbsoluteTime getTime value as milliseconds since the epoch.
				usedQuota.setRequestsLastUpdated(new Date(new AbsoluteTime(requestsLastUpdated).getTime()));
			}catch(TimeFormatException e){
				// The catch keeps one bad date from discarding the rest of the entry; the field
				// simply stays unset.
				logger.error("Unable to parse date: " +requestsLastUpdated +" Message: "+e.getMessage(),e);
			}
		}
		
		String dataLastUpdated = context.getStringAttribute("DataLastUpdated");
		if (dataLastUpdated != null) {
			try{
				usedQuota.setDataLastUpdated(new Date(new AbsoluteTime(dataLastUpdated).getTime()));
			}catch(TimeFormatException e){
				logger.error("Unable to parse date: " +dataLastUpdated +" Message: "+e.getMessage(),e);
		}
	}

		String dataInPeriod = context.getStringAttribute("DataInPeriod");
		if (dataInPeriod != null) {
			usedQuota.setDataInPeriod(Long.valueOf(dataInPeriod));
		}	

		String diskSpaceUsed = context.getStringAttribute("DiskSpaceUsed");
		if (diskSpaceUsed != null) {
			usedQuota.setDiskSpaceUsed(Long.valueOf(diskSpaceUsed));
		}
		
		return usedQuota;
	}

}
