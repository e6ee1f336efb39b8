package com.elvalio.itelmobiledialer.service.contact;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The phone's contacts for tests: Robolectric has no contacts provider, so this one answers the
 * app's phone-number queries from the rows a test puts in (column name to value), and keeps the
 * rows the app writes (under their URI's last path segment, "raw_contacts" or "data").
 */
public class PhoneContactsProvider extends ContentProvider {

    public static final List<Map<String, Object>> rows = new ArrayList<>();
    public static final List<ContentValues> written = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("table", uri.getLastPathSegment());
        written.add(row);
        return ContentUris.withAppendedId(uri, written.size());
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
