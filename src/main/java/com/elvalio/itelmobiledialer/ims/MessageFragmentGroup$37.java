package com.elvalio.itelmobiledialer.ims;

import android.os.CountDownTimer;
import android.view.View;

final class MessageFragmentGroup$37 extends CountDownTimer {
    final MessageFragmentGroup group;

    MessageFragmentGroup$37(MessageFragmentGroup this$0) {
        // Runs for 1500 ms with 500 ms ticks. Ticks do nothing, so only the finish matters.
        super(1500L, 500L);
        this.group = this$0;
    }

    @Override
    public final void onFinish() {
        // The view swap is posted through the transient view so that it runs on the UI thread.
        this.group.transientView.post(new Runnable() {
            @Override
            public final void run() {
                group.transientView.setVisibility(View.GONE);
                group.restoredView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // intentionally empty
    }
}
