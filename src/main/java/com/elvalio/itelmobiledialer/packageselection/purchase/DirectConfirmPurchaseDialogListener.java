/*
 * Confirms a purchase when no package is owned yet; it does the same work as the other confirm
 * handler.
 */
package com.elvalio.itelmobiledialer.packageselection.purchase;

import android.content.DialogInterface;

final class DirectConfirmPurchaseDialogListener implements DialogInterface.OnClickListener {
    final PurchaseClickListener listener;
    final int childIndex;

    DirectConfirmPurchaseDialogListener(PurchaseClickListener listener, int childIndex) {
        this.listener = listener;
        this.childIndex = childIndex;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The position is read at click time and halved to index groups, as the click listener
        // does.
        PurchaseAdapter.purchasePackage(listener.holder.adapter, listener.holder.getAdapterPosition() / 2, childIndex);
        dialog.dismiss();
    }
}
