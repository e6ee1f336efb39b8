/*
 * Opens the delete dialog for the selected messages. It queries the messages table for the
 * selected caller ids. If any of those messages has messagetype 1, only "delete for me" is
 * offered; otherwise "delete for everyone" is offered too. DeleteChoiceListener handles the
 * choice, and its item index follows the order of the options array.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.xdatabase.MessageDb;
import com.elvalio.itelmobiledialer.xdatabase.SqlInListBuilder;

final class DeleteClickListener implements View.OnClickListener {
    final MessageFragment fragment;

    DeleteClickListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // With nothing selected, only a toast is shown and no dialog is built.
        if (fragment.selectedMessages.size() == 0) {
            AppLog.showToast(fragment.getString(R.string.pleaseSelectAtLeastOneMessageToDelete));
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getActivity());
            dialogBuilder.setTitle(fragment.getString(R.string.deleteFor));
            boolean shouldHideDeleteForEveryone = false;

            // The builder's output is appended directly after "callerid ", so the selection
            // becomes part of the SQL text and no whereArgs are passed.
            String whereClauseCallerIds = SqlInListBuilder.build(fragment.selectedMessages);
            String whereClause = "callerid " + whereClauseCallerIds;
            boolean distinct = true;
            String tableName = "messages";
            String[] columns = null;
            String[] whereArgs = null;
            String groupBy = null;
            String having = null;
            String sortBy = "date";
            String limit = null;
            SQLiteDatabase readableDb = MessageDb.getReadableDb();
            // This is a distinct query ordered by date; a null columns array returns every column
            // of the table.
            Cursor cursor = readableDb.query(distinct, tableName, columns, whereClause, whereArgs, groupBy, having, sortBy, limit);

            if (cursor != null) {
                int rows = cursor.getCount();
                if (rows > 0) {

                    if (cursor.moveToFirst()) {

                        do {

                            int colCount = cursor.getColumnCount();
                            String[] columnNames = cursor.getColumnNames();

                            for (int i = 0; i < colCount; i++) {

                                // A single message of type 1 is enough to set the flag.
                                if (columnNames[i].equals("messagetype")) {
                                    Integer messageType = cursor.getInt(i);
                                    if (messageType == 1) {
                                        shouldHideDeleteForEveryone = true;
                                    }
                                }

                            }
                            // Scanning stops at the end of the first row of type 1, because one
                            // such row decides which options are offered.
                            if (shouldHideDeleteForEveryone) {
                                break;
                            }

                        } while (cursor.moveToNext());

                        cursor.close();
                    }
                }
            }

            String[] deleteOptions;
            // The option order fixes the index that DeleteChoiceListener receives: "delete for me"
            // is always index 0, and "delete for everyone" is index 1 when it is shown.
            if (shouldHideDeleteForEveryone) {
                deleteOptions = new String[]{fragment.getString(R.string.deleteForMe)};
            } else {
                deleteOptions = (new String[]{fragment.getString(R.string.deleteForMe), fragment.getString(R.string.deleteForEveryone)});
            }
            DialogInterface.OnClickListener deleteChoiceListener = new DeleteChoiceListener(fragment);
            dialogBuilder.setItems(deleteOptions, deleteChoiceListener);
            dialogBuilder.create().show();
        }
    }
}
