/*
 * Confirms clearing the chat with MessageFragment.currentNumber. It deletes that number's
 * messages, inserts an empty placeholder that carries the old last-message date, records a history
 * time and restarts loader 1 so the list reloads.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.DialogInterface;

import androidx.loader.app.LoaderManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.xdatabase.MessageDb;
import com.elvalio.itelmobiledialer.xdatabase.MessageHistoryTimeDb;

final class ClearChatConfirmListener implements DialogInterface.OnClickListener {
    final MessageFragment fragment;

    ClearChatConfirmListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        long timestamp = MessageDb.MessageQuery.getLastMessageDate(MessageFragment.currentNumber);
        AppLog.logValue(timestamp);

        // A timestamp of 0 or less means no last message was found, so nothing is deleted and only
        // an error is logged.
        if (timestamp > 0) {
            long rowsDeleted = MessageDb.MessageDeleter.deleteByNumber(MessageFragment.currentNumber);
            if (rowsDeleted > 0) {
                // The placeholder is inserted only after at least one row was deleted, and it uses
                // the date that was read before the deletion.
                MessageDb.MessageWriter.insertEmptyMessage(MessageFragment.currentNumber, timestamp);
                AppLog.showToast(fragment.getString(R.string.successful));

                MessageHistoryTimeDb.MessageHistoryTimeWriter.insertMessageHistoryTime(MessageFragment.currentNumber);
                // Reload messages
                LoaderManager.getInstance(fragment).restartLoader(1, null, fragment.loaderCallbacks);
            } else {
                AppLog.logError("deletion failed");
                AppLog.showToast(fragment.getString(R.string.failed));
            }
        } else {
            AppLog.logError("clearLock chat failed...");
        }
        // The dialog is dismissed on every path, whether the clear succeeded or failed.
        dialogInterface.dismiss();
    }
}
