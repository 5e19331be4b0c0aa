package esa.egos.edds.ldap.authorisation;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.model.UserAccountDetails;
import esa.egos.edds.time.AbsoluteTime;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * This class is a helper to check whether the password for a given user has
 * expired or not, handling the server default expiry and date change policies.
 */
@Component
public class PasswordExpiryChecker {

	/**
	 * ISO 8601 duration text, parsed by DatatypeFactory.newDuration; used whenever neither the
	 * user nor the server supplies a usable period.
	 */
	public static final String DEFAULT_EXPIRY_PERIOD = "P6M";
    /**
     * Lexical xsd:dateTime without a timezone; a user with no recorded change date is treated as
     * having last changed near the epoch, so any enabled expiry has already passed.
     */
    public static final String DEFAULT_LAST_CHANGE_DATE = "1970-01-01T00:00:01.000";
    private static final Logger LOG = Logger.getLogger(PasswordExpiryChecker.class);
    /**
     * One millisecond short of a day, so validateExpiryPeriod accepts a period only if it is
     * strictly longer than this; "P1D" passes, "PT23H" does not.
     */
    private static final int MINIMUM_EXPIRY_PERIOD = 86399999;	//23:59:59.999

	/**
	 * Shared by all instances and created lazily on first use; the null check and assignment are
	 * not synchronised, so concurrent first calls may each create a factory and the last one is
	 * kept.
	 */
	private static DatatypeFactory dataTypeFactory;

    /**
     * Retrieves the date of last change from the user details. Provides a
     * fallback value should the date be missing from the user details
     *
     * @param userDetails
     * @param dataTypeFactory
     * @return userPassword last change date
     */
    static XMLGregorianCalendar getLastChanged(UserAccountDetails userDetails, DatatypeFactory dataTypeFactory) {
        // Null is the only case replaced; a present date is returned as is, with no range check.
        XMLGregorianCalendar lastChanged = userDetails.getUserPasswordLastChangedDate();
        if (lastChanged == null) {
			lastChanged = dataTypeFactory.newXMLGregorianCalendar(DEFAULT_LAST_CHANGE_DATE);
            LOG.warn("UserAccountDetails have no UserPasswordLastChangedDate set!"
            		+ " Check your user storage! Falling back to default date " + DEFAULT_LAST_CHANGE_DATE);
        }
        return lastChanged;
    }

    /**
     * Retrieve an expiry period to use from user or server default. Provides a fallback value in
     * case the server default period is not set.
     *
     * @param userDetails
     * @param defaultExpiringPeriod
     * @param dataTypeFactory
     * @return password expiry period
     */
    static String getExpiryPeriod(UserAccountDetails userDetails, String defaultExpiringPeriod,
                                  DatatypeFactory dataTypeFactory) {
        // Resolution order is the user value, then the caller's default, then
        // DEFAULT_EXPIRY_PERIOD; each candidate is validated before it is accepted.
        String period = userDetails.getPasswordExpiringPeriod();                // strictly per user
        if (StringUtils.isBlank(period)) {
            period = defaultExpiringPeriod;                                     // server default
        } else if (!validateExpiryPeriod(period, dataTypeFactory)) {            // either use server default or 6M
            LOG.warn("Password expiry period \"" + period + "\" for UserAccountDetails("
                    + userDetails.getName() + " is not valid! Falling back to server default \""
                    + defaultExpiringPeriod + "\"");
            period = defaultExpiringPeriod;
        }
        // This second block checks the server default itself, so a blank or invalid default never
        // reaches newDuration in getPasswordExpiryDate.
        if (StringUtils.isBlank(period)) {
        	period = DEFAULT_EXPIRY_PERIOD;                            // Assuming 6 months.....
        	LOG.warn("Server default password expiry period not set! Check server config!"
        	+ " Falling back to hardcoded default \"" + period + "\"");
        } else if (!validateExpiryPeriod(period, dataTypeFactory)) {
        	LOG.warn("Server default password expiry period \"" + period
        			+ "\" is not valid! Check server config! Falling back to hardcoded default \"" + DEFAULT_EXPIRY_PERIOD + "\"");
        	period = DEFAULT_EXPIRY_PERIOD;
		}
        return period;
    }

    /**
     * Validates an Expiry Period, some checks are minimal though, more of a guard against formatting
     *
     * @param expiryPeriod
     * @return true, if expiry period is valid
     */
    static boolean validateExpiryPeriod(String expiryPeriod, DatatypeFactory datatypeFactory) {
        boolean isValid = true;
        try {
			// Built from milliseconds, which gives a day-time duration of 23:59:59.999.
			Duration minDuration = datatypeFactory.newDuration(MINIMUM_EXPIRY_PERIOD);
			// Malformed text throws IllegalArgumentException, caught below; null would throw
			// NullPointerException instead, which is not caught here.
			Duration duration = datatypeFactory.newDuration(expiryPeriod);
			// isLongerThan compares partially ordered durations; a year or month period against
			// this day-time minimum compares as longer, so "P6M" is valid, and an indeterminate
			// comparison counts as not longer.
			isValid = duration.isLongerThan(minDuration);
        } catch (IllegalArgumentException e) {
        	isValid = false;
        }
        return isValid;
    }

