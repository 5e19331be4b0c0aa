/*
 * Manages user accounts stored as cn=<user>,o=USERS entries through the ldapTemplate bean and
 * keeps the user's FTP locations and links in step through FtpMessagingHelper. Inserting a user
 * binds the account entry, creates the private FTP location, and then adds the empty
 * o=ContactDetails and o=Missions containers that the contact and mission DAOs write under.
 * Deleting a user reads the user's missions and roles through the mission and role DAOs to remove
 * FTP links, and only then removes the LDAP subtree. Most of the remaining methods look up the
 * stored entry, change one or two attributes, and send only those changes back.
 */
package esa.egos.edds.ldap.dao.impl;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.common.Utility;
import esa.egos.edds.ldap.dao.EddsUserDao;
import esa.egos.edds.ldap.dao.EddsUserMissionDao;
import esa.egos.edds.ldap.dao.EddsUserRoleDao;
import esa.egos.edds.ldap.dto.EddsUserDto;
import esa.egos.edds.ldap.dto.EddsUserMissionDto;
import esa.egos.edds.ldap.dto.EddsUserRoleDto;
import esa.egos.edds.ldap.mappers.EddsUserContextMapper;
import esa.egos.edds.ldap.mappers.LastPasswordsContextMapper;
import esa.egos.edds.messaging.FtpMessagingHelper;
import esa.egos.edds.model.UserOperationElement;
import esa.egos.edds.time.AbsoluteTime;

import java.util.ArrayList;
import java.util.Date;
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
public class EddsUserDaoImpl implements EddsUserDao {

	@Autowired
	@Qualifier("ldapTemplate")
	private LdapTemplate ldapTemplate;
	
	/**
	 * Used only for FTP side effects: creating and removing the private location and the mission
	 * and role links.
	 */
	@Autowired
	private FtpMessagingHelper ftpHelper;
	
	/**
	 * Used when deleting a user to find the missions whose FTP links must be removed.
	 */
	@Autowired
	private EddsUserMissionDao userMissionDao;
	
	@Autowired
	private EddsUserRoleDao userRoleDao;

	/**
	 * For user alice this yields cn=alice,o=USERS, the account entry that the other DNs in this
	 * class sit under.
	 */
	protected Name buildEddsUserDn(String username) {
		return LdapNameBuilder.newInstance("o=USERS").add("cn", username).build();
	}

	protected Name buildEddsUserContactDetailsDn(String username) {
		return LdapNameBuilder.newInstance("o=USERS").add("cn", username).
				add("o", "ContactDetails").build();
	}

	protected Name buildEddsUserMissionsDn(String username) {
		return LdapNameBuilder.newInstance("o=USERS").add("cn", username).
				add("o", "Missions").build();
	}

	@Override
	public List<EddsUserDto> getAllEddsUsers() {
		try {
			// Searches under o=USERS, where the user entries sit.
			LdapQuery query = LdapQueryBuilder.query().base("o=USERS").where("objectClass").is("UserAccountData");
			return ldapTemplate.search(query, new EddsUserContextMapper());
		}
		catch (NameNotFoundException e) {
			return new ArrayList<>();
		}
	}

