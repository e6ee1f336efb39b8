/*
 * Handles the yes button of the tax confirmation dialog: it starts the purchase on the fragment
 * with a gateway chosen from gatewayType, then closes the dialog.
 */
package com.elvalio.itelmobiledialer.packageselection.purchase;

import android.util.Log;
import android.view.View;

import com.elvalio.itelmobiledialer.dialogues.ConfirmDialog;

final class ConfirmClickListener implements View.OnClickListener {
    final PurchaseFragment fragment;
    final String gatewayType;
    final ConfirmDialog dialog;

    ConfirmClickListener(final PurchaseFragment fragment, final String gatewayType, final ConfirmDialog dialog) {
        this.fragment = fragment;
        this.gatewayType = gatewayType;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {

        // Only a case-insensitive "pro" picks the pro gateway; every other value, including an
        // empty string, falls through to express.
        if (gatewayType.equalsIgnoreCase("pro")) {
            Log.d("PurchaseFragment", "Starting purchase with  Pro");
            fragment.startPurchase("pro");
        } else {
            Log.d("PurchaseFragment", "Starting purchase with  Express");
            fragment.startPurchase("express");
        }

        dialog.dismiss();
    }
}
