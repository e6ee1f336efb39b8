/*
 * Hides the recording panel and the send panel together, whereas HidePanelRunnable hides the
 * counter instead of the send panel. It must run on the UI thread.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class HideRecordPanelRunnable implements Runnable {
    final MessageFragment fragment;

    HideRecordPanelRunnable(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.recordPanel.setVisibility(View.GONE);
        fragment.sendPanel.setVisibility(View.GONE);
    }
}
