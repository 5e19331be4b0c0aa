package esa.egos.edds.ldap.lookup;

import esa.egos.edds.common.PasswordHelper;
import esa.egos.edds.ldap.LdapException;
import esa.egos.edds.ldap.dao.EddsUserDao;
import esa.egos.edds.ldap.dto.EddsUserDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LastPasswordsChecker {
	
	public static final int DEFAULT_NUMBER_OF_PASSWORDS_TO_CHECK = 3;
	
	@Autowired
	protected EddsUserDao userDao;
	
	private int numberOfPasswordsToCheck = DEFAULT_NUMBER_OF_PASSWORDS_TO_CHECK;
	
	/**
	 * Returns true only if newPassword matches none of the first limit entries, the current
	 * password first and then the stored last passwords in DAO order.
	 */
	public boolean doCheck(String username, String newPassword) throws LdapException {
		boolean result = true;
		
		String currentPassword = getCurrentPassword(userDao, username);
		String[] lastPasswords = getLastPasswords(userDao, username);
		
		// The current password goes at index 0, so with the default of 3 and five stored old
		// passwords the check covers the current one and the two most recent stored entries.
		List<String> passwords = new ArrayList<String>(lastPasswords.length + 1);
		passwords.add(currentPassword);
		passwords.addAll(Arrays.asList(lastPasswords));
		
		// Takes the smaller of available and configured, floored at 0, so a zero or negative
		// setting checks nothing and doCheck returns true.
		final int limit = calculateCheckLimit(passwords.size(), numberOfPasswordsToCheck);
		for(int i = 0; i < limit; i++) {
			// for every hit, result is set to FALSE
			// so we can check as many as needed, and still be able to inform the caller that result is FALSE
			result = result && !PasswordHelper.matches(newPassword, passwords.get(i));
		}
		
		return result;
	}
	
	int calculateCheckLimit(int numberOfPasswordsAvailable, int numberOfPasswordsToCheckConfigured) {
		return Math.max(0, Math.min(numberOfPasswordsAvailable, numberOfPasswordsToCheckConfigured));
	}
	
	String[] getLastPasswords(EddsUserDao dao, String username) throws LdapException {
		String[] passwords = dao.getLastPasswords(username);
		// A null history from the DAO becomes an empty array, so only the current password is
		// compared.
		return passwords == null ? new String[0] : passwords;
	}
	
	String getCurrentPassword(EddsUserDao dao, String username) throws LdapException {
		EddsUserDto user = dao.getEddsUser(username);
		// Throws NullPointerException if the DAO returns null for an unknown user.
		return user.getPassword();
	}
	
	/**
	 * Get the number of passwords to check. Initial value is 3.
	 * @return The number of passwords.
	 */
	public int getNumberOfPasswordsToCheck() {
		return numberOfPasswordsToCheck;
	}

	/**
	 * Set the number of passwords to check.
	 * @param numberOfPasswordsToCheck The number of passwords.
	 */
	public void setNumberOfPasswordsToCheck(int numberOfPasswordsToCheck) {
		this.numberOfPasswordsToCheck = numberOfPasswordsToCheck;
	}
}
