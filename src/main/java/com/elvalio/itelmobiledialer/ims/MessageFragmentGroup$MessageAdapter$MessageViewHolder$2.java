package com.elvalio.itelmobiledialer.ims;

/**
 * Runnable that passes -1 to the enclosing fragment call.
 */
final class MessageFragmentGroup$MessageAdapter$MessageViewHolder$2 implements Runnable
{
    final MessageFragmentGroup.MessageAdapter.MessageViewHolder entry;

    MessageFragmentGroup$MessageAdapter$MessageViewHolder$2(MessageFragmentGroup.MessageAdapter.MessageViewHolder e)
    {
        entry = e;
    }

    @Override
    public final void run()
    {
        MessageFragmentGroup.access$4600(entry.owner.group, -1);
    }
}
