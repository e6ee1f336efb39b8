package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.Toast;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.permissions.PermissionResultListener;

final class KeyboardPermissionListener implements PermissionResultListener {
    final MessageFragment fragment;

    KeyboardPermissionListener(MessageFragment finalX) {
        fragment = finalX;
    }

    /**
     * On grant: hide the search bar if it is showing, close the soft keyboard, then hide the top
     * bar.
     */
    @Override
    public final void onGranted() {
        MessageFragment finalX = fragment;
        if (finalX.searchBar.getVisibility() == View.VISIBLE) {
            finalX.searchBar.setVisibility(View.GONE);
        }
        // messageInput must be non-null here; its window token picks which keyboard to close.
        finalX.inputMethodManager.hideSoftInputFromWindow(finalX.messageInput.getWindowToken(), 0);
        finalX.toggleEmoticonPanel();
    }

    @Override
    public final void onDenied() {
        Toast.makeText(fragment.getActivity(), R.string.permission_denied, Toast.LENGTH_LONG).show();
    }
}
