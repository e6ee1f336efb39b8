/*
 * Holds one contact, built either from a bare number or from a database cursor row; which columns
 * are read depends on the ContactType passed in. For app-database rows, the display name comes
 * first from DialerCache.displayNames, then from the name column, then from the number itself.
 * equals needs matching non-null lookup keys. It also needs matching numbers, unless either side
 * is a CONTACTS_CONTACTS_CONTACT.
 */
package com.elvalio.itelmobiledialer.model;

import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.data.UserSession;

import java.io.Serializable;

public class Contact implements Serializable {

    public enum ContactType {
        CONTACTS_CONTACTS_CONTACT, DATABASE_CONTACT_APP, DATABASE_CONTACT_NON_APP, ONLY_NUMBER;
    }

    public String name, phoneNumber, lookUpKey = null, imageUri, processedNumber;
    private ContactType contactType;

    public Contact(String phoneNumber) {
        // phoneNumber must not be null, because equals is called on it. When it matches
        // UserSession.getUsername(), the name becomes "Myself".
        if (phoneNumber.equals(UserSession.getUsername())) name =
                "Myself";
        else name = phoneNumber;
        this.phoneNumber = phoneNumber;
        imageUri = null;
        lookUpKey = null;
    }

    public Contact(ContactType contactType, Cursor cursor) {
        // A null cursor leaves every field null, including contactType. Such a contact never
        // equals anything, because its lookup key is null.
        if (cursor == null) return;

        this.contactType = contactType;
        // Only DATABASE_CONTACT_APP and CONTACTS_CONTACTS_CONTACT read columns. The other types
        // keep only contactType.
        if (contactType == ContactType.DATABASE_CONTACT_APP) {
            try {
                phoneNumber = cursor.getString(cursor.getColumnIndex("processed_number"));
                // A cached display name, keyed by processed number, overrides the row's name
                // column.
                if (DialerCache.displayNames.containsKey(phoneNumber))
                    name = DialerCache.displayNames.get(phoneNumber);
                else name = cursor.getString(cursor.getColumnIndex("name"));

                // An empty or null name falls back to the number. For example, a row with
                // processed_number "12345" and no name shows "12345".
                if (TextUtils.isEmpty(name)) {
                    name = phoneNumber;
                }
                imageUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                lookUpKey = cursor.getString(cursor.getColumnIndex("lookup_key"));
                processedNumber = cursor.getString(cursor.getColumnIndex("processed_number"));
            } catch (SQLException e) {
                // The exception is only printed. Fields read before it keep their values, and the
                // rest stay null.
                e.printStackTrace();
            }
        } else if (contactType == ContactType.CONTACTS_CONTACTS_CONTACT) {
            // Address-book rows get an empty number, not null. equals forces the number check to
            // true for this type, so only the lookup keys decide.
            phoneNumber = "";
            name = cursor.getString(cursor.getColumnIndex("display_name"));
            imageUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
            lookUpKey = cursor.getString(cursor.getColumnIndex("lookup"));
        }
    }

    @Override
    public boolean equals(Object object) {
        boolean same = false;
        if (object instanceof Contact) {
            Contact myContactObject = (Contact) object;
            // Both keys must be non-null, so two contacts with null keys are never equal.
            boolean lookupkeyEqual = lookUpKey != null && myContactObject.lookUpKey != null && lookUpKey.equals(myContactObject.lookUpKey);
            boolean phoneNumberEqual = phoneNumber != null && myContactObject.phoneNumber != null && phoneNumber.equals(myContactObject.phoneNumber);
            // For example, an address-book contact with key "k" and number "" equals an app
            // contact with key "k" and number "555".
            if (contactType == ContactType.CONTACTS_CONTACTS_CONTACT || myContactObject.contactType == ContactType.CONTACTS_CONTACTS_CONTACT)
                phoneNumberEqual = true;
            same = lookupkeyEqual && phoneNumberEqual;
        }
        return same;
    }

    @Override
    public int hashCode() {
        // Only the lookup key is hashed, since equals may ignore the number.
        return lookUpKey == null ? 0 : lookUpKey.hashCode();
    }

    @Override
    public String toString() {
        return (new StringBuilder()).append("Name : ").append(name).append("\nPhone No : ").append(phoneNumber).append("\nLook Up Key : ").append(lookUpKey).append("\nImage Uri : ").append(imageUri).toString();
    }

}
