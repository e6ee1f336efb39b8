/*
 * Closes the dialog whichever button was pressed and leaves the message row untouched. The row
 * holder is stored when the listener is built.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
    final MessageFragment.MessageAdapter.MessageViewHolder holder;

    CancelDialogListener(MessageFragment.MessageAdapter.MessageViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
