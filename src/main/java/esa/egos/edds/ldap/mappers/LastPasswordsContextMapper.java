/*
 * Returns every value of an entry's PreviousPassword attribute as a string array, with no
 * conversion or null handling.
 */
package esa.egos.edds.ldap.mappers;

import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextAdapter;

public class LastPasswordsContextMapper implements ContextMapper<String[]> {

	@Override
	public String[] mapFromContext(Object ctx) {
		DirContextAdapter context = (DirContextAdapter) ctx;

		return context.getStringAttributes("PreviousPassword");
	}

}
