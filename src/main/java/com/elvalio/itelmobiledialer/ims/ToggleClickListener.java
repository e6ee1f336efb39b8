/*
 * Calls the fragment's toggleSearchBar on each click; DetailsToggleClickListener makes the same
 * call.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ToggleClickListener implements View.OnClickListener {
    final MessageFragment fragment;

    ToggleClickListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.toggleSearchBar();
    }
}
