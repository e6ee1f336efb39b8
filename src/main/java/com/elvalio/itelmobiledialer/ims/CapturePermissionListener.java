/*
 * After a permission grant, either opens the camera or opens the attachment picker for the given
 * kind; a denial shows the long permission-denied toast.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.Toast;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.permissions.PermissionResultListener;

final class CapturePermissionListener
        implements PermissionResultListener {
    final String str;
    final MessageFragment fragment;

    @Override
    public final void onDenied() {
        Toast.makeText(fragment.getActivity(), R.string.permission_denied, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onGranted() {
        // Only the exact string "camera_capture" opens the camera; any other value, such as an
        // attachment kind, is passed unchanged to openAttachment.
        if (str.equals("camera_capture")) {
            fragment.openCamera();
            return;
        } else {
            fragment.openAttachment(str);
            return;
        }
    }

    CapturePermissionListener(MessageFragment fragment, String s) {
        this.fragment = fragment;
        str = s;
    }
}
