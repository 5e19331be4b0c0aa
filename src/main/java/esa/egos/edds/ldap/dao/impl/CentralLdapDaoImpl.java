/*
 * Checks user logins against the directory reached through the central LDAP template.
 * isUserInCentralLdap tests whether any entry under the template's base has the configured user-id
 * attribute equal to the trimmed login. validatePassword binds as the matching posixAccount entry
 * to test a password. Both filters use the same userIdAttribute, so changing that property changes
 * which entries both checks match.
 */
package esa.egos.edds.ldap.dao.impl;

import esa.egos.edds.ldap.dao.CentralLdapDao;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.ldap.core.AuthenticationErrorCallback;
import org.springframework.ldap.core.LdapEntryIdentification;
import org.springframework.ldap.core.LdapEntryIdentificationContextMapper;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.support.LdapUtils;

public class CentralLdapDaoImpl implements CentralLdapDao {
	
	@Autowired
	@Qualifier("centralLdapTemplate")
	private LdapTemplate centralLdapTemplate;
	
	/**
	 * Falls back to uid when the property is not set.
	 */
	@Value("${esa.egos.edds.ldap.userid.attribute:uid}")
	private String userIdAttribute;
	
	private final Logger logger = Logger.getLogger(CentralLdapDaoImpl.class.getName());
	
	@Override
	public boolean isUserInCentralLdap(String login) {
		EqualsFilter filter = new EqualsFilter(userIdAttribute, login.trim());
		List<LdapEntryIdentification> list = centralLdapTemplate.search(
			    LdapUtils.emptyLdapName(),
			    filter.encode(),
			    new LdapEntryIdentificationContextMapper());
		// One or more matches counts as present, and an empty result means the login is unknown.
		return list.size() != 0;
	}

	@Override
	public boolean validatePassword(String login, String password) {
		AndFilter filter = new AndFilter();
		// Requiring objectClass posixAccount means an entry that matches the login but lacks that
		// class is not used for authentication.
		filter.and(new EqualsFilter("objectClass", "posixAccount")).and(new EqualsFilter(userIdAttribute, login.trim()));
		// Spring LDAP searches for the matching entry and binds as it with the trimmed password,
		// so spaces around the password are not part of it; a failed bind is handed to the
		// callback for logging and the method returns false.
		return centralLdapTemplate.authenticate(LdapUtils.emptyLdapName(), filter.encode(), password.trim(), new AuthenticationErrorCallback() {

			@Override
			public void execute(Exception e) {
				logger.error(e);
			}
		});
		
	}

}
