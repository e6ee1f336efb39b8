/*
 * Runnable that hides the attachment panel, the quote container and the emoticon panel together.
 * Run it on the UI thread, because it changes view visibility.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class HideAllPanelsRunnable implements Runnable {
    final MessageFragment fragment;

    HideAllPanelsRunnable(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.attachmentPanel.setVisibility(View.GONE);
        fragment.quoteContainer.setVisibility(View.GONE);
        fragment.emoticonPanel.setVisibility(View.GONE);
    }
}
