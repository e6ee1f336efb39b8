package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Retry handler for a failed file transfer.
 */
final class MessageFragmentGroup$MessageAdapter$MessageViewHolder$10 implements  View.OnClickListener
{
    final MessageFragmentGroup.MessageAdapter.MessageViewHolder entry;

    MessageFragmentGroup$MessageAdapter$MessageViewHolder$10(MessageFragmentGroup.MessageAdapter.MessageViewHolder e)
    {
        entry = e;
    }

    @Override
    public final void onClick(View view)
    {
        // Type 1 messages retry the download and also pass group info. Every other type retries
        // the upload.
        if (entry.item.messageType == 1)
        {
            MessageFragmentGroup.access$9800(entry.owner.group, "filedownloadretry", "",
                                MessageFragmentGroup.groupId, entry.item.callerId, entry.item.filePath, entry.item.content,
                                MessageFragmentGroup.groupInfo);
            return;
        } else
        {
            MessageFragmentGroup.access$9900(entry.owner.group, "fileuploadretry", "",
                                MessageFragmentGroup.groupId, entry.item.callerId, entry.item.filePath, entry.item.content);
            return;
        }
    }
}
