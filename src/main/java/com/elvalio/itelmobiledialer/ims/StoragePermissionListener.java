/*
 * After storage permission is granted, sends the storage broadcast through PermissionUtil using
 * the row's activity. A denial does nothing and, unlike the other permission listeners here, shows
 * no toast.
 */
package com.elvalio.itelmobiledialer.ims;

import com.elvalio.itelmobiledialer.permissions.PermissionResultListener;
import com.elvalio.itelmobiledialer.permissions.PermissionUtil;

final class StoragePermissionListener
        implements PermissionResultListener {
    final MessageFragment.MessageAdapter.MessageViewHolder holder;

    @Override
    public final void onDenied() {
    }

    @Override
    public final void onGranted() {
        PermissionUtil.sendStorageBroadcast(holder.adapter.fragment.getActivity());
    }

    StoragePermissionListener(MessageFragment.MessageAdapter.MessageViewHolder holder) {
        this.holder = holder;
    }
}
