/*
 * Dialog button handler that deletes all call-log records through CallLogStore.CallLogWriter and
 * then closes the dialog.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.xdatabase.CallLogStore;

final class ClearHistoryOkListener implements DialogInterface.OnClickListener {

    final CallLogFragment fragment;

    ClearHistoryOkListener(CallLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CallLogStore.CallLogWriter.deleteAllCallLogs();
        // The dismiss runs only after the delete call has returned.
        dialog.dismiss();
    }
}
