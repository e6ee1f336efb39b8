package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Hides the record panel and send panel together.
 */
final class HideRecordPanelRunnable implements Runnable {
    final MessageFragment finalX;

    HideRecordPanelRunnable(MessageFragment finalX) {
        this.finalX = finalX;
    }

    @Override
    public final void run() {
        finalX.recordPanel.setVisibility(View.GONE);
        finalX.sendPanel.setVisibility(View.GONE);
    }
}
