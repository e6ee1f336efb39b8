/*
 * Maps one cursor row of the message table into public fields, reading each of sixteen columns by
 * name. The cursor must therefore be positioned on a row that has those columns. The mime_type
 * text is turned into a MimeType through MimeTypeResolver, and the edit counter becomes a flag.
 * toString lists every field except longMessage, one per line.
 */
package com.elvalio.itelmobiledialer.model;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.util.MimeTypeResolver;

public class Message {
    public String phoneNumber;
    public String content;
    public String filePath;
    public long time;
    public int status;
    public int type;
    public String groupId;
    public String callId;
    public MimeType mimeType;
    public boolean isEdited;
    public String ocid;
    public String qcid;
    public String quoteFromUser;
    public String quoteData;
    public String quoteFilePath;
    public String longMessage;

    public Message(Cursor cursor) {
        content = cursor.getString(cursor.getColumnIndex("content"));
        filePath = cursor.getString(cursor.getColumnIndex("filepath"));
        // The date column is copied into time as a raw long, with no unit conversion.
        time = cursor.getLong(cursor.getColumnIndex("date"));
        status = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
        type = cursor.getInt(cursor.getColumnIndex("messagetype"));
        groupId = cursor.getString(cursor.getColumnIndex("groupid"));
        callId = cursor.getString(cursor.getColumnIndex("callerid"));
        // The stored field is the resolved MimeType enum value, not the column string.
        mimeType = MimeTypeResolver.resolve(cursor.getString(cursor.getColumnIndex("mime_type")));
        // Any positive editcount, such as 1 or 3, marks the message as edited. A count of 0 leaves
        // isEdited false.
        isEdited = cursor.getInt(cursor.getColumnIndex("editcount")) > 0;
        // phoneNumber comes from the number column; callId comes from callerid.
        phoneNumber = cursor.getString(cursor.getColumnIndex("number"));
        ocid = cursor.getString(cursor.getColumnIndex("ocid"));
        qcid = cursor.getString(cursor.getColumnIndex("qcid"));
        quoteFromUser = cursor.getString(cursor.getColumnIndex("quote_from_user"));
        // The field name and the column name differ here: quote_preview_content fills quoteData.
        quoteData = cursor.getString(cursor.getColumnIndex("quote_preview_content"));
        quoteFilePath = cursor.getString(cursor.getColumnIndex("quote_file_path"));
        longMessage = cursor.getString(cursor.getColumnIndex("long_message"));
    }

    @Override
    public String toString() {
        return "model.Message{" +
                "phoneNumber=" + phoneNumber + "\n" +
                ", content=" + content + "\n" +
                ", filePath=" + filePath + "\n" +
                ", time=" + time + "\n" +
                ", status=" + status + "\n" +
                ", type=" + type + "\n" +
                ", groupId=" + groupId + "\n" +
                ", callId=" + callId + "\n" +
                ", mimeType=" + mimeType + "\n" +
                ", isEdited=" + isEdited + "\n" +
                ", ocid=" + ocid + "\n" +
                ", qcid=" + qcid + "\n" +
                ", quoteFromUser=" + quoteFromUser + "\n" +
                ", quoteData=" + quoteData + "\n" +
                ", quoteFilePath=" + quoteFilePath + "\n" +
                '}';
    }
}
