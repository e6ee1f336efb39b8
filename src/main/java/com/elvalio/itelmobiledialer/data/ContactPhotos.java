/*
 * Opens photo streams for a contact id from the Android contacts provider. openContactPhoto
 * returns the thumbnail stream. openDisplayPhoto asks for the full-size display photo and falls
 * back to the same thumbnail lookup when that fails.
 */
package com.elvalio.itelmobiledialer.data;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

public final class ContactPhotos {
    public static InputStream openContactPhoto(Context c, long contactId) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        return ContactsContract.Contacts.openContactPhotoInputStream(c.getContentResolver(), uri);
    }
    public static InputStream openDisplayPhoto(Context c, long contactId) {
        Uri base = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri displayPhotoUri = Uri.withAppendedPath(base, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        // Any exception sends control to the thumbnail stream, including a missing display photo
        // or a null descriptor. That result can itself be null when the contact has no photo.
        try { return c.getContentResolver().openAssetFileDescriptor(displayPhotoUri, "r").createInputStream(); }
        catch (Exception e) { return ContactsContract.Contacts.openContactPhotoInputStream(c.getContentResolver(), base); }
    }
}
