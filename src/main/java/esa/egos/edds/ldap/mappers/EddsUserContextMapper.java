/*
 * Converts one LDAP user entry into an EddsUserDto. Text attributes are copied, flags go through
 * Boolean.parseBoolean, numeric attributes go through Integer.valueOf, list attributes go through
 * Utility.getLdapList, and two timestamps go through AbsoluteTime into Date. Each attribute is
 * handled on its own, and an absent one leaves its DTO field untouched, except centralLdapUser,
 * which defaults to false. A malformed timestamp is logged and skipped, while a malformed number
 * or an unknown operation name throws and ends the mapping.
 */
package esa.egos.edds.ldap.mappers;

import esa.egos.edds.common.Utility;
import esa.egos.edds.ldap.dto.EddsUserDto;
import esa.egos.edds.model.UserOperationElement;
import esa.egos.edds.time.AbsoluteTime;
import esa.egos.edds.time.TimeFormatException;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextAdapter;

public class EddsUserContextMapper implements ContextMapper<EddsUserDto>  {
	
	/**
	 * Shared by all instances and used only to report timestamps that AbsoluteTime rejects.
	 */
	private static final Logger logger = Logger.getLogger(EddsUserContextMapper.class);

	@Override
	public EddsUserDto mapFromContext(Object ctx) {
		DirContextAdapter context = (DirContextAdapter) ctx;
		
		EddsUserDto userAccount = new EddsUserDto();

		String commonName = context.getStringAttribute("cn");
		if (commonName != null) {
			userAccount.setName(commonName);
		}

		String eddsAdminUser = context.getStringAttribute("EddsAdminUser");
		if (eddsAdminUser != null) {
			// parseBoolean is true only for "true" ignoring case, so any other text stores false.
			userAccount.setEddsAdminUser(Boolean.parseBoolean(eddsAdminUser));
		}

		String forcePwdChange = context.getStringAttribute("ForcePwdChange");
		if (forcePwdChange != null) {
			userAccount.setForcePwdChange(Boolean.parseBoolean(forcePwdChange));
		}		

		// Set before the lookup so that users without the centralLdapUser attribute read as
		// non-central instead of keeping the DTO's default.
		userAccount.setCentralLdapUser(false);
		String centralLdapUser = context.getStringAttribute("centralLdapUser");
		if (centralLdapUser != null) {
			userAccount.setCentralLdapUser(Boolean.parseBoolean(centralLdapUser));
		}

		String genericDescription = context.getStringAttribute("GenericDescription");
		if (genericDescription != null) {
			userAccount.setDescription(genericDescription);
		}

		String gidNumber = context.getStringAttribute("gidNumber");
		if (gidNumber != null) {
			// Integer.valueOf throws NumberFormatException on non-numeric text such as "12a", and
			// the exception propagates out of mapFromContext.
			userAccount.setGidNumber(Integer.valueOf(gidNumber));
		}

		String homeDir = context.getStringAttribute("homeDirectory");
		if (homeDir != null) {
			userAccount.setHomeDirectory(homeDir);
		}

		String uid = context.getStringAttribute("uid");
		if (uid != null) {
			userAccount.setUid(uid);
		}	

		String uidNumber = context.getStringAttribute("uidNumber");
		if (uidNumber != null) {
			userAccount.setUidNumber(Integer.valueOf(uidNumber));
		}	

		String userEnabled = context.getStringAttribute("UserEnablingStatus");
		if (userEnabled != null) {
			userAccount.setEnablingStatus(Boolean.parseBoolean(userEnabled));
		}

		// Read as an object and cast to byte[], so a value returned as a String would throw
		// ClassCastException. The bytes are then decoded with the platform default charset.
		byte[] password = (byte[]) context.getObjectAttribute("userPassword");
		if (password != null) {
			userAccount.setPassword(new String(password));
		}		

		String passwordWillExpire = context.getStringAttribute("UserPasswordExpiration");
		if (passwordWillExpire != null) {
			userAccount.setPasswordExpiration(Boolean.parseBoolean(passwordWillExpire));
		}		

		String eddsMissionAdminList = context.getStringAttribute("EddsMissionAdminUser");
		if (eddsMissionAdminList != null) {
			userAccount.setMissionAdminList(Utility.getLdapList(eddsMissionAdminList));
		}

		String passwordLastChanged = context.getStringAttribute("UserPasswordLastChangedDate");
		if (passwordLastChanged != null) {
			try{
				// AbsoluteTime parses the stored text, and its getTime result is handed to
				// Date(long), which reads it as milliseconds since the epoch.
				userAccount.setUserPasswordLastChangedDate(new Date(new AbsoluteTime(passwordLastChanged).getTime()));
			}catch(TimeFormatException e){
				// On failure the error is logged and the date stays unset, and mapping continues
				// with the remaining attributes.
				logger.error("Unable to parse date: " +passwordLastChanged +" Message: "+e.getMessage(),e);
			}
		} 

		String passwordExpiryPeriod = context.getStringAttribute("PasswordExpiryPeriod");
		if (passwordExpiryPeriod != null) {
			userAccount.setPasswordExpiryPeriod(passwordExpiryPeriod);
		}

		String incorrectLogins = context.getStringAttribute("IncorrectLogins");
		if (incorrectLogins != null) {
			userAccount.setIncorrectLogins(Integer.valueOf(incorrectLogins));
		}  

		String userOperationsList = context.getStringAttribute("UserOperationList");
		if (userOperationsList != null) {
			
			List<String> userOperationListStr = Utility.getLdapList(userOperationsList);
			// A HashSet drops repeated operation names, so a name listed twice yields one element,
			// and the stored order is lost.
			Set<UserOperationElement> userOperationElemList = new HashSet<UserOperationElement>();
			for (String element: userOperationListStr) {
				// Any name that is not an exact UserOperationElement constant makes valueOf throw
				// IllegalArgumentException.
				userOperationElemList.add(UserOperationElement.valueOf(element));
			}
			userAccount.setUserOperationList(userOperationElemList);
		}
		
		String lastSuccessfulLogin = context.getStringAttribute("LastSuccessfulLoginTime");
		if(lastSuccessfulLogin != null){
			
			try{
				userAccount.setLastSuccessfulLoginTime(new Date(new AbsoluteTime(lastSuccessfulLogin).getTime()));
			}catch(TimeFormatException e){
				// Handled the same way as the password date: the error is logged and the field is
				// left unset.
				logger.error("Unable to parse last successful login time: " + lastSuccessfulLogin +" Message: "+e.getMessage(),e);
			}
		}

        return userAccount;
	}

}
