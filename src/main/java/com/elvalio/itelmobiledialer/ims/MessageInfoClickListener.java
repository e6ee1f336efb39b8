/*
 * Opens delivery details for a selected message. It reads the first row returned for the selected
 * caller ids. A received message (type 1) gets a not-available toast, and a sent message (type 0)
 * opens MessageStatusDetailsActivity with the row's caller id.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.xdatabase.MessageDb;

final class MessageInfoClickListener implements View.OnClickListener {
    final MessageFragment fragment;

    MessageInfoClickListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // With nothing selected, only a toast is shown and no query runs.
        if (fragment.selectedMessages.size() == 0) {
            AppLog.showToast(fragment.getString(R.string.pleaseSelectAtLeastOneMessageToDelete));
        } else {
            Cursor cursor = MessageDb.MessageQuery.queryByCallers(fragment.selectedMessages);
            // Only the first row is read, so when several messages are selected the details come
            // from whichever row the query returns first.
            if (cursor != null && cursor.moveToFirst()) {
                String content = "";
                String filePath = "";
                long ts = 0;
                int type = 0;
                int editCount = 0;
                String callerId = "";

                int colCount = cursor.getColumnCount();
                String[] columnNames = cursor.getColumnNames();

                // Columns are matched by name; if the callerid column is absent, the id stays as
                // the empty string.
                for (int i = 0; i < colCount; i++) {

                    if (columnNames[i].equals("messagecontent")) {
                        content = cursor.getString(i);
                    } else if (columnNames[i].equals("filepath")) {
                        filePath = cursor.getString(i);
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

                // Types other than 0 and 1 do nothing and leave selection mode on.
                if (type == 1) {
                    AppLog.showToast(fragment.getString(R.string.infoNotAvailableForReceivedMessage));
                    fragment.exitSelectionMode();
                } else if (type == 0) {
                    Intent messageInfoIntent = new Intent(fragment.getActivity(), MessageStatusDetailsActivity.class);
                    messageInfoIntent.putExtra("KEY_CALL_ID", callerId);
                    fragment.startActivity(messageInfoIntent);
                    fragment.exitSelectionMode();
                }
            }
            // The cursor is closed on every path, including an empty result.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
