/*
 * Holds one user account's identity, password settings, flags, mission admin set, permitted
 * operations and login times, and maps them to and from the UserAccountCreate, UserAccountDetails
 * and UserAttributes models. The three merge methods each overwrite a different subset of the
 * fields. getAsUserAccountDetails builds a new details model, turning each Date into an
 * XMLGregorianCalendar through a DatatypeFactory shared by all instances. The two collections are
 * sets and are copied on every get and set. gidNumber, homeDirectory, uid, uidNumber and
 * incorrectLogins are reached only through their own setters and getters, and equals and hashCode
 * compare the toString text.
 */
package esa.egos.edds.ldap.dto;

import esa.egos.edds.model.UserAccountCreate;
import esa.egos.edds.model.UserAccountDetails;
import esa.egos.edds.model.UserAttributes;
import esa.egos.edds.model.UserOperationElement;
import esa.egos.edds.time.AbsoluteTime;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Data transfer object for handling user data in the LDAP client.
 */
public class EddsUserDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Created by the first conversion that needs it and then reused by every instance. Being
     * static, it is not part of the serialized state.
     */
    private static DatatypeFactory datatypeFactory;

    /**
     * Group which the user belongs
     */
    private Integer gidNumber;

    /**
     * Full path of the home directory
     */
    private String homeDirectory;

    /**
     * User name
     */
    private String uid;

    /**
     * User ID number
     */
    private Integer uidNumber;

    /**
     * Incorrect login attempts
     */
    private Integer incorrectLogins = 0;

    /**
     * User name
     */
    private String name;

    /**
     * Description of the user
     */
    private String description;

    /**
     * User’s password
     */
    private String password;

    /**
     * User password expiration flag. Set at creation time of the user account. If true, the password will expire
     * after the configured period
     */
    private Boolean passwordExpiration;

    /**
     * Date of last user’s password change
     */
    private Date userPasswordLastChangedDate;

    /**
     * Flag to indicate whether the user is centralized in EDDS or has its account in an external LDAP already set in
     * the proxy
     */
    private Boolean centralLdapUser;

    /**
     * List of missions for which the user is an administrator
     */
    private Set<String> missionAdminList;

    /**
     * List of user operations that the user is allowed to perform
     */
    private Set<UserOperationElement> userOperationList;

    /**
     * Flag to indicate["true","false"] whether the user is a master directory administrator
     */
    private Boolean eddsAdminUser;

    /**
     * Flag to indicate["true","false"] whether the user is enabled
     */
    private Boolean enablingStatus;

    /**
     * Flag which drives user login behaviour. If true, forces the user password change at next user’s login
     */
    private Boolean forcePwdChange;

    /**
     * User attribute passwordExpiringPeriod
     */
    private String passwordExpiryPeriod;

    /**
     * Time of the last successful user login
     */
    private Date lastSuccessfulLoginTime;

    /**
     * Overwrites every field it touches, password included, and takes each flag as the model
     * returns it, without the null-to-false step in mergeUserAccountDetails. Both collections are
     * rebuilt as sets, so duplicates in the model's lists collapse.
     */
    public void mergeUserAccountCreate(final UserAccountCreate userAccount) {
        name = userAccount.getName();
        description = userAccount.getDescription();

        missionAdminList = new HashSet<String>();
        missionAdminList.addAll(userAccount.getMissionAdminList());

        password = userAccount.getPassword();

        passwordExpiration = userAccount.isPasswordExpiration();

        centralLdapUser = userAccount.isCentralLdapUser();

        userPasswordLastChangedDate = toDate(userAccount.getUserPasswordLastChangedDate());

        userOperationList = new HashSet<UserOperationElement>();
        userOperationList.addAll(userAccount.getUserOperationList());

        eddsAdminUser = userAccount.isEddsAdminUser();

        enablingStatus = userAccount.isEnablingStatus();

        forcePwdChange = userAccount.isForcePwdChange();

        passwordExpiryPeriod = userAccount.getPasswordExpiringPeriod();

        lastSuccessfulLoginTime = toDate(userAccount.getLastSuccessfulLoginTime());
    }

    /**
     * Unlike mergeUserAccountCreate, leaves password untouched and turns a null
     * passwordExpiration, eddsAdminUser, enablingStatus or forcePwdChange into false.
     * centralLdapUser is still taken as returned, null included.
     */
    public void mergeUserAccountDetails(final UserAccountDetails userAccount) {
        name = userAccount.getName();
        description = userAccount.getDescription();

        missionAdminList = new HashSet<String>();
        missionAdminList.addAll(userAccount.getMissionAdminList());

        // The null check must come first, because unboxing a null Boolean throws
        // NullPointerException.
        passwordExpiration = userAccount.isPasswordExpiration() != null && userAccount.isPasswordExpiration();

        centralLdapUser = userAccount.isCentralLdapUser();

        userPasswordLastChangedDate = toDate(userAccount.getUserPasswordLastChangedDate());

        userOperationList = new HashSet<UserOperationElement>();
        userOperationList.addAll(userAccount.getUserOperationList());

        eddsAdminUser = userAccount.isEddsAdminUser() != null && userAccount.isEddsAdminUser();

        enablingStatus = userAccount.isEnablingStatus() != null && userAccount.isEnablingStatus();

        forcePwdChange = userAccount.isForcePwdChange() != null && userAccount.isForcePwdChange();

        passwordExpiryPeriod = userAccount.getPasswordExpiringPeriod();

        lastSuccessfulLoginTime = toDate(userAccount.getLastSuccessfulLoginTime());
    }

    /**
     * A null calendar gives a null Date. Otherwise the same instant is returned through a
     * GregorianCalendar, which drops any precision finer than milliseconds.
     */
    static Date toDate(final XMLGregorianCalendar calendar) {
        return calendar == null ? null : calendar.toGregorianCalendar().getTime();
    }

    public void mergeUserAttributes(final UserAttributes userAttributes) {
        // Only name, description, password and forcePwdChange are taken over; the missionAdmin list and the
        // other attributes are left untouched.
        name = userAttributes.getName();
        description = userAttributes.getDescription();
        password = userAttributes.getPassword();
        // Takes the flag as returned, without the null-to-false step that mergeUserAccountDetails
        // applies.
        forcePwdChange = userAttributes.isForcePwdChange();
    }

    /**
     * Copies every field except gidNumber, homeDirectory, uid, uidNumber and incorrectLogins, and
     * leaves the model's lists as the model created them when a set is null. The checked exception
     * comes only from creating the DatatypeFactory, which happens only when a date is non-null.
     */
    public UserAccountDetails getAsUserAccountDetails() throws DatatypeConfigurationException {
        final UserAccountDetails userAccount = new UserAccountDetails();
        userAccount.setName(name);
        userAccount.setDescription(description);
        userAccount.setPassword(password);
        userAccount.setPasswordExpiration(passwordExpiration);
        userAccount.setCentralLdapUser(centralLdapUser);
        userAccount.setUserPasswordLastChangedDate(toCalendar(userPasswordLastChangedDate));
        if (missionAdminList != null) {
            userAccount.getMissionAdminList().addAll(missionAdminList);
        }
        userAccount.setEnablingStatus(enablingStatus);
        userAccount.setEddsAdminUser(eddsAdminUser);
        userAccount.setForcePwdChange(forcePwdChange);
        if (userOperationList != null) {
            userAccount.getUserOperationList().addAll(userOperationList);
        }
        userAccount.setPasswordExpiringPeriod(this.passwordExpiryPeriod);
        userAccount.setLastSuccessfulLoginTime(toCalendar(this.lastSuccessfulLoginTime));
        return userAccount;
    }

    /**
     * Transform a date from Java object type to JAXB object type.
     *
     * @param date the date to convert, may be null
     * @return the calendar, or null if the date is null
     */
    @SuppressWarnings("deprecation")
    static XMLGregorianCalendar toCalendar(final Date date) throws DatatypeConfigurationException {
        XMLGregorianCalendar cal = null;
        if (date != null) {
            // Converts by text: the millisecond time goes through AbsoluteTime's toString, and
            // that string is parsed as an XML date lexical form. The string must therefore be a
            // form newXMLGregorianCalendar accepts, or that call throws IllegalArgumentException.
            cal = getDatatypeFactory().newXMLGregorianCalendar(new AbsoluteTime(date.getTime(), false).toString());
        }
        return cal;
    }

    static DatatypeFactory getDatatypeFactory() throws DatatypeConfigurationException {
        if (datatypeFactory == null) {
            datatypeFactory = DatatypeFactory.newInstance();
        }
        return datatypeFactory;
    }

    public void setGidNumber(Integer gidNumber) {
        this.gidNumber = gidNumber;
    }

    public Integer getGidNumber() {
        return gidNumber;
    }

    public void setHomeDirectory(String homeDirectory) {
        this.homeDirectory = homeDirectory;
    }

    public String getHomeDirectory() {
        return homeDirectory;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setUidNumber(Integer uidNumber) {
        this.uidNumber = uidNumber;
    }

    public Integer getUidNumber() {
        return uidNumber;
    }

    public Integer getIncorrectLogins() {
        return incorrectLogins;
    }

    public void setIncorrectLogins(Integer incorrectLogins) {
        this.incorrectLogins = incorrectLogins;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Boolean isPasswordExpiration() {
        return passwordExpiration;
    }

    public void setPasswordExpiration(Boolean passwordExpiration) {
        this.passwordExpiration = passwordExpiration;
    }

    public Boolean isCentralLdapUser() {
        return centralLdapUser;
    }

    public void setCentralLdapUser(Boolean centralLdapUser) {
        this.centralLdapUser = centralLdapUser;
    }

    public Date getUserPasswordLastChangedDate() {
        return userPasswordLastChangedDate;
    }

    public void setUserPasswordLastChangedDate(Date userPasswordLastChangedDate) {
        this.userPasswordLastChangedDate = userPasswordLastChangedDate;
    }

    public Set<String> getMissionAdminList() {
        Set<String> missionAdminListCopy = null;
        if (this.missionAdminList != null) {
            missionAdminListCopy = new HashSet<String>(missionAdminList);
        }
        return missionAdminListCopy;
    }

    /**
     * Stores a list into a set, so duplicates and order are dropped: ["m1", "m1", "m2"] becomes
     * {"m1", "m2"}. A null argument sets the field to null.
     */
    public void setMissionAdminList(List<String> missionAdminList) {
        if (missionAdminList == null) {
            this.missionAdminList = null;
        } else {
            if (this.missionAdminList == null) {
                this.missionAdminList = new HashSet<String>();
            }
            this.missionAdminList.clear();
            this.missionAdminList.addAll(missionAdminList);
        }
    }

    /**
     * Returns a new copy on each call, or null when unset, so changing the result never alters
     * this object.
     */
    public Set<UserOperationElement> getUserOperationList() {
        Set<UserOperationElement> userOperationListCopy = null;
        if (userOperationList != null) {
            userOperationListCopy = new HashSet<UserOperationElement>(userOperationList);
        }
        return userOperationListCopy;
    }

    /**
     * Copies into the object's own set, reusing it when one exists; a null argument sets the field
     * to null.
     */
    public void setUserOperationList(Set<UserOperationElement> userOperationList) {
        if (userOperationList == null) {
            this.userOperationList = null;
        } else {
            if (this.userOperationList == null) {
                this.userOperationList = new HashSet<UserOperationElement>();
            }
            this.userOperationList.clear();
            this.userOperationList.addAll(userOperationList);
        }
    }

    public Boolean isEddsAdminUser() {
        return eddsAdminUser;
    }

    public void setEddsAdminUser(Boolean eddsAdminUser) {
        this.eddsAdminUser = eddsAdminUser;
    }

    public Boolean isEnablingStatus() {
        return enablingStatus;
    }

    public void setEnablingStatus(Boolean enablingStatus) {
        this.enablingStatus = enablingStatus;
    }

    public Boolean isForcePwdChange() {
        return forcePwdChange;
    }

    public void setForcePwdChange(Boolean forcePwdChange) {
        this.forcePwdChange = forcePwdChange;
    }

    public String getPasswordExpiryPeriod() {
        return passwordExpiryPeriod;
    }

    public void setPasswordExpiryPeriod(String passwordExpiryPeriod) {
        this.passwordExpiryPeriod = passwordExpiryPeriod;
    }

    public Date getLastSuccessfulLoginTime() {
        return lastSuccessfulLoginTime;
    }

    public void setLastSuccessfulLoginTime(Date lastSuccessfulLoginTime) {
        this.lastSuccessfulLoginTime = lastSuccessfulLoginTime;
    }

    @Override
    public String toString() {
        // Prints the fields in a fixed order, with null shown as "null". centralLdapUser is left
        // out, so it plays no part in equals or hashCode.
        final StringBuilder builder = new StringBuilder(128);
        builder.append(getName());
        builder.append(",");
        builder.append(getDescription());
        builder.append(",");
        builder.append(getGidNumber());
        builder.append(",");
        builder.append(getHomeDirectory());
        builder.append(",");
        builder.append(getUid());
        builder.append(",");
        builder.append(getUidNumber());
        builder.append(",");
        builder.append(getIncorrectLogins());
        builder.append(",");
        builder.append(getPassword());
        builder.append(",");
        builder.append(isPasswordExpiration());
        builder.append(",");
        // Dates print through Date.toString, which stops at whole seconds. Two users whose dates
        // are 10:00:00.100 and 10:00:00.900 therefore print, and so compare, the same.
        builder.append(getUserPasswordLastChangedDate());
        // Admins and then operations are appended one by one, with no marker between the two
        // groups. An empty or null set adds nothing.
        if (getMissionAdminList() != null) {
            for (final String admin : getMissionAdminList()) {
                builder.append(",");
                builder.append(admin);
            }
        }
        if (getUserOperationList() != null) {
            for (final UserOperationElement operation : getUserOperationList()) {
                builder.append(",");
                builder.append(operation.toString());
            }
        }
        builder.append(",");
        builder.append(isEddsAdminUser());
        builder.append(",");
        builder.append(isEnablingStatus());
        builder.append(",");
        builder.append(isForcePwdChange());
        builder.append(",");
        builder.append(getPasswordExpiryPeriod());
        builder.append(",");
        builder.append(getLastSuccessfulLoginTime());
        return builder.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Compares the whole printed text, so every printed field must match, password included.
        return toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        // Derived from the same text as equals, 17 * 31 + toString().hashCode(), so equal users
        // always hash alike.
        return new HashCodeBuilder(17, 31).append(toString()).toHashCode();
    }
}
