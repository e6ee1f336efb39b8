/*
 * Handles the no button of the tax confirmation dialog built in handleTaxAmount by dismissing it
 * without calling startPurchase, so declining ends the purchase flow.
 */
package com.elvalio.itelmobiledialer.packageselection.purchase;

import android.view.View;

import com.elvalio.itelmobiledialer.dialogues.ConfirmDialog;

final class CancelClickListener implements View.OnClickListener {
    final PurchaseFragment fragment;
    final ConfirmDialog dialog;

    CancelClickListener(final PurchaseFragment fragment, final ConfirmDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {

        dialog.dismiss();
    }
}
