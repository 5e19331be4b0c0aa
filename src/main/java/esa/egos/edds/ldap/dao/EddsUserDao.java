package esa.egos.edds.ldap.dao;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.ldap.dto.EddsUserDto;

import java.util.Date;
import java.util.List;

/**
 * Users in the local directory, keyed by uid; this interface also covers account state such as
 * suspension, failed login count, forced password change, last login and password history.
 */
public interface EddsUserDao {

    /**
     * Return an array of all the Edds users in the local ldap.
     *
     * @return A list of EddsUsers objects
     */
    List<EddsUserDto> getAllEddsUsers();

    /**
     * Return a specific Edds user from the local ldap.
     *
     * @param uidname The UID name of the user to return.
     * @return Edds user object.
     */
    EddsUserDto getEddsUser(String uidname);

    /**
     * Create a new Edds user object in the local ldap.
     *
     * @param user The Edds user object to insert into the directory service.
     */
    void insertEddsUser(EddsUserDto user) throws EddsException;

    /**
     * Update an existing Edds user object in the local ldap.
     *
     * @param user The Edds user object to insert into the directory service.
     */
    void updateEddsUser(EddsUserDto user) throws EddsException;

    /**
     * Delete a Edds user object from the local ldap.
     *
     * @param uidname The name of the Edds user to delete.
     */
    void deleteEddsUser(String uidname);

    /**
     * Set the status of a user to be resumed.
     *
     * @param uidname The name of the Edds user to resume.
     */
    void resumeUserAccount(String uidname);

    /**
     * Set the status of a user to be suspended.
     *
     * @param uidname The name of the Edds user to suspend.
     */
    void suspendUserAccount(String uidname);

    /**
     * Update the count of incorrect logins attempted for a user.
     *
     * @param uidname The name of the Edds user.
     * @param incorrectLoginCount THe new incorrect login count.
     */
    void updateIncorrectLogins(String uidname, Integer incorrectLoginCount);

    /**
     * Set the flag to force password change for a user.
     *
     * @param uidname The name of the Edds user to set the flag for.
     */
    void forcePwdChange(String uidname);

    /**
     * Update the value of last login attribute.
     *
     * @param uidname The name of the Edds user to update the last login for.
     * @param date The last login date.
     */
    void updateLastLogin(String uidname, Date date);

    /**
     * Get history of last passwords
     *
     * @param uidname The name of the Edds user to get the password history for.
     */
    public String[] getLastPasswords(String uidname);

    /**
     * Set history of last passwords
     *
     * @param uidname The name of the Edds user to set the password history for.
     * @param lastPasswords The last passwords array.
     */
    void setLastPasswords(String uidname, String[] lastPasswords);
}
