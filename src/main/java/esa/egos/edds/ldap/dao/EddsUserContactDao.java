package esa.egos.edds.ldap.dao;

import esa.egos.edds.common.EddsException;
import esa.egos.edds.ldap.dto.EddsUserContactDto;

import java.util.Map;

/**
 * Contact entries belong to a user; the returned map is keyed by contact identifier, and insert
 * and update may fail with EddsException.
 */
public interface EddsUserContactDao {

    /**
     * Return the contact details object for a given user.
     *
     * @param userName The user of the user.
     * @return The user contact details objects.
     */
    Map<String, EddsUserContactDto> getEddsUserContactDetails(String userName);

    /**
     * Return a specific contact for a user.
     *
     * @param userName The name of the user.
     * @param eddsUserContactId Name of contact, as StringValue.
     * @return The user contact object.
     */
    EddsUserContactDto getEddsUserContact(String userName, String eddsUserContactId);

    /**
     * Create a new contact details object for a user.
     *
     * @param userName The name of the user.
     * @param eddsUserContact The contact object to insert into the directory service.
     */
    void insertEddsUserContact(String userName, EddsUserContactDto eddsUserContact) throws EddsException;

    /**
     * Update a existing contact details object for a user.
     *
     * @param userName The name of the user.
     * @param eddsUserContact The contact object to update in the directory service.
     */
    void updateEddsUserContact(String userName, EddsUserContactDto eddsUserContact) throws EddsException;

    /**
     * Delete contact details object for a user.
     *
     * @param userName The name of the user.
     * @param eddsUserContactId Name of contact, as StringValue.
     */
    void deleteEddsUserContact(String userName, String eddsUserContactId);

}
