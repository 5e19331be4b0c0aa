/*
 * Carries one contact's name, email addresses with a default flag, file server, target folder,
 * user name, postal address and telephone number, and converts them to and from
 * ContactDetailsElement. mergeUserAccountCreate reads a model into the fields.
 * getAsContactDetailsElement writes a new model back, nesting the addresses inside an EmailList
 * and an EmailDelivery. The address list is copied on the way in and on the way out, so callers
 * never share it. equals and hashCode compare the toString text, which leaves out targetFolder and
 * userName, so two contacts that differ only in those fields are equal.
 */
package esa.egos.edds.ldap.dto;

import esa.egos.edds.model.ContactDetailsElement;
import esa.egos.edds.model.EmailDelivery;
import esa.egos.edds.model.EmailList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Data transfer object for handling user contact data in the LDAP client.
 */
public class EddsUserContactDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Contact name
     */
    private String contactName;

    /**
     * List of email addresses of the contact
     */
    private List<String> emailAddresses;

    /**
     * Defines whether any of emailAddresses is considered as default
     */
    private Boolean defaultEmail;

    /**
     * File server used by the contact
     */
    private String fileServer;

    /**
     * Target folder of the contact
     */
    private String targetFolder;

    /**
     * User reference for the contact
     */
    private String userName;

    /**
     * Postal address of the contact
     */
    private String postalAddress;

    /**
     * Telephone number of the contact
     */
    private String telephoneNumber;

    public void mergeUserAccountCreate(final ContactDetailsElement contactDetails) {
        contactName = contactDetails.getId();
        // Addresses and the default flag are copied only when both the email delivery and its list
        // exist. Otherwise the values held from before are kept, not cleared, while every other
        // field is always overwritten.
        if (contactDetails.getEmail() != null && contactDetails.getEmail().getEmailList() != null) {
            emailAddresses = new ArrayList<String>();
            emailAddresses.addAll(contactDetails.getEmail().getEmailList().getEmailListElement());
            defaultEmail = contactDetails.getEmail().isDefault();
        }
        fileServer = contactDetails.getFileServer();
        targetFolder = contactDetails.getTargetFolder();
        userName = contactDetails.getUserName();
        postalAddress = contactDetails.getPostalAddress();
        telephoneNumber = contactDetails.getTelephoneNumber();
    }

    public ContactDetailsElement getAsContactDetailsElement() {
        final ContactDetailsElement contact = new ContactDetailsElement();
        contact.setId(contactName);
        contact.setFileServer(fileServer);
        contact.setTargetFolder(targetFolder);
        contact.setUserName(userName);
        contact.setPostalAddress(postalAddress);
        contact.setTelephoneNumber(telephoneNumber);
        // An EmailDelivery holding an EmailList is always attached, even when there are no
        // addresses. A contact read with no email therefore comes back with an empty list rather
        // than none.
        final EmailDelivery emailDelivery = new EmailDelivery();
        final EmailList emailList = new EmailList();
        if (emailAddresses != null) {
            emailList.getEmailListElement().addAll(emailAddresses);
        }
        emailDelivery.setEmailList(emailList);
        // When the default flag was never set here, it stays at whatever value a new EmailDelivery
        // starts with.
        if (this.defaultEmail != null) {
            emailDelivery.setDefault(this.defaultEmail);
        }
        contact.setEmail(emailDelivery);
        return contact;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getFileServer() {
        return fileServer;
    }

    public void setFileServer(String fileServer) {
        this.fileServer = fileServer;
    }

    public String getTargetFolder() {
        return targetFolder;
    }

    public void setTargetFolder(String targetFolder) {
        this.targetFolder = targetFolder;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPostalAddress() {
        return postalAddress;
    }

    public void setPostalAddress(String postalAddress) {
        this.postalAddress = postalAddress;
    }

    public String getTelephoneNumber() {
        return telephoneNumber;
    }

    public void setTelephoneNumber(String telephoneNumber) {
        this.telephoneNumber = telephoneNumber;
    }

    public List<String> getEmailAddresses() {
        List<String> emailAddressesCopy = null;
        if (emailAddresses != null) {
            emailAddressesCopy = new ArrayList<String>(emailAddresses);
        }
        return emailAddressesCopy;
    }

    /**
     * A null argument sets the field to null. Otherwise the contents are copied into the object's
     * own list, so later changes to the argument do not reach this object.
     */
    public void setEmailAddresses(List<String> emailAddresses) {
        if (emailAddresses == null) {
            this.emailAddresses = null;
        } else {
            if (this.emailAddresses == null) {
                this.emailAddresses = new ArrayList<String>();
            }
            this.emailAddresses.clear();
            this.emailAddresses.addAll(emailAddresses);
        }
    }

    public void setDefaultEmail(Boolean defaultEmail) {
        this.defaultEmail = defaultEmail;
    }

    public Boolean isDefaultEmail() {
        return defaultEmail;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder(128);
        builder.append(getContactName());
        builder.append(",");
        builder.append(getFileServer());
        builder.append(",");
        builder.append(getPostalAddress());
        builder.append(",");
        builder.append(getTelephoneNumber());
        // Addresses and the default flag are printed only when the list is non-null, so a null
        // list and an empty one print differently. With name "c1", file server "fs" and nothing
        // else set, an empty list gives "c1,fs,null,null,null", while a null list gives
        // "c1,fs,null,null".
        if (getEmailAddresses() != null) {
            for (final String email : getEmailAddresses()) {
                builder.append(",");
                builder.append(email);
            }
            builder.append(",");
            builder.append(defaultEmail);
        }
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
        // Returns true whenever the printed texts match, for example for the same contact stored
        // with two different target folders.
        return toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        // Hashes the same text equals compares, so the two agree: the result is 17 * 31 plus the
        // text's String hash.
        return new HashCodeBuilder(17, 31).append(toString()).toHashCode();
    }

}
