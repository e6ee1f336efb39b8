package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Look-ups of a phone number in the phone's own contacts (ContactsContract.PhoneLookup, which
 * matches the number however it is written). Without a match, or without the contacts
 * permission, the answers are null / -1 / empty.
 */
public final class ContactUtils {
    private ContactUtils() {
    }

    /** Columns of the contact that {@code number} belongs to, or null. */
    private static String[] lookup(Context context, String number, String... columns) {
        if (context == null || number == null || number.length() == 0) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor c = context.getContentResolver().query(uri, columns, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            String[] out = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                out[i] = c.getString(i);
            }
            return out;
        } catch (RuntimeException e) {
            // no READ_CONTACTS permission, or no contacts provider
            AppLog.warn("contact lookup failed: " + e);
            return null;
        }
    }

    /** Display name of the contact that has this number, or null. */
    public static String getContactName(Context context, String number) {
        String[] r = lookup(context, number, ContactsContract.PhoneLookup.DISPLAY_NAME);
        return r == null ? null : r[0];
    }

    /** The contact's name, or the number itself when no contact has it (notification titles). */
    public static String getDisplayName(Context context, String number) {
        String name = getContactName(context, number);
        return name == null || name.length() == 0 ? number : name;
    }

    /** Contact id of the contact that has this number, or -1. */
    public static long getContactId(Context context, String number) {
        String[] r = lookup(context, number, ContactsContract.PhoneLookup._ID);
        try {
            return r == null || r[0] == null ? -1L : Long.parseLong(r[0]);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /** Lookup key of the contact that has this number, or "" (the subscriber column is NOT NULL). */
    public static String getLookupKey(Context context, String number) {
        String[] r = lookup(context, number, ContactsContract.PhoneLookup.LOOKUP_KEY);
        return r == null || r[0] == null ? "" : r[0];
    }

    /**
     * The contact a number belongs to, as its lookup key: the numbers of one person share it, so
     * it groups them.
     */
    public static String getContactGroup(Context context, String number) {
        return getLookupKey(context, number);
    }

    /** The contact's photo, or null when it has none. */
    public static Bitmap getContactBitmap(Context context, String number) {
        long id = getContactId(context, number);
        if (id < 0) {
            return null;
        }
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contact)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** Every phone number in the phone's contacts, as written there. */
    public static List<String> getContactNumbers(Context context) {
        List<String> numbers = new ArrayList<>();
        MyMultiMap<String, String> map = loadNumberMap(context);
        numbers.addAll(map.keySet());
        return numbers;
    }

    /** Every phone number in the phone's contacts mapped to its contact's lookup key. */
    public static MyMultiMap<String, String> loadNumberMap(Context context) {
        MyMultiMap<String, String> map = new MyMultiMap<>();
        String[] columns = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY};
        try (Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, null, null, null)) {
            while (c != null && c.moveToNext()) {
                if (c.getString(0) != null) {
                    map.put(c.getString(0), c.getString(1) == null ? "" : c.getString(1));
                }
            }
        } catch (RuntimeException e) {
            AppLog.warn("contacts not readable: " + e);
        }
        return map;
    }
}
