package com.elvalio.itelmobiledialer.ims;

import android.widget.Toast;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.permissions.PermissionResultListener;

/**
 * Permission listener. A grant continues the pending action, and a denial only shows a long toast.
 */
final class MessageFragmentGroup$33 implements PermissionResultListener {
    final MessageFragmentGroup group;

    MessageFragmentGroup$33(MessageFragmentGroup this$0) {
        this.group = this$0;
    }

    @Override
    public final void onGranted() {
        this.group.continueWithPermission();
    }

    @Override
    public final void onDenied() {
        Toast.makeText(this.group.getActivity(), R.string.permission_denied, Toast.LENGTH_LONG)
                .show();
    }
}
