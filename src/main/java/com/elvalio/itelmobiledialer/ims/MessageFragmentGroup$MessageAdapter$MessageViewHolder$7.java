package com.elvalio.itelmobiledialer.ims;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;

import java.util.TimerTask;

/**
 * Timer task that deletes all messages for the given number on the timer thread.
 */
final class MessageFragmentGroup$MessageAdapter$MessageViewHolder$7 extends  TimerTask
{
    final MessageFragmentGroup.MessageAdapter.MessageViewHolder entry;
    final String number;

    MessageFragmentGroup$MessageAdapter$MessageViewHolder$7(MessageFragmentGroup.MessageAdapter.MessageViewHolder e, String s)
    {
        super();
        entry = e;
        number = s;
    }

    @Override
    public final void run()
    {
        DataHelper.getInstance().deleteMessagesForCaller(number);
    }
}
