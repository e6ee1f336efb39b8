package com.elvalio.itelmobiledialer.ims;

import com.elvalio.itelmobiledialer.permissions.PermissionResultListener;
import com.elvalio.itelmobiledialer.permissions.PermissionUtil;

/**
 * Permission listener. A grant sends the storage broadcast, and a denial is ignored.
 */
final class MessageFragmentGroup$MessageAdapter$MessageViewHolder$9 implements PermissionResultListener
{
    final MessageFragmentGroup.MessageAdapter.MessageViewHolder entry;

    MessageFragmentGroup$MessageAdapter$MessageViewHolder$9(MessageFragmentGroup.MessageAdapter.MessageViewHolder e)
    {
        entry = e;
    }

    @Override
    public final void onDenied()
    {
    }

    @Override
    public final void onGranted()
    {
        PermissionUtil.sendStorageBroadcast(entry.owner.group.getActivity());
    }
}
