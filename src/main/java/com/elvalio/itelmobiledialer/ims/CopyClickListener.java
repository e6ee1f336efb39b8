/*
 * Copies the plain text of the selected messages to the clipboard. It queries the rows for
 * fragment.selectedMessages, walks the cursor, skips file, location and contact payloads, and
 * joins each remaining body with a newline. It then sets a plain-text clip and leaves selection
 * mode. When nothing is selected, no rows come back or no plain text is found, the user gets the
 * nothing-to-copy toast instead.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.util.AppConstants;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.xdatabase.MessageDb;

import java.text.SimpleDateFormat;
import java.util.Locale;

final class CopyClickListener implements View.OnClickListener {
    final MessageFragment fragment;

    CopyClickListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // An empty selection skips the query and falls through to the nothing-to-copy toast at the
        // end.
        if (fragment.selectedMessages.size() != 0) {
            ClipboardManager clipboard = (ClipboardManager) fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            Cursor cursor = MessageDb.MessageQuery.queryByCallers(fragment.selectedMessages);

            if (cursor != null && cursor.moveToFirst()) {
                boolean hasText = false;
                StringBuilder copiedText = new StringBuilder();
                do {
                    String messageContent = "", phoneNumber = "";
                    long deliveryTimeStamp = 0;
                    int messageType = 0;

                    int colCount = cursor.getColumnCount();
                    String[] columnNames = cursor.getColumnNames();

                    // Columns are matched by name, so any column order works; a column that is
                    // absent keeps its default, such as "" for the content.
                    for (int i = 0; i < colCount; i++) {

                        if (columnNames[i].equals("messagecontent")) {
                            messageContent = cursor.getString(i);
                        } else if (columnNames[i].equals("number")) {
                            phoneNumber = cursor.getString(i);
                        } else if (columnNames[i].equals("date")) {
                            deliveryTimeStamp = cursor.getLong(i);
                        } else if (columnNames[i].equals("messagetype")) {
                            messageType = cursor.getInt(i);
                        }

                    }

                    SimpleDateFormat postFormatter = new SimpleDateFormat("dd MMM.yyyy, HH.mm", Locale.ENGLISH);
                    if (messageType == 0) {
                        String localName = UserSession.getDisplayName();
                        if (localName.equals("")) {
                            fragment.getString(R.string.me);
                        } else {
                            localName.split(" ");
                        }
                    } else if (DialerCache.displayNames.containsKey(phoneNumber)) {
                        DialerCache.displayNames.get(phoneNumber).split(" ");
                    }

                    // Only plain text messages are copied
                    if (!ImsContactChecker.isFileContent(messageContent) && !ImsContactChecker.isLocationContent(messageContent)
                            && !ImsContactChecker.isContactContent(messageContent)) {
                        // Each copied body is followed by a newline, so "hi" and "ok" produce
                        // "hi\nok\n".
                        copiedText.append(messageContent).append("\n");
                        hasText = true;
                    }
                } while (cursor.moveToNext());
                cursor.close();
                if (hasText) {
                    // Drops the final newline, turning "hi\nok\n" into "hi\nok". hasText
                    // guarantees at least one body was appended, so the length is at least 1 here.
                    copiedText.deleteCharAt(copiedText.length() - 1);
                    ClipData clip = ClipData.newPlainText(AppConstants.CLIP_LABEL, copiedText.toString());
                    clipboard.setPrimaryClip(clip);
                    AppLog.showToast(fragment.getString(R.string.copiedTexts));
                } else {
                    AppLog.showToast(fragment.getString(R.string.nothingToCopy));
                }
                // Selection is cleared only when the cursor had rows, and the return skips the
                // toast at the end of the method.
                fragment.exitSelectionMode();
                return;
            }
            // This is reached with an empty or null cursor; a non-null cursor is closed, and the
            // nothing-to-copy toast follows.
            if (cursor != null) {
                cursor.close();
            }
        }
        AppLog.showToast(fragment.getString(R.string.nothingToCopy));
    }
}
