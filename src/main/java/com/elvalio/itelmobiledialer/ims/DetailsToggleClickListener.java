/*
 * Forwards a click to the fragment's toggleSearchBar, the same call that ToggleClickListener
 * makes; it holds only the fragment.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class DetailsToggleClickListener implements View.OnClickListener {
    final MessageFragment fragment;

    DetailsToggleClickListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.toggleSearchBar();
    }
}
