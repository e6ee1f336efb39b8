/*
 * Forwards a click on its view to the fragment's showAttachmentMenu and holds no state other than
 * the fragment reference.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class AttachmentClickListener implements View.OnClickListener {
    final MessageFragment fragment;

    AttachmentClickListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.showAttachmentMenu();
    }
}
