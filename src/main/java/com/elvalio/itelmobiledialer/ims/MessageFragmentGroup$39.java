package com.elvalio.itelmobiledialer.ims;

import android.content.DialogInterface;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.xdatabase.MessageDeleter;
import com.elvalio.itelmobiledialer.xdatabase.MessageInserter;
import com.elvalio.itelmobiledialer.xdatabase.MessageQueries;
import com.elvalio.itelmobiledialer.xdatabase.MessageHistoryTimeWriter;

/**
 * Confirm handler for clearing the group's chat history.
 */
final class MessageFragmentGroup$39 implements DialogInterface.OnClickListener
{
    final MessageFragmentGroup group;

    MessageFragmentGroup$39(MessageFragmentGroup this$0)
    {
        this.group = this$0;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        long latest_date	=	MessageQueries.getLastMessageDate(MessageFragmentGroup.groupId);

        // A last-message date of 0 or less means there is nothing to clear, so no deletion runs.
        if(latest_date > 0) {
            long count_deleted = MessageDeleter.deleteMessagesByGroup(MessageFragmentGroup.groupId);

            if(count_deleted > 0) {
                // After a deletion a dummy message with the latest date is inserted and the
                // history time is recorded. Then loader id 1 is requested with the fragment's
                // callbacks.
                MessageInserter.insertDummyMessage(MessageFragmentGroup.groupId, latest_date);
                AppLog.showToast(this.group.getString(R.string.successful));
                MessageHistoryTimeWriter.insertMessageHistoryTime(MessageFragmentGroup.groupId);
                this.group.getLoaderManager().b(1, null, this.group.loaderCallbacks);
            }
            else{
                AppLog.logError("deletion failed");
            }
        }
        else {
            AppLog.logError("clearLock chat failed...");
        }

        // The dialog is dismissed on every path.
        dialog.dismiss();
    }
}
