/*
 * A 1.5-second countdown that, when it finishes, hides the progress overlay and shows the content
 * view; the ticks every 500 ms do nothing.
 */
package com.elvalio.itelmobiledialer.ims;

import android.os.CountDownTimer;
import android.view.View;

final class ToastFadeTimer extends CountDownTimer {
    final MessageFragment fragment;

    ToastFadeTimer(MessageFragment fragment) {
        super(1500L, 500L);
        this.fragment = fragment;
    }

    @Override
    public final void onFinish() {
        // Posting to the overlay view runs the visibility change on that view's UI thread.
        fragment.progressOverlay.post(new Runnable() {
            @Override
            public final void run() {
                fragment.progressOverlay.setVisibility(View.GONE);
                fragment.contentView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public final void onTick(long l) {
    }

}
