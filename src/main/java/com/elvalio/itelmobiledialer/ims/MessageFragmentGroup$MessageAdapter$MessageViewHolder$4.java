package com.elvalio.itelmobiledialer.ims;

import android.util.Log;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.DateUtils;

/**
 * Polls audio playback and pushes the position to this row's seek bar and duration text.
 */
final class MessageFragmentGroup$MessageAdapter$MessageViewHolder$4 implements Runnable
{
    final MessageFragmentGroup.MessageAdapter.MessageViewHolder entry;

    MessageFragmentGroup$MessageAdapter$MessageViewHolder$4(MessageFragmentGroup.MessageAdapter.MessageViewHolder e)
    {
        entry = e;
    }

    @Override
    public final void run()
    {
        // Any exception ends polling, and the reset after the catch still runs.
        try
        {
            entry.owner.group.audioDuration = entry.owner.group.mediaPlayer.getDuration();
            entry.seekBar.setMax(entry.owner.group.mediaPlayer.getDuration());
            Log.d("audioPlaying", (new StringBuilder("total :")).append(entry.owner.group.audioDuration).append(" currentPosition :").append(entry.owner.group.audioPosition).toString());
            do
            {
                // The loop ends once the player is null or the stored position reaches the
                // duration.
                if (entry.owner.group.mediaPlayer == null || entry.owner.group.audioPosition >= entry.owner.group.audioDuration)
                {
                    break;
                }
                PlaybackTracker.onProgress(entry.owner.group.mediaPlayer.getDuration(), entry.owner.group.mediaPlayer.getCurrentPosition());

                Log.d("audioPlaying", "not null");
                if (entry.owner.group.mediaPlayer == null)
                {
                    Log.d("audioPlaying", " nulls");
                    entry.owner.group.audioPosition	=	0;
                    break;
                }
                // The position is stored before posting, so the UI runnable reads the stored
                // value.
                entry.owner.group.audioPosition = entry.owner.group.mediaPlayer.getCurrentPosition();
                entry.owner.group.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run()
                    {
                        entry.seekBar.setProgress(entry.owner.group.audioPosition);
                        entry.durationText.setText(DateUtils.formatDuration(entry.owner.group.audioPosition));
                    }
                });
            } while (true);
        }
        catch(Exception exception)
        {
            AppLog.logError(exception.getLocalizedMessage());
            exception.printStackTrace();
        }
        // Reached after the loop or an exception. Tracking stops, and the row resets to progress
        // 0, "00:00" and the play icon.
        PlaybackTracker.onStopped();

        entry.owner.group.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public final void run()
            {
                entry.seekBar.setProgress(0);
                entry.durationText.setText("00:00");
                entry.playPauseButton.setImageResource(R.drawable.play);
            }
        });
        return;
    }
}
