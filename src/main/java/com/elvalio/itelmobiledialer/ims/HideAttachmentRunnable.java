/*
 * Hides the attachment panel and the quote container and leaves the emoticon panel as it is. It
 * must run on the UI thread, because it changes views.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class HideAttachmentRunnable implements Runnable {
    final MessageFragment fragment;

    HideAttachmentRunnable(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.attachmentPanel.setVisibility(View.GONE);
        fragment.quoteContainer.setVisibility(View.GONE);
    }
}
