package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.Toast;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.permissions.PermissionResultListener;

/**
 * Permission listener for toggling the bottom panel.
 */
final class MessageFragmentGroup$36 implements PermissionResultListener {
    final MessageFragmentGroup group;

    MessageFragmentGroup$36(MessageFragmentGroup this$0) {
        this.group = this$0;
    }

    @Override
    public final void onGranted() {
        // The secondary panel and the keyboard are hidden before the bottom panel is toggled. A
        // denial only shows a toast.
        if (this.group.secondaryPanel.getVisibility() == View.VISIBLE) {
            this.group.secondaryPanel.setVisibility(View.GONE);
        }
        this.group.inputMethodManager.hideSoftInputFromWindow(this.group.messageInput.getWindowToken(), 0);
        this.group.toggleBottomPanel();
    }

    @Override
    public final void onDenied() {
        Toast.makeText(this.group.getActivity(), R.string.permission_denied, Toast.LENGTH_LONG)
                .show();
    }
}
