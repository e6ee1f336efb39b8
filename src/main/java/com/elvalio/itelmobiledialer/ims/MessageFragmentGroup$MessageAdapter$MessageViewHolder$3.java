package com.elvalio.itelmobiledialer.ims;

import android.widget.SeekBar;

/**
 * Seek bar listener for an audio message row.
 */
final class MessageFragmentGroup$MessageAdapter$MessageViewHolder$3 implements  android.widget.SeekBar.OnSeekBarChangeListener
{
    final MessageFragmentGroup.MessageAdapter.MessageViewHolder entry;

    MessageFragmentGroup$MessageAdapter$MessageViewHolder$3(MessageFragmentGroup.MessageAdapter.MessageViewHolder e)
    {
        entry = e;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
    {
        // Only changes made by the user act, and only while a player exists.
        if (flag && entry.owner.group.mediaPlayer != null)
        {
            // Seeks only when this row is the one playing. Otherwise the bar is reset to 0 and
            // disabled.
            if (entry.owner.group.playingPosition == entry.getBoundPosition())
            {
                entry.owner.group.mediaPlayer.seekTo(i);
                return;
            }
            entry.seekBar.setProgress(0);
            entry.seekBar.setEnabled(false);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }
}
