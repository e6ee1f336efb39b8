package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Hides the attachment and quote panels; the emoji panel stays as it is.
 */
final class HideAttachmentRunnable implements Runnable {
    final MessageFragment finalX;

    HideAttachmentRunnable(MessageFragment finalX) {
        this.finalX = finalX;
    }

    @Override
    public final void run() {
        finalX.attachmentPanel.setVisibility(View.GONE);
        finalX.quoteContainer.setVisibility(View.GONE);
    }
}
