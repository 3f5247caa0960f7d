/*
 * Pairs a UserInfo with a contact flag. The user can be set only through the constructor; the
 * default constructor leaves it null and the flag false, and only the flag can change later.
 */
package com.qualezo.treatmentsystem.data.model;

public class ContactItem {

    private UserInfo user;
    private boolean isContact;

    public ContactItem() {

    }

    public ContactItem(UserInfo user, boolean isContact) {
        this.user = user;
        this.isContact = isContact;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setContact(boolean contact) {
        isContact = contact;
    }

    public boolean isContact() {
        return isContact;
    }

}
