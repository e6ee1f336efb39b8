/*
 * Cancel button of a MessageDialog: it leaves the fragment's selection mode first and then
 * dismisses the dialog, so the selection is cleared whenever the dialog is cancelled.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import com.elvalio.itelmobiledialer.dialogues.MessageDialog;

final class CancelClickListener implements View.OnClickListener {
    final MessageDialog dialog;
    final MessageFragment fragment;

    @Override
    public final void onClick(View view) {
        fragment.exitSelectionMode();
        dialog.dismiss();
    }

    CancelClickListener(MessageFragment fragment, MessageDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }
}
