package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.dialogues.MessageDialog;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.MimeTypeResolver;
import com.elvalio.itelmobiledialer.xdatabase.MessageQueries;

/**
 * Click handler for the edit action on the current selection in the group chat.
 */
final class MessageFragmentGroup$10 implements View.OnClickListener {
    final MessageFragmentGroup group;

    MessageFragmentGroup$10(MessageFragmentGroup this$0) {
        this.group = this$0;
    }

    @Override
    public final void onClick(View v) {
        // An empty selection stops here with a toast, before any query runs. The toast reuses the
        // delete-prompt string.
        if (this.group.selectedMessageIds.size() == 0) {
            AppLog.showToast(this.group.getString(R.string.pleaseSelectAtLeastOneMessageToDelete));
            return;
        }
        Cursor cursor = MessageQueries.getMessagesByCallers(this.group.selectedMessageIds);
        // Only the first row of the cursor is examined, so with several messages selected only one
        // is considered for editing.
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            String content = cursor.getString(cursor.getColumnIndex("messagecontent"));
            long timeStamp = cursor.getLong(cursor.getColumnIndex("date"));
            int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
            String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
            int editCount = cursor.getInt(cursor.getColumnIndex("editcount"));
            String from = cursor.getString(cursor.getColumnIndex("callerid"));
            String longMessage = cursor.getString(cursor.getColumnIndex("long_message"));
            String qcid = cursor.getString(cursor.getColumnIndex("qcid"));
            String ocid = cursor.getString(cursor.getColumnIndex("ocid"));
            String quote_preview_content = cursor.getString(cursor.getColumnIndex("quote_preview_content"));
            String quote_from_username = cursor.getString(cursor.getColumnIndex("quote_from_user"));
            long burnTimerTimeStamp = cursor.getLong(cursor.getColumnIndex("burn_timer_in_sec"));
            // A row with a file path counts as a file unless it also has a long-message body. File
            // rows are refused.
            if (filePath != null && TextUtils.isEmpty(longMessage)) {
                AppLog.showToast(this.group.getString(R.string.fileCannotBeEdited));
                this.group.exitSelectionMode();
            } else if (messageType == 1) {
                AppLog.showToast(this.group.getString(R.string.receivedMessageCannotBeEdited));
                this.group.exitSelectionMode();
            } else if (MimeTypeResolver.getMimeType(content) == MimeType.Location || MimeTypeResolver.getMimeType(content) == MimeType.LocationRequest) {
                AppLog.showToast(this.group.getString(R.string.locationMessageNotEditable));
                this.group.exitSelectionMode();
            } else if (messageType == 0) {
                MessageDialog dialog = new MessageDialog(this.group.getActivity());
                dialog.title = this.group.getString(R.string.edit);
                dialog.message = content;
                // The OK listener gets the quote fields so that an edited quoted reply keeps its
                // quote.
                dialog.setPositiveButton(this.group.getString(R.string.ok), new MessageFragmentGroup$46(this.group, qcid, dialog, from, timeStamp, editCount, burnTimerTimeStamp, quote_preview_content, quote_from_username));
                dialog.setNegativeButton(this.group.getString(R.string.cancel), new MessageFragmentGroup$47(this.group, dialog));
                dialog.show();
            }
        }
    }
}
