/*
 * Hides the recording panel together with its counter view. It must run on the UI thread, because
 * it sets view visibility.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class HidePanelRunnable implements Runnable {
    final MessageFragment fragment;

    HidePanelRunnable(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.recordPanel.setVisibility(View.GONE);
        fragment.counterView.setVisibility(View.GONE);
    }
}
