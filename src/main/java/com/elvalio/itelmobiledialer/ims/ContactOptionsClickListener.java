/*
 * Forwards a click on its view to the fragment's showContactOptions and holds nothing except the
 * fragment reference.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ContactOptionsClickListener implements View.OnClickListener {
    final MessageFragment fragment;

    ContactOptionsClickListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.showContactOptions();
    }
}
