/*
 * Cancel button handler for the purchase dialog shown when other packages are owned; it only
 * dismisses the dialog, so nothing is bought.
 */
package com.elvalio.itelmobiledialer.packageselection.purchase;

import android.content.DialogInterface;

final class CancelPurchaseDialogListener implements DialogInterface.OnClickListener {
    final PurchaseClickListener listener;

    CancelPurchaseDialogListener(PurchaseClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
