package com.elvalio.itelmobiledialer.ims;

import java.util.TimerTask;

/**
 * Audio progress timer task. It posts the update rather than running it on the timer thread.
 */
final class MessageFragmentGroup$MessageAdapter$MessageViewHolder$1 extends TimerTask
{
    final MessageFragmentGroup.MessageAdapter.MessageViewHolder entry;

    MessageFragmentGroup$MessageAdapter$MessageViewHolder$1(MessageFragmentGroup.MessageAdapter.MessageViewHolder e)
    {
        super();
        entry = e;
    }

    private void refreshPlayback() {
        entry.owner.progressUpdater.update();
    }

    @Override
    public final void run()
    {
        ImsManager.getInstance().post(() -> refreshPlayback());
    }

}
