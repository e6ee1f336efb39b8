package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;

/**
 * Deletes the selected call-log rows (the fragment keeps their _ids), then clears the selection.
 */
final class DeleteSelectedListener implements DialogInterface.OnClickListener {

    final CallLogFragment fragment;

    DeleteSelectedListener(CallLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, final int which) {
        for (String number : fragment.selectedNumbers) {
            DataHelper.getInstance(fragment.getActivity()).deleteCallLogs(number);
        }
        // Cleared only after the loop, because the loop reads fragment.selectedNumbers.
        CallLogFragment.clearSelection();
        dialog.dismiss();
    }
}
