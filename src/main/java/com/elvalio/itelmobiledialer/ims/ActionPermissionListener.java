/*
 * Carries one pending action string from a permission request to its result: a grant hands the
 * action to the fragment's startPermittedAction, and a denial shows the long permission-denied
 * toast.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.Toast;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.permissions.PermissionResultListener;

final class ActionPermissionListener
        implements PermissionResultListener {
    final String action;
    final MessageFragment fragment;

    @Override
    public final void onDenied() {
        Toast.makeText(fragment.getActivity(), R.string.permission_denied, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onGranted() {
        fragment.startPermittedAction(action);
    }

    ActionPermissionListener(MessageFragment fragment, String s) {
        this.fragment = fragment;
        action = s;
    }
}
