package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Hides the reply bar, attachment panel and quote panel in one pass.
 */
final class HideOverlaysRunnable implements Runnable {
    final MessageFragment fragment;

    HideOverlaysRunnable(MessageFragment finalX) {
        fragment = finalX;
    }

    @Override
    public final void run() {
        MessageFragment finalX = fragment;
        finalX.replyBar.setVisibility(View.GONE);
        finalX.attachmentPanel.setVisibility(View.GONE);
        finalX.quoteContainer.setVisibility(View.GONE);
    }
}
