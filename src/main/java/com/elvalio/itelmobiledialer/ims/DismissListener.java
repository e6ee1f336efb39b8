/*
 * Dialog button handler that closes the dialog for any button index and takes no action on the
 * fragment it was built with.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    final MessageFragment fragment;

    DismissListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
