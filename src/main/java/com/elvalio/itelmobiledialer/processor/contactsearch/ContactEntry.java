package com.elvalio.itelmobiledialer.processor.contactsearch;

import java.io.Serializable;

/**
 * One user of a directory-search reply. SignupManager adds an entry only when the list does not
 * hold it yet, so two entries are equal when they have the same phone number; the list is sorted
 * by fullName.
 */
public class ContactEntry implements Serializable {

    public final String id;
    public final String phoneNumber;
    public final String fullName;
    public final String designation;
    public final String officeName;
    public final String actualPin;
    public final String email;
    public final String imageHash;

    public ContactEntry(String id, String phoneNumber, String fullName, String designation, String officeName,
                        String actualPin, String email, String imageHash) {
        this.id = id;
        this.phoneNumber = phoneNumber;
        this.fullName = fullName;
        this.designation = designation;
        this.officeName = officeName;
        this.actualPin = actualPin;
        this.email = email;
        this.imageHash = imageHash;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContactEntry && phoneNumber.equals(((ContactEntry) o).phoneNumber);
    }

    @Override
    public int hashCode() {
        return phoneNumber.hashCode();
    }
}
