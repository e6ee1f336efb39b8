package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Leaves selection mode through the fragment's exitSelectionMode helper.
 */
final class ExitSelectionClickListener implements View.OnClickListener {
    final MessageFragment finalX;

    ExitSelectionClickListener(MessageFragment finalX) {
        this.finalX = finalX;
    }

    @Override
    public final void onClick(View view) {
        finalX.exitSelectionMode();
    }
}
