/*
 * Closes the already-bought dialog on OK, first writing 100 into a status array shared with the
 * listener that opened it.
 */
package com.elvalio.itelmobiledialer.packageselection.purchase;

import android.content.DialogInterface;

final class AlreadyBoughtDialogListener implements DialogInterface.OnClickListener {
    final PurchaseClickListener listener;
    final int[] status;

    AlreadyBoughtDialogListener(PurchaseClickListener listener, int[] status) {
        this.listener = listener;
        this.status = status;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        status[0] = 100;
        dialog.dismiss();
    }

}
