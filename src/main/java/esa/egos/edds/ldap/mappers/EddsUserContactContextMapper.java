/*
 * Maps one LDAP contact entry to an EddsUserContactDto, copying each attribute that is present.
 * The email attribute goes through Utility.getLdapList, and the default-email flag always gets a
 * value.
 */
package esa.egos.edds.ldap.mappers;

import esa.egos.edds.common.Utility;
import esa.egos.edds.ldap.dto.EddsUserContactDto;

import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextAdapter;

public class EddsUserContactContextMapper implements ContextMapper<EddsUserContactDto> {


	@Override
	public EddsUserContactDto mapFromContext(Object ctx) {
		DirContextAdapter context = (DirContextAdapter) ctx;
		
		EddsUserContactDto contact = new EddsUserContactDto();

		String commonName = context.getStringAttribute("cn");
		if (commonName != null) {
			contact.setContactName(commonName);
		}

		// Unlike the other attributes, this is called without a null check, so getLdapList
		// receives null when UserEmail is absent and its result is stored as is.
		contact.setEmailAddresses(Utility.getLdapList(context.getStringAttribute("UserEmail")));
		
		String isDefaultEmail = context.getStringAttribute("DefaultEmail");
		if (isDefaultEmail != null) {
			// Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" store false.
			contact.setDefaultEmail(Boolean.valueOf(isDefaultEmail));
		} else {
			// An absent attribute is stored as false explicitly, so the flag never keeps a DTO
			// default.
			contact.setDefaultEmail(false);
		}
		
		// The remaining attributes are optional text copied verbatim, and a missing one leaves its
		// DTO field untouched.
		String postalAddress = context.getStringAttribute("UserPostalAddress");
		if (postalAddress != null) {
			contact.setPostalAddress(postalAddress);
		}

		String telephoneNumber = context.getStringAttribute("UserTelephoneNumber");
		if (telephoneNumber != null) {
			contact.setTelephoneNumber(telephoneNumber);
		}
		
		String fileServer = context.getStringAttribute("UserFileServer");
		if (fileServer != null) {
			contact.setFileServer(fileServer);
		}		

		String targetFolder = context.getStringAttribute("ExtTargetFolder");
		if (targetFolder != null) {
			contact.setTargetFolder(targetFolder);
		}		

		String userName = context.getStringAttribute("ExtUserName");
		if (userName != null) {
			contact.setUserName(userName);
		}	

		return contact;
	}

}
