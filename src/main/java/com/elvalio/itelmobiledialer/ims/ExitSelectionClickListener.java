/*
 * Leaves the fragment's message selection mode when its view is clicked, by calling
 * exitSelectionMode and nothing else.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ExitSelectionClickListener implements View.OnClickListener {
    final MessageFragment fragment;

    ExitSelectionClickListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.exitSelectionMode();
    }
}
