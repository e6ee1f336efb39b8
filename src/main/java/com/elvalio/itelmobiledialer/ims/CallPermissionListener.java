/*
 * Completes a call once the permission result arrives. A grant starts the kind of call named by
 * the string to MessageFragment.currentNumber, and a denial shows the long permission-denied
 * toast.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.Toast;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.permissions.PermissionResultListener;
import com.elvalio.itelmobiledialer.util.CallLauncher;

final class CallPermissionListener
        implements PermissionResultListener {
    final String str;
    final MessageFragment fragment;

    @Override
    public final void onDenied() {
        Toast.makeText(fragment.getActivity(), R.string.permission_denied, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onGranted() {
        // Only exact matches count: "audio" and "video" pick their own launchers, and any other
        // string, such as "Audio", falls through to CallLauncher.startCall.
        if (str.equals("audio")) {
            CallLauncher.startAudioCall(fragment.getActivity(), MessageFragment.currentNumber);
            return;
        }
        if (str.equals("video")) {
            CallLauncher.startVideoCall(fragment.getActivity(), MessageFragment.currentNumber);
            return;
        } else {
            CallLauncher.startCall(fragment.getActivity(), MessageFragment.currentNumber);
            return;
        }
    }

    CallPermissionListener(MessageFragment fragment, String s) {
        this.fragment = fragment;
        str = s;
    }
}
