package com.elvalio.itelmobiledialer.ims;

/**
 * Runnable that passes -1 to the fragment's setPlaybackPosition, so it can be posted when a row's
 * playback state needs resetting.
 */
final class ResetPlaybackRunnable implements Runnable {
    final MessageFragment.MessageAdapter.MessageViewHolder holder;

    ResetPlaybackRunnable(MessageFragment.MessageAdapter.MessageViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        holder.adapter.fragment.setPlaybackPosition(-1);
    }
}
