package com.elvalio.itelmobiledialer.ims;

import java.util.TimerTask;

final class ImsRefreshTask extends TimerTask {
    final MessageFragment.MessageAdapter adapter;

    ImsRefreshTask(MessageFragment.MessageAdapter adapter) {
        this.adapter = adapter;
    }

    private void refresh() {
        adapter.fragment.update();
    }

    @Override
    public final void run() {
        // The timer thread only hands off; the update itself runs on ImsExecutor.
        ImsExecutor.execute(() -> refresh());
    }
}
