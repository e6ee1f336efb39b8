/*
 * When permission is granted, switches from the keyboard to the emoticon panel: it closes the
 * search bar if it is shown, hides the soft keyboard attached to the message input, and then
 * toggles the emoticon panel. A denial shows the long permission-denied toast.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.Toast;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.permissions.PermissionResultListener;

final class KeyboardPermissionListener implements PermissionResultListener {
    final MessageFragment fragment;

    KeyboardPermissionListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onGranted() {
        if (fragment.searchBar.getVisibility() == View.VISIBLE) {
            fragment.searchBar.setVisibility(View.GONE);
        }
        // Flag 0 asks to hide the keyboard without restricting which kind of show it undoes.
        fragment.inputMethodManager.hideSoftInputFromWindow(fragment.messageInput.getWindowToken(), 0);
        fragment.toggleEmoticonPanel();
    }

    @Override
    public final void onDenied() {
        Toast.makeText(fragment.getActivity(), R.string.permission_denied, Toast.LENGTH_LONG).show();
    }
}
