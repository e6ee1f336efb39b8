package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Hides the attachment, quote and emoji panels in one go.
 */
final class HideAllPanelsRunnable implements Runnable {
    final MessageFragment finalX;

    HideAllPanelsRunnable(MessageFragment finalX) {
        this.finalX = finalX;
    }

    @Override
    public final void run() {
        finalX.attachmentPanel.setVisibility(View.GONE);
        finalX.quoteContainer.setVisibility(View.GONE);
        finalX.emoticonPanel.setVisibility(View.GONE);
    }
}
