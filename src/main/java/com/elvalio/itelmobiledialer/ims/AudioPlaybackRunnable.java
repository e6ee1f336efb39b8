package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.DateUtils;

/**
 * Polls the player and pushes seek bar and time updates to the UI thread until playback reaches
 * its end.
 */
final class AudioPlaybackRunnable implements Runnable {
    final MessageFragment.MessageAdapter.MessageViewHolder holder;
    /** The player started for this row; another clip's player ends the polling. */
    final MediaPlayer player;

    AudioPlaybackRunnable(MessageFragment.MessageAdapter.MessageViewHolder holder) {
        this.holder = holder;
        this.player = holder.adapter.fragment.mediaPlayer;
    }

    @Override
    public final void run() {
        try {
            holder.adapter.fragment.audioDuration = holder.adapter.fragment.mediaPlayer.getDuration();
            holder.seekBar.setMax(holder.adapter.fragment.mediaPlayer.getDuration());
            Log.d("audioPlaying", "total :" + holder.adapter.fragment.audioDuration + " currentPosition :" + holder.adapter.fragment.audioPosition);
            // Stops when the position reaches the duration or this row's player is cleared or
            // replaced. The position lives in fragment fields shared with other code.
            while (holder.adapter.fragment.mediaPlayer == player && (holder.adapter.fragment.audioPosition < holder.adapter.fragment.audioDuration)) {
                PlaybackTracker.onProgress(holder.adapter.fragment.mediaPlayer.getDuration(), holder.adapter.fragment.mediaPlayer.getCurrentPosition());
                Log.d("audioPlaying", "not null");
                // Checked again because the player can be cleared between the loop test and here.
                // In that case the position resets to 0.
                if (holder.adapter.fragment.mediaPlayer == null) {
                    Log.d("audioPlaying", " nulls");
                    holder.adapter.fragment.audioPosition = 0;
                    break;
                }
                holder.adapter.fragment.audioPosition = holder.adapter.fragment.mediaPlayer.getCurrentPosition();
                holder.adapter.fragment.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public final void run() {
                        holder.seekBar.setProgress(holder.adapter.fragment.audioPosition);
                        holder.timeView.setText(DateUtils.formatDuration(holder.adapter.fragment.audioPosition));
                    }
                });
                // Polls five times a second rather than flooding the UI thread with updates.
                Thread.sleep(200L);
            }
        } catch (Exception e1) {
            AppLog.logError(e1.getLocalizedMessage());
            e1.printStackTrace();
        }
        // Runs after the loop and after any exception, so the row resets to 0 and "00:00" while the
        // fragment is still attached.
        PlaybackTracker.onStopped();
        final Activity activity = holder.adapter.fragment.getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                holder.seekBar.setProgress(0);
                holder.timeView.setText("00:00");
                holder.playButton.setImageResource(R.drawable.play);
            }
        });
    }
}
