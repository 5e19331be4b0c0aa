/*
 * Keeps each user's contact records as LDAP entries named
 * cn=<contact>,o=ContactDetails,cn=<user>,o=USERS through the ldapTemplate bean. Reads map entries
 * to EddsUserContactDto objects with EddsUserContactContextMapper. Listing returns the contacts
 * keyed by contact name. Insert and update both fill a context through mapToContext: insert binds
 * a fresh context, and update edits the stored context and sends only the changed attributes. The
 * contact name in the DTO picks which entry is written, and the o=ContactDetails parent must exist
 * before any insert.
 */
package esa.egos.edds.ldap.dao.impl;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.common.Utility;
import esa.egos.edds.ldap.dao.EddsUserContactDao;
import esa.egos.edds.ldap.dto.EddsUserContactDto;
import esa.egos.edds.ldap.mappers.EddsUserContactContextMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
public class EddsUserContactDaoImpl implements EddsUserContactDao {

	@Autowired
	@Qualifier("ldapTemplate")
	private LdapTemplate ldapTemplate;

	/**
	 * For user alice this names o=ContactDetails,cn=alice,o=USERS, the container created alongside
	 * the user entry.
	 */
	protected Name buildEddsUserContactDetailsDn(String username) {
		return LdapNameBuilder.newInstance("o=USERS").add("cn", username).
				add("o", "ContactDetails").build();
	}

	/**
	 * Adds the contact's cn below the user's ContactDetails container to name a single contact
	 * entry.
	 */
	protected Name buildEddsUserContactDn(String username, String contactId) {
		return LdapNameBuilder.newInstance("o=USERS").add("cn", username).
				add("o", "ContactDetails").add("cn", contactId).build();
	}

	@Override
	public Map<String, EddsUserContactDto> getEddsUserContactDetails(String username) {
		try {
			LdapQuery query = LdapQueryBuilder.query().base(this.buildEddsUserContactDetailsDn(username)).
					where("objectClass").is("ContactDetails");
			List<EddsUserContactDto> contacts = ldapTemplate.search(query,
					new EddsUserContactContextMapper());
			// Keys the map by contact name, so if two results share a name, the one read later
			// replaces the earlier one.
			Map<String, EddsUserContactDto> contactsMap = new HashMap<>();
			for (EddsUserContactDto contact : contacts) {
				contactsMap.put(contact.getContactName(), contact);
			}

			return contactsMap;
		}
		catch (NameNotFoundException e) {
			// A user without a ContactDetails container, or an unknown user, gives an empty map
			// instead of an error.
			return new HashMap<>();
		}
	}

	@Override
	public EddsUserContactDto getEddsUserContact(String username, String contactId) {
		try {
			return ldapTemplate.lookup(buildEddsUserContactDn(username, contactId),
					new EddsUserContactContextMapper());
		}
		catch (NameNotFoundException e) {
			// Returns null to signal that the contact does not exist.
			return null;
		}
	}

	/**
	 * Copies only the non-null DTO fields onto the context, so an update keeps stored values for
	 * the fields the DTO leaves null; objectClass is always set.
	 */
	protected void mapToContext(EddsUserContactDto contact, DirContextAdapter context) {
		context.setAttributeValue("objectClass", "ContactDetails");
		if (contact.getContactName() != null) {
			context.setAttributeValue("cn", contact.getContactName());
		}
		if (contact.getEmailAddresses() != null) {
			// The address list is turned into one attribute value by Utility.convertListForLdap
			// rather than stored as separate values.
			context.setAttributeValue("UserEmail", Utility.convertListForLdap(contact.getEmailAddresses()));
		}
		// The flag is a Boolean object, so null means "not given" and skips the attribute, while
		// true or false is stored as the text "true" or "false".
		if (contact.isDefaultEmail() != null) {
			context.setAttributeValue("DefaultEmail", String.valueOf(contact.isDefaultEmail()));
		}
		if (contact.getPostalAddress() != null) {
			context.setAttributeValue("UserPostalAddress", contact.getPostalAddress());
		}
		if (contact.getTelephoneNumber() != null) {
			context.setAttributeValue("UserTelephoneNumber", contact.getTelephoneNumber());
		}
		if (contact.getFileServer() != null) {
			context.setAttributeValue("UserFileServer", contact.getFileServer());
		}
		if (contact.getTargetFolder() != null) {
			context.setAttributeValue("ExtTargetFolder", contact.getTargetFolder());
		}
		if (contact.getUserName() != null) {
			context.setAttributeValue("ExtUserName", contact.getUserName());
		}
	}

	@Override
	public void insertEddsUserContact(String username, EddsUserContactDto eddsUserContactDto) throws EddsException {
		final Name userContactDn = buildEddsUserContactDn(username, eddsUserContactDto.getContactName());
		DirContextAdapter eddsUserContactDetailsContext = new DirContextAdapter(userContactDn);
		mapToContext(eddsUserContactDto, eddsUserContactDetailsContext);
		// Binding fails if the user's o=ContactDetails container is missing;
		// EddsUserDaoImpl.insertEddsUser creates it when it adds the user.
		ldapTemplate.bind(userContactDn, eddsUserContactDetailsContext, null);
	}

	@Override
	public void updateEddsUserContact(String username, EddsUserContactDto eddsUserContactDto) throws EddsException {
		final Name userContactDn = buildEddsUserContactDn(username, eddsUserContactDto.getContactName());
		// Loading the existing entry lets the context track which attributes mapToContext changes,
		// so only those are sent to the directory.
		DirContextAdapter eddsUserContactContext = (DirContextAdapter) ldapTemplate.lookup(userContactDn);
		mapToContext(eddsUserContactDto, eddsUserContactContext);
		ldapTemplate.modifyAttributes(userContactDn, eddsUserContactContext.getModificationItems());
	}

	@Override
	public void deleteEddsUserContact(String username, String contactId) {
		// The flag set to true removes the contact entry along with anything stored beneath it.
		ldapTemplate.unbind(buildEddsUserContactDn(username, contactId), true);
	}

}
