/*
 * Confirms a purchase when other packages are already owned: it asks the adapter to buy the chosen
 * package, then closes the dialog.
 */
package com.elvalio.itelmobiledialer.packageselection.purchase;

import android.content.DialogInterface;

final class ConfirmPurchaseDialogListener implements DialogInterface.OnClickListener {
    final PurchaseClickListener listener;
    final int childIndex;

    ConfirmPurchaseDialogListener(PurchaseClickListener listener, int childIndex) {
        this.listener = listener;
        this.childIndex = childIndex;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Halving the adapter position gives the group index, as the click listener does.
        PurchaseAdapter.purchasePackage(listener.holder.adapter, listener.holder.getAdapterPosition() / 2, childIndex);
        dialog.dismiss();
    }

}
