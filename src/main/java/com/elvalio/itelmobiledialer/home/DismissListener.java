/*
 * Dialog button handler that only closes the dialog and leaves the call-log selection and data as
 * they were.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {

    final CallLogFragment fragment;

    DismissListener(CallLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
