/*
 * Clears CallLogFragment's static selection when the dialog this listener is attached to is
 * cancelled, for example by back or an outside tap.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

final class CancelSelectionListener implements DialogInterface.OnCancelListener {

    final CallLogFragment fragment;

    CancelSelectionListener(CallLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface alertDialog) {
        CallLogFragment.clearSelection();
    }
}
