/*
 * Hosts the storage permission dialog in its own activity. It reads an OverlayType from the
 * intent, asks PermissionUtil for the dialog, and finishes when that dialog is dismissed or when
 * no dialog comes back; any other type leaves the activity open with nothing shown.
 */
package com.elvalio.itelmobiledialer.permissions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elvalio.itelmobiledialer.permissions.extras.OverlayType;

public class PermissionOverlayActivity extends AppCompatActivity {

    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The switch below needs a non-null value, since switching on a null enum throws
        // NullPointerException.
        OverlayType overlayType = (OverlayType) getIntent().getSerializableExtra("permission_overlay_type");

        switch (overlayType) {
            case STORAGE: {
                Dialog dialog = PermissionUtil.showStoragePermissionDialog(this);
                if (dialog != null) {
                    dialog.setOnDismissListener(dismissListener);
                } else {
                    finish();
                }
                break;
            }
            default:
                break;
        }

    }
}
