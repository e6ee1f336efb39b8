/*
 * Dismisses the tax confirmation dialog when it is cancelled, such as by the back key, so
 * cancelling, like the no button, starts no purchase.
 */
package com.elvalio.itelmobiledialer.packageselection.purchase;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialogues.ConfirmDialog;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final PurchaseFragment fragment;
    final ConfirmDialog dialog;

    DialogCancelListener(final PurchaseFragment fragment, final ConfirmDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        dialog.dismiss();
    }
}
