/*
 * Holds one media message row read from a database cursor, with its stored MIME string turned into
 * a MimeType through MimeTypeResolver.
 */
package com.elvalio.itelmobiledialer.ims.MediaDetails;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.util.MimeTypeResolver;

public final class MediaMessage {


    long date;
    int deliveryStatus;
    int type;
    String callerId;
    double duration;
    MimeType mimeType;
    String content;
    String filePath;

    /**
     * Reads only the cursor's current row, so the caller must move the cursor to a row first;
     * fields are found by column name, so the query must select every named column.
     */
    public MediaMessage(Cursor cursor) {
        content = cursor.getString(cursor.getColumnIndex("content"));
        filePath = cursor.getString(cursor.getColumnIndex("filepath"));
        date = cursor.getLong(cursor.getColumnIndex("date"));
        deliveryStatus = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
        type = cursor.getInt(cursor.getColumnIndex("type"));
        callerId = cursor.getString(cursor.getColumnIndex("callerid"));
        mimeType = MimeTypeResolver.parse(cursor.getString(cursor.getColumnIndex("mime_type")));
    }
}
