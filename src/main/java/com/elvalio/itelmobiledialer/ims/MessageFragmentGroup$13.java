package com.elvalio.itelmobiledialer.ims;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.database.Cursor;
import android.view.View;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.util.AppConstants;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.xdatabase.MessageQueries;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Click handler that copies the text of the selected messages to the clipboard as one
 * newline-separated string.
 */
final class MessageFragmentGroup$13 implements View.OnClickListener {
    final MessageFragmentGroup group;

    MessageFragmentGroup$13(MessageFragmentGroup this$0) {
        this.group = this$0;
    }

    @Override
    public final void onClick(View v) {
        // An empty selection, a null cursor or zero rows all fall through to the nothing-to-copy
        // toast at the end.
        if (this.group.selectedMessageIds.size() != 0) {
            ClipboardManager clipboard = (ClipboardManager)
                    this.group.getActivity().getSystemService("clipboard");
            Cursor cursor = MessageQueries.getMessagesByCallers(this.group.selectedMessageIds);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                StringBuilder builder = new StringBuilder();
                boolean hasTextMessage = false;
                do {
                    String content = cursor.getString(cursor.getColumnIndex("messagecontent"));
                    String from = cursor.getString(cursor.getColumnIndex("number"));
                    long timeStamp = cursor.getLong(cursor.getColumnIndex("date"));
                    int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
                    // English month abbreviations are used regardless of the device locale.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM.yyyy, HH.mm", Locale.ENGLISH);
                    if (messageType == 0) {
                        String fullName = UserSession.getUserName();
                        if (fullName.equals("")) {
                            this.group.getString(R.string.me);
                        } else {
                            fullName.split(" ");
                        }
                    } else if (DialerCache.displayNames.containsKey(from)) {
                        DialerCache.displayNames.get(from).split(" ");
                    }

                    // Only plain text rows are copied. Non-text, embedded and system contents are
                    // skipped and add no separator.
                    if (!ImsContactChecker.isNonTextContent(content) &&
                            !ImsContactChecker.isEmbeddedContent(content) &&
                            !ImsContactChecker.isSystemContent(content)) {
                        builder.append(content);
                        builder.append("\n");
                        hasTextMessage = true;
                    }
                } while (cursor.moveToNext());

                if (hasTextMessage) {
                    // Drops the trailing newline: "a" and "b" build "a\nb\n", which becomes
                    // "a\nb". This relies on hasTextMessage meaning at least one row was appended.
                    builder.deleteCharAt(builder.length() - 1);
                    ClipData clip = ClipData.newPlainText(AppConstants.clipLabel, builder.toString());
                    clipboard.setPrimaryClip(clip);
                    AppLog.showToast(this.group.getString(R.string.copiedTexts));
                } else {
                    AppLog.showToast(this.group.getString(R.string.nothingToCopy));
                }
                // Selection mode ends whether or not anything was copied.
                this.group.exitSelectionMode();
                return;
            }
        }
        AppLog.showToast(this.group.getString(R.string.nothingToCopy));
    }
}
