package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.model.PhoneNumber;

import java.util.ArrayList;

/**
 * Reads one contact of the phone's address book by its lookup key, for the contact cards, which
 * show what the phone holds now rather than the app's copy.
 */
public final class ContactLookup {

    private ContactLookup() {
    }

    /**
     * The contact's row with DISPLAY_NAME, HAS_PHONE_NUMBER, STARRED and _ID, or null when the
     * query fails. The caller closes the cursor.
     */
    public static Cursor queryByLookupKey(Context context, String lookupKey) {
        try {
            return context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.STARRED},
                    ContactsContract.Contacts.LOOKUP_KEY + " = ?", new String[]{lookupKey}, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Every phone number the contact holds, empty when it holds none. */
    public static ArrayList<PhoneNumber> getPhoneNumbers(String lookupKey) {
        ArrayList<PhoneNumber> numbers = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = AppContext.context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + " = ?", new String[]{lookupKey}, null);
            while (cursor != null && cursor.moveToNext()) {
                PhoneNumber number = new PhoneNumber(cursor.getString(0));
                if (!numbers.contains(number)) {
                    numbers.add(number);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return numbers;
    }
}
