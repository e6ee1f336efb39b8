package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Toggles the search bar, the same as DetailsToggleClickListener.
 */
final class ToggleClickListener implements View.OnClickListener {
    final MessageFragment finalX;

    ToggleClickListener(MessageFragment finalX) {
        this.finalX = finalX;
    }

    @Override
    public final void onClick(View view) {
        finalX.toggleSearchBar();
    }
}
