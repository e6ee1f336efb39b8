/*
 * Opens the top bar's more menu. toggleEmoticonPanel is called first only when that panel is
 * visible, so a hidden panel stays hidden.
 */
package com.elvalio.itelmobiledialer.ims;

import android.util.Log;
import android.view.View;

final class MoreMenuClickListener implements View.OnClickListener {
    final MessageFragment fragment;

    MoreMenuClickListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        Log.d("MessageFragment", "topbar more button clicked");
        if (fragment.emoticonPanel.getVisibility() == View.VISIBLE) {
            fragment.toggleEmoticonPanel();
        }
        fragment.showMoreMenu();
    }
}