    /**
     * Calculates the expiry date using the given last change date and expiry period
     *
     * @param lastChange
     * @param expiryPeriod
     * @param dataTypeFactory
     * @return expiry date as xml calendar
     */
    static XMLGregorianCalendar getPasswordExpiryDate(XMLGregorianCalendar lastChange, String expiryPeriod, DatatypeFactory dataTypeFactory) {
        // copy the last change date
        XMLGregorianCalendar result = (XMLGregorianCalendar) lastChange.clone();
        // compute expiration date
        Duration duration = dataTypeFactory.newDuration(expiryPeriod);
        // Adds onto the clone, so the caller's lastChange is left unchanged; month arithmetic
        // follows XML Schema rules, so 1970-01-01 plus P6M gives 1970-07-01.
        result.add(duration);
        return result;
    }

    /**
     * returns whether date is after expiringDate
     *
     * @param date
     * @param expiringDate
     * @return true if date is after expiringDate
     */
    static boolean isAfter(XMLGregorianCalendar date, XMLGregorianCalendar expiringDate) {
        // Both sides are converted to GregorianCalendar and compared by instant, so differing or
        // absent timezone fields are resolved by that conversion rather than by XML field order.
        int diff = date.toGregorianCalendar().compareTo(expiringDate.toGregorianCalendar());
        return (diff > 0);
    }


	/**
	 * Wraps the checked configuration failure in EddsException so callers only deal with the
	 * domain exception.
	 */
	static DatatypeFactory getDatatypeFactory() throws EddsException {
		if (dataTypeFactory == null) {
			try {
				dataTypeFactory = DatatypeFactory.newInstance();
			} catch (DatatypeConfigurationException e) {
				throw new EddsException(e);
			}
		}
		return dataTypeFactory;
	}
	
	/**
	 * Null until setExpiryPeriod is called; getExpiryPeriod then passes null through, and the
	 * resolution in getExpiryPeriod(...) falls back to DEFAULT_EXPIRY_PERIOD.
	 */
	private String expiryPeriod;
	
	/**
	 * this check only takes effect if given user details have enabled password expiration.
	 * If so, the check will compute expiring date from last change date plus password expiration period using the
	 * following priority order:<br/>
	 * <ul><li>user details expiry period</li>
	 * <li>server default expiry period</li>
	 * <li>hardcoded default expiry period -> 6M</li></ul>
	 * <br/>
	 * If expiry date is before now, the password considered to be expired.
	 * <p/>
	 * If result is false though, there still may be other security checks fail and prohibit the login.
	 *
	 * @param accountDetails
	 * @return true if password is expired
	 */
	public boolean isPasswordExpired(UserAccountDetails accountDetails) throws EddsException {
        // Uses the configured instance period as the server default, with the shared lazily
        // created factory.
        return isPasswordExpired(accountDetails, getExpiryPeriod(), getDatatypeFactory());
	}

	/**
	 * This method enables to enter a specific default expiry period rather than using the configured value.
	 * 
	 * @param accountDetails
	 * @param defaultExpiryPeriod
	 * @param dataTypeFactory
	 * @return true if password is expired
	 * @throws EddsException
	 */
	public boolean isPasswordExpired(UserAccountDetails accountDetails, String defaultExpiryPeriod,
			DatatypeFactory dataTypeFactory) throws EddsException {

		boolean pwdExpired = false;

		// A forced change marks the password expired whatever the dates say; Boolean flags are
		// null-checked because null means not set.
		if (accountDetails.isForcePwdChange() != null && accountDetails.isForcePwdChange()) {
			pwdExpired = true;
		} else if (accountDetails.isPasswordExpiration() != null && accountDetails.isPasswordExpiration()) {
			XMLGregorianCalendar lastChange = PasswordExpiryChecker.getLastChanged(accountDetails, dataTypeFactory);
			String period = PasswordExpiryChecker.getExpiryPeriod(accountDetails, defaultExpiryPeriod, dataTypeFactory);
			XMLGregorianCalendar expiryDate = PasswordExpiryChecker.getPasswordExpiryDate(lastChange, period,
					dataTypeFactory);
			// Current time is taken from AbsoluteTime's string form, so that string must parse as
			// a lexical xsd:dateTime or this call throws.
			XMLGregorianCalendar now = dataTypeFactory.newXMLGregorianCalendar(new AbsoluteTime().toString());

			// tests if the expire day/time is before now
			pwdExpired = PasswordExpiryChecker.isAfter(now, expiryDate);
		}

		// Stays false when neither flag is set, so accounts without expiration never expire here.
		return pwdExpired;
	}

	public void setExpiryPeriod(String expiryPeriod) throws EddsException {
		// An invalid or unparsable value is replaced by the hardcoded default rather than
		// rejected; null passed here throws from newDuration instead.
		if (PasswordExpiryChecker.validateExpiryPeriod(expiryPeriod, getDatatypeFactory())) {
			this.expiryPeriod = expiryPeriod;
		} else {
			this.expiryPeriod = DEFAULT_EXPIRY_PERIOD;
			LOG.warn("Password expiry period provided is not valid. Defaulting to: " + DEFAULT_EXPIRY_PERIOD);
		}
	}

	public String getExpiryPeriod() {
		return expiryPeriod;
	}
}
