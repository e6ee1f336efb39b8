package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Hides the record panel and the counter view; the send panel is left as is.
 */
final class HidePanelRunnable implements Runnable {
    final MessageFragment finalX;

    HidePanelRunnable(MessageFragment finalX) {
        this.finalX = finalX;
    }

    @Override
    public final void run() {
        finalX.recordPanel.setVisibility(View.GONE);
        finalX.counterView.setVisibility(View.GONE);
    }
}
