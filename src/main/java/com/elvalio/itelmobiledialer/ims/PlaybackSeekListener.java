/*
 * Lets the user scrub the audio in a message row: a drag seeks the fragment's shared media player,
 * but only when this row is the one currently playing.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.SeekBar;

final class PlaybackSeekListener implements SeekBar.OnSeekBarChangeListener {
    final MessageFragment.MessageAdapter.MessageViewHolder holder;

    PlaybackSeekListener(MessageFragment.MessageAdapter.MessageViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress changes made by code, such as updates during playback, are ignored here.
        if (fromUser) {
            if (holder.adapter.fragment.mediaPlayer != null) {
                // playingId holds the adapter position of the playing row; any other row is reset
                // to 0 and its seek bar is disabled.
                if (holder.adapter.fragment.playingId == holder.getAdapterPosition()) {
                    holder.adapter.fragment.mediaPlayer.seekTo(progress);
                } else {
                    holder.seekBar.setProgress(0);
                    holder.seekBar.setEnabled(false);
                }
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
