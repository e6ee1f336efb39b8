/*
 * Hides the reply bar, the attachment panel and the quote container in one step. It must run on
 * the UI thread, because it sets view visibility.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class HideOverlaysRunnable implements Runnable {
    final MessageFragment fragment;

    HideOverlaysRunnable(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.replyBar.setVisibility(View.GONE);
        fragment.attachmentPanel.setVisibility(View.GONE);
        fragment.quoteContainer.setVisibility(View.GONE);
    }
}
