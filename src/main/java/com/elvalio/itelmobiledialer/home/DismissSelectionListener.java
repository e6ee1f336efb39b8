/*
 * Dialog button handler that clears CallLogFragment's static selection before closing the dialog,
 * so no rows stay selected afterwards.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

final class DismissSelectionListener implements DialogInterface.OnClickListener {

    final CallLogFragment fragment;

    DismissSelectionListener(CallLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CallLogFragment.clearSelection();
        dialog.dismiss();
    }
}
