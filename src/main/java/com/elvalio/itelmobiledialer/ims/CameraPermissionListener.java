/*
 * When camera permission is granted, asks the fragment to run the fixed action "camera_capture"
 * through startPermittedAction; a denial shows the long permission-denied toast.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.Toast;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.permissions.PermissionResultListener;

final class CameraPermissionListener
        implements PermissionResultListener {
    final MessageFragment fragment;

    @Override
    public final void onDenied() {
        Toast.makeText(fragment.getActivity(), R.string.permission_denied, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onGranted() {
        // This is the same string that CapturePermissionListener compares against when it decides
        // to open the camera.
        fragment.startPermittedAction("camera_capture");
    }

    CameraPermissionListener(MessageFragment fragment) {
        this.fragment = fragment;
    }
}