	@Override
	public EddsUserDto getEddsUser(String username) throws NameNotFoundException {
		try {
			return ldapTemplate.lookup(buildEddsUserDn(username), new EddsUserContextMapper());
		}
		catch (NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Writes only the non-null DTO fields, so an update leaves attributes for null fields
	 * untouched, while objectClass is always set to both UserAccountData and posixAccount.
	 */
	protected void mapToContext(EddsUserDto eddsUserDto, DirContextAdapter context) throws EddsException {
		context.setAttributeValues("objectClass", new String[] {
				"UserAccountData", "posixAccount" });
		if (eddsUserDto.getName() != null) {
			context.setAttributeValue("cn", eddsUserDto.getName());
		}
		if (eddsUserDto.isEddsAdminUser() != null) {
			context.setAttributeValue("EddsAdminUser", String.valueOf(eddsUserDto.isEddsAdminUser()));
		}
		if (eddsUserDto.isForcePwdChange() != null) {
			context.setAttributeValue("ForcePwdChange", String.valueOf(eddsUserDto.isForcePwdChange()));
		}
		if (eddsUserDto.isCentralLdapUser() != null) {
			context.setAttributeValue("centralLdapUser", String.valueOf(eddsUserDto.isCentralLdapUser()));
		}
		if (eddsUserDto.getDescription() != null) {
			context.setAttributeValue("GenericDescription", eddsUserDto.getDescription());
		}
		if (eddsUserDto.getGidNumber() != null) {
			context.setAttributeValue("gidNumber", eddsUserDto.getGidNumber().toString());
		}
		if (eddsUserDto.getHomeDirectory() != null) {
			context.setAttributeValue("homeDirectory", eddsUserDto.getHomeDirectory());
		}
		if (eddsUserDto.getUid() != null) {
			context.setAttributeValue("uid", eddsUserDto.getUid());
		}
		if (eddsUserDto.getUidNumber() != null) {
			context.setAttributeValue("uidNumber", eddsUserDto.getUidNumber().toString());
		}
		if (eddsUserDto.getPassword() != null) {
			// The password string is stored as bytes using the platform's default charset.
			context.setAttributeValue("userPassword", eddsUserDto.getPassword().getBytes());
		}
		if (eddsUserDto.isPasswordExpiration() != null) {
			context.setAttributeValue("UserPasswordExpiration", String.valueOf(eddsUserDto.isPasswordExpiration()));
		}
		if (eddsUserDto.getUserPasswordLastChangedDate() != null) {
			// Dates are stored as text produced by AbsoluteTime from the epoch milliseconds, the
			// same format that updateLastLogin uses.
			context.setAttributeValue("UserPasswordLastChangedDate",
					new AbsoluteTime(eddsUserDto.getUserPasswordLastChangedDate().getTime(), false).toString());
		}
		if (eddsUserDto.getPasswordExpiryPeriod() != null) {
			context.setAttributeValue("PasswordExpiryPeriod", eddsUserDto.getPasswordExpiryPeriod());
		}
		if (eddsUserDto.getMissionAdminList() != null) {
			context.setAttributeValue("EddsMissionAdminUser", Utility
					.convertSetForLdap(eddsUserDto.getMissionAdminList()));
		}
		if (eddsUserDto.isEnablingStatus() != null) {
			// Reads the previously stored status from the context, and on insert the fresh context
			// has none, so parseBoolean gives false. For example, stored false with DTO true
			// resets IncorrectLogins to 0 and ignores the DTO's count, while stored true with DTO
			// true writes the DTO's count if it is given. IncorrectLogins is never written when
			// the DTO's enabling status is null.
			if (!Boolean.parseBoolean(context.getStringAttribute("UserEnablingStatus")) && eddsUserDto.isEnablingStatus()) {
				context.setAttributeValue("IncorrectLogins", "0");
			}
			else if (eddsUserDto.getIncorrectLogins() != null) {
				context.setAttributeValue("IncorrectLogins", eddsUserDto
						.getIncorrectLogins().toString());
			}
			// Written after the check above, because that check must see the old stored status,
			// not the new one.
			context.setAttributeValue("UserEnablingStatus", String.valueOf(eddsUserDto.isEnablingStatus()));
		}
		if (eddsUserDto.getUserOperationList() != null) {
			List<String> userOperations = new ArrayList<>();
			for (UserOperationElement element : eddsUserDto.getUserOperationList()) {
				userOperations.add(element.toString());
			} 
			// Each operation is stored through its toString form, and the list is joined into one
			// value by Utility.convertListForLdap.
			context.setAttributeValue("UserOperationList", Utility.convertListForLdap(userOperations));
		}
		if (eddsUserDto.getLastSuccessfulLoginTime() != null) {
			context.setAttributeValue("LastSuccessfulLoginTime",
					new AbsoluteTime(eddsUserDto.getLastSuccessfulLoginTime().getTime(), false).toString());
		}
	}

	@Override
	public void insertEddsUser(EddsUserDto eddsUserDto) throws EddsException {
		final Name eddsUserDn = buildEddsUserDn(eddsUserDto.getName());
		DirContextAdapter eddsUserContext = new DirContextAdapter(eddsUserDn);
		mapToContext(eddsUserDto, eddsUserContext);
		// The account entry must be bound before its two child containers, because LDAP rejects
		// children whose parent does not yet exist.
		ldapTemplate.bind(eddsUserDn, eddsUserContext, null);
		
		// Runs after the LDAP entry exists; if it fails, the entry stays bound and the child
		// containers below are never created.
		ftpHelper.createPrivateUserLocation(eddsUserDto.getName());

		// corresponds to o=ContactDetails per user
		final Name contactsDn = buildEddsUserContactDetailsDn(eddsUserDto.getName());
		DirContextAdapter contactDetailsContext = new DirContextAdapter(contactsDn);
		// The container has only the organization class and no data of its own; contacts are added
		// beneath it later.
		contactDetailsContext.setAttributeValue("objectClass", "organization");
		ldapTemplate.bind(contactsDn, contactDetailsContext, null);

		final Name missionsDn = buildEddsUserMissionsDn(eddsUserDto.getName());
		// corresponds to o=Missions per user
		DirContextAdapter missionsContext = new DirContextAdapter(missionsDn);
		missionsContext.setAttributeValue("objectClass", "organization");
		ldapTemplate.bind(missionsDn, missionsContext, null);
	}

	@Override
	public void updateEddsUser(EddsUserDto eddsUserDto) throws EddsException {
		final Name dn = buildEddsUserDn(eddsUserDto.getName());
		DirContextAdapter context = (DirContextAdapter) ldapTemplate.lookup(dn);
		mapToContext(eddsUserDto, context);
		ldapTemplate.modifyAttributes(dn, context.getModificationItems());
	}

	@Override
	public void deleteEddsUser(String username) {
		// Missions and roles are read from LDAP before the unbind, since the recursive unbind
		// below deletes the entries that record them.
		Map<String, EddsUserMissionDto> userMissions = userMissionDao.getEddsUserMissionDetails(username);
		for (String userMission : userMissions.keySet()) {
			List<EddsUserRoleDto> userMissionRoles = userRoleDao.getEddsUserRoleDetails(username, userMission);
			for (EddsUserRoleDto userMissionRole : userMissionRoles) {
				// Role links are removed before the mission link for each mission, and the private
				// location goes last, after every link.
				ftpHelper.removeUserRoleLink(username, userMissionRole.getRoleId(), userMission);
			}
			ftpHelper.removeUserMissionLink(username, userMission);
		}
		ftpHelper.removePrivateUserLocation(username);
		// Recursive removal takes the account together with its contact, mission and any deeper
		// entries.
		ldapTemplate.unbind(buildEddsUserDn(username), true);
	}

	@Override
	public void resumeUserAccount(String username) {
		final Name dn = buildEddsUserDn(username);
		DirContextAdapter context = (DirContextAdapter) ldapTemplate.lookup(dn);
		// Resuming both re-enables the account and clears the failed-login count, so the user does
		// not stay locked out by an old count.
		context.setAttributeValue("UserEnablingStatus", String.valueOf(true));
		context.setAttributeValue("IncorrectLogins", "0");
		ldapTemplate.modifyAttributes(dn, context.getModificationItems());
	}

	@Override
	public void suspendUserAccount(String username) {
		final Name dn = buildEddsUserDn(username);
		DirContextAdapter context = (DirContextAdapter) ldapTemplate.lookup(dn);
		// Suspending leaves IncorrectLogins as it is, so the count is still there when the account
		// is later re-enabled through mapToContext or resumeUserAccount.
		context.setAttributeValue("UserEnablingStatus", String.valueOf(false));
		ldapTemplate.modifyAttributes(dn, context.getModificationItems());
	}

	@Override
	public void updateIncorrectLogins(String username, Integer value) {
		final Name dn = buildEddsUserDn(username);
		DirContextAdapter context = (DirContextAdapter) ldapTemplate.lookup(dn);
		// The value is stored as text, and a null Integer becomes the string "null".
		context.setAttributeValue("IncorrectLogins", String.valueOf(value));
		ldapTemplate.modifyAttributes(dn, context.getModificationItems());
	}

	@Override
	public void updateLastLogin(String username, Date date) {
		final Name dn = buildEddsUserDn(username);
		DirContextAdapter context = (DirContextAdapter) ldapTemplate.lookup(dn);
		final String value = new AbsoluteTime(date.getTime(), false).toString();
		context.setAttributeValue("LastSuccessfulLoginTime", value);
		ldapTemplate.modifyAttributes(dn, context.getModificationItems());
	}

	@Override
	public void forcePwdChange(String username) {
		final Name dn = buildEddsUserDn(username);
		DirContextAdapter context = (DirContextAdapter) ldapTemplate.lookup(dn);
		context.setAttributeValue("ForcePwdChange", String.valueOf(true));
		ldapTemplate.modifyAttributes(dn, context.getModificationItems());
	}

	@Override
	public String[] getLastPasswords(String username) {
		final Name dn = buildEddsUserDn(username);
		// LastPasswordsContextMapper decides how the stored previous passwords become an array.
		return ldapTemplate.lookup(dn, new LastPasswordsContextMapper());
	}

	@Override
	public void setLastPasswords(String username, String[] passwords) {
		final Name dn = buildEddsUserDn(username);
		final DirContextAdapter context = (DirContextAdapter) ldapTemplate.lookup(dn);
		// The null check means nothing is written when the lookup yields no context.
		if (context != null) {
			// With orderMatters true, the same passwords in a different order count as a change
			// and are written back.
			context.setAttributeValues("PreviousPassword", passwords, true);
			ldapTemplate.modifyAttributes(dn, context.getModificationItems());
		}
	}

}
