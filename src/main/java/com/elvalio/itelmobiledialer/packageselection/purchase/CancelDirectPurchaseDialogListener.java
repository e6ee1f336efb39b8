/*
 * Cancel button handler for the purchase dialog shown when no packages are owned yet; it only
 * dismisses the dialog, so nothing is bought.
 */
package com.elvalio.itelmobiledialer.packageselection.purchase;

import android.content.DialogInterface;

final class CancelDirectPurchaseDialogListener implements DialogInterface.OnClickListener {
    final PurchaseClickListener listener;

    CancelDirectPurchaseDialogListener(PurchaseClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
