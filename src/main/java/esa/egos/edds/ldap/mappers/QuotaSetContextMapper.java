/*
 * Maps one LDAP quota-set entry to a QuotaSetDto. Period and restriction attributes are copied as
 * raw strings, the four numeric limits are parsed with Long.valueOf, and the two multi-valued
 * restrictions are read with getStringAttributes and wrapped as lists. An absent attribute leaves
 * its DTO field untouched, while a non-numeric limit throws NumberFormatException and ends the
 * mapping.
 */
package esa.egos.edds.ldap.mappers;

import esa.egos.edds.ldap.dto.QuotaSetDto;

import java.util.Arrays;

import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextAdapter;

public class QuotaSetContextMapper implements ContextMapper<QuotaSetDto> {

	@Override
	public QuotaSetDto mapFromContext(Object ctx) {
		DirContextAdapter context = (DirContextAdapter) ctx;
		
		QuotaSetDto quotaSet = new QuotaSetDto();

		String commonName = context.getStringAttribute("cn");
		if (commonName != null) {
			quotaSet.setQuotaSetName(commonName);
		}

		String dataQuotaPeriod = context.getStringAttribute("DataQuotaPeriod");
		if (dataQuotaPeriod != null) {
			quotaSet.setDataQuotaPeriod(dataQuotaPeriod);
		}

		String description = context.getStringAttribute("GenericDescription");
		if (description != null) {
			quotaSet.setDescription(description);
		}

		String maxAmountOfDataPerPeriod = context.getStringAttribute("MaxAmountOfDataPerPeriod");
		if (maxAmountOfDataPerPeriod != null) {
			// Long.valueOf accepts a leading sign, so "-1" parses to -1. Text beyond the long
			// range or with a decimal point throws.
			quotaSet.setMaxAmountOfDataPerPeriod(Long.valueOf(maxAmountOfDataPerPeriod));
		}		

		String maxDiskSpace = context.getStringAttribute("MaxDiskSpace");
		if (maxDiskSpace != null) {
			quotaSet.setMaxDiskSpace(Long.valueOf(maxDiskSpace));
		}

		String maxNumberOfOngoingRequests = context.getStringAttribute("MaxNumberOfOngoingRequests");
		if (maxNumberOfOngoingRequests != null) {
			quotaSet.setMaxNumberOfOngoingRequests(Long.valueOf(maxNumberOfOngoingRequests));
		}
		
		String maxNumberOfRequestsPerPeriod = context.getStringAttribute("MaxNumberOfRequestsPerPeriod");
		if (maxNumberOfRequestsPerPeriod != null) {
			quotaSet.setMaxNumberOfRequestsPerPeriod(Long.valueOf(maxNumberOfRequestsPerPeriod));
		}
		
		// The LDAP attribute is RequestsQuotaPeriod while the DTO property is requestQuotaPeriod,
		// so both names must stay paired when either side changes.
		String requestQuotaPeriod = context.getStringAttribute("RequestsQuotaPeriod");
		if (requestQuotaPeriod != null) {
			quotaSet.setRequestQuotaPeriod(requestQuotaPeriod);
		}
		
		String spidsRestriction = context.getStringAttribute("SpidsRestriction");
		if (spidsRestriction != null) {
			quotaSet.setSpidsRestriction(spidsRestriction);
		}
		String apidsRestriction = context.getStringAttribute("ApidsRestriction");
		if (apidsRestriction != null) {
			quotaSet.setApidsRestriction(apidsRestriction);
		}
		String parameterNamesRestriction = context.getStringAttribute("ParameterNamesRestriction");
		if (parameterNamesRestriction != null) {
			quotaSet.setParameterNamesRestriction(parameterNamesRestriction);
		}
		// Stored in LDAP as CommandNamesRestriction but held in the DTO as the
		// tcCommandNamesRestriction property.
		String tcCommandNamesRestriction = context.getStringAttribute("CommandNamesRestriction");
		if (tcCommandNamesRestriction != null) {
			quotaSet.setTcCommandNamesRestriction(tcCommandNamesRestriction);
		}
		String farcFileNameRestriction = context.getStringAttribute("FARCFileNameRestriction");
		if (farcFileNameRestriction != null) {
			quotaSet.setFarcFileNameRestriction(farcFileNameRestriction);
		}
		
		String farcFileTypeRestriction = context.getStringAttribute("FARCFileTypeRestriction");
		if (farcFileTypeRestriction != null) {
			quotaSet.setFarcFileTypeRestriction(farcFileTypeRestriction);
		}
		
		// This attribute is multi-valued, so getStringAttributes reads all of its values rather
		// than just one.
		String[] fileSystemFolderRestrictions = context.getStringAttributes("FileSystemFolderRestriction");
		if (fileSystemFolderRestrictions != null) {
			// Arrays.asList returns a fixed-size list backed by the array, so callers that add or
			// remove entries get UnsupportedOperationException.
			quotaSet.setFilesystemFolderRestrictions(Arrays.asList(fileSystemFolderRestrictions));
		}
		
		String[] dataRangeRestrictions= context.getStringAttributes("DataRangeRestriction");
		if (dataRangeRestrictions != null) {
			quotaSet.setDataRangeRestrictions(Arrays.asList(dataRangeRestrictions));
		}
		
		// Read as a single string, unlike the multi-valued range restrictions above.
		String dataDurationRestriction= context.getStringAttribute("DataDurationRestriction");
		if (dataDurationRestriction!= null) {
			quotaSet.setDataDurationRestriction(dataDurationRestriction);
		}
		
		
		return quotaSet;
	}

}
