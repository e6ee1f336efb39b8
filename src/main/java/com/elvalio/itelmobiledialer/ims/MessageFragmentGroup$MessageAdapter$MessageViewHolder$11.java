package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Retry handler that always retries the download, whatever the message type.
 */
final class MessageFragmentGroup$MessageAdapter$MessageViewHolder$11 implements  View.OnClickListener
{
    final MessageFragmentGroup.MessageAdapter.MessageViewHolder entry;

    MessageFragmentGroup$MessageAdapter$MessageViewHolder$11(MessageFragmentGroup.MessageAdapter.MessageViewHolder e)
    {
        entry = e;
    }

    @Override
    public final void onClick(View view)
    {
        MessageFragmentGroup.access$9800(entry.owner.group, "filedownloadretry", "",
                            MessageFragmentGroup.groupId, entry.item.callerId, entry.item.filePath, entry.item.content,
                            MessageFragmentGroup.groupInfo);
    }
}
