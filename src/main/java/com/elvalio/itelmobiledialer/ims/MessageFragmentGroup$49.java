package com.elvalio.itelmobiledialer.ims;

import android.content.DialogInterface;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.xdatabase.MessageDeleter;
import com.elvalio.itelmobiledialer.xdatabase.MessageQueries;

/**
 * Handles the choice from the delete-for dialog.
 */
final class MessageFragmentGroup$49 implements DialogInterface.OnClickListener {
    final MessageFragmentGroup group;

    MessageFragmentGroup$49(MessageFragmentGroup this$0) {
        this.group = this$0;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Index 0 is delete-for-me in both item lists. Any other index means delete-for-everyone.
        if (which == 0) {
            MessageDeleter.deleteMessagesByCallers(this.group.selectedMessageIds);
            this.group.exitSelectionMode();
        } else {
            // For everyone, each selected row is first passed on with its content, sender and
            // date. The local delete comes after.
            Cursor cursor = MessageQueries.getMessagesByCallers(this.group.selectedMessageIds);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    String content = cursor.getString(cursor.getColumnIndex("messagecontent"));
                    long timeStamp = cursor.getLong(cursor.getColumnIndex("date"));
                    cursor.getInt(cursor.getColumnIndex("messagetype"));
                    cursor.getInt(cursor.getColumnIndex("editcount"));
                    String from = cursor.getString(cursor.getColumnIndex("callerid"));
                    MessageFragmentGroup.access$11700(group, MessageFragmentGroup.groupId, content, from, timeStamp,
                            MessageFragmentGroup.groupInfo);
                } while (cursor.moveToNext());
                cursor.close();
            }

            // The local deletion runs even when the cursor was null or empty.
            MessageDeleter.deleteMessagesByCallers(this.group.selectedMessageIds);
            this.group.exitSelectionMode();
        }
        dialogInterface.dismiss();
    }
}
