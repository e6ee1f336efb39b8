/*
 * Handles the choice made in the delete dialog that DeleteClickListener builds. Item 0 removes the
 * selected rows locally. Any other item first passes each selected message to resendMessage and
 * then removes the rows. Both paths leave selection mode, and the dialog is then dismissed.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.DialogInterface;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.xdatabase.MessageDb;

final class DeleteChoiceListener implements DialogInterface.OnClickListener {
    final MessageFragment fragment;

    DeleteChoiceListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // which is the list index: 0 is "delete for me", the first option and the only one offered
        // when any selected message has type 1.
        if (which == 0) {
            MessageDb.MessageDeleter.deleteByCallers(fragment.selectedMessages);
            fragment.exitSelectionMode();
        } else {
            Cursor cursor = MessageDb.MessageQuery.queryByCallers(fragment.selectedMessages);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String content = "";
                    long ts = 0;
                    int type = 0;
                    int editCount = 0;
                    String callerId = "";

                    int colCount = cursor.getColumnCount();
                    String[] columnNames = cursor.getColumnNames();

                    // Columns are matched by name. Only the content, date and caller id are passed
                    // to resendMessage; the type and edit count are read along with them.
                    for (int i = 0; i < colCount; i++) {

                        if (columnNames[i].equals("messagecontent")) {
                            content = cursor.getString(i);
                        } else if (columnNames[i].equals("date")) {
                            ts = cursor.getLong(i);
                        } else if (columnNames[i].equals("messagetype")) {
                            type = cursor.getInt(i);
                        } else if (columnNames[i].equals("editcount")) {
                            editCount = cursor.getInt(i);
                        } else if (columnNames[i].equals("callerid")) {
                            callerId = cursor.getString(i);
                        }

                    }
                    // Each row is sent to the current number with the fragment-wide
                    // MessageFragment.messageType, not with the row's own type.
                    fragment.resendMessage(MessageFragment.currentNumber, content, callerId, ts, MessageFragment.messageType);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            // Local rows are deleted only after every resend call has been made and the cursor has
            // been closed.
            MessageDb.MessageDeleter.deleteByCallers(fragment.selectedMessages);
            fragment.exitSelectionMode();
        }

        dialogInterface.dismiss();
    }
}
