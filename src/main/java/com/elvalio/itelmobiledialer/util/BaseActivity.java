package com.elvalio.itelmobiledialer.util;

import android.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;

import com.az.teleport.R;

import java.lang.ref.WeakReference;

/**
 * Base of the app's screens. It knows which of them is in front, so that the service can put
 * the new-message popup over whatever screen the user is looking at.
 */
public class BaseActivity extends AppCompatActivity {
    /** The screen in front, if any (weak: a finished screen must not be kept alive). */
    private static WeakReference<BaseActivity> foreground = new WeakReference<>(null);
    private static AlertDialog popup;

    @Override
    protected void onResume() {
        super.onResume();
        foreground = new WeakReference<>(this);
    }

    @Override
    protected void onPause() {
        if (foreground.get() == this) {
            foreground = new WeakReference<>(null);
        }
        if (popup != null && popup.getOwnerActivity() == this) {
            popup.dismiss();
        }
        super.onPause();
    }

    /** Whether the new-message popup is on screen now. */
    public static boolean isPopupVisible() {
        return popup != null && popup.isShowing();
    }

    /**
     * Shows the new-message popup over the screen in front. Without a screen in front (the app
     * is in the background) the notification alone tells of the message. May be called from any
     * thread.
     */
    public static void showPopup() {
        final BaseActivity activity = foreground.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (isPopupVisible() || activity.isFinishing()) {
                return;
            }
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setMessage(R.string.new_message_popup)
                    .setPositiveButton(R.string.ok, null)
                    .create();
            dialog.setOwnerActivity(activity);
            dialog.setOnDismissListener(d -> popup = null);
            popup = dialog;
            dialog.show();
        });
    }
}
