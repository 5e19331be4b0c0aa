package esa.egos.edds.ldap.dao;

/**
 * Access to the central directory, as opposed to the local one used by the other DAOs.
 */
public interface CentralLdapDao {

    /**
     * Determine if a user is in the central ldap
     *
     * @param userName The user to search for.
     * @return True is the user is in the central ldap, false otherwise.
     */
    boolean isUserInCentralLdap(String userName);

    /**
     * Determine is according to central ldap userName and password are valid.
     *
     * @param userName The user to search for.
     * @param password The password for validation.
     * @return true if authentication is ok
     */
    boolean validatePassword(String userName, String password);
}
