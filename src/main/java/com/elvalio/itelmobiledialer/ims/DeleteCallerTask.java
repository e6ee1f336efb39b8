/*
 * Timer task that, when it runs on the timer's thread, deletes the stored messages for its caller
 * id through the DataHelper singleton. The adapter reference is only held.
 */
package com.elvalio.itelmobiledialer.ims;

import java.util.TimerTask;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;

final class DeleteCallerTask extends TimerTask {
    final MessageFragment.MessageAdapter adapter;
    final String callerId;

    DeleteCallerTask(MessageFragment.MessageAdapter adapter, String callerId) {
        this.adapter = adapter;
        this.callerId = callerId;
    }

    @Override
    public final void run() {
        DataHelper.getInstance().deleteMessagesByCallerId(callerId);
    }
}
