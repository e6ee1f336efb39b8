package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Hands contact editing to the phone's own contacts app, so the app never writes the user's
 * address book itself; the contact sync then brings the change back into the app's table.
 */
public final class ContactIntents {

    private ContactIntents() {
    }

    /** Opens the phone's "new contact" editor with the number filled in. */
    public static void addContact(Activity activity, String number) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        activity.startActivity(intent);
    }

    /** Opens the phone's editor on an existing contact, found by its lookup key and id. */
    public static void editContact(Activity activity, String lookupKey, String contactId) {
        Uri uri = ContactsContract.Contacts.getLookupUri(contactId == null ? 0 : Long.parseLong(contactId), lookupKey);
        if (uri == null) {
            uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        }
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setDataAndType(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        activity.startActivity(intent);
    }

    /** Opens the phone's empty "new contact" editor. */
    public static void openAddContact(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        activity.startActivity(intent);
    }
}
