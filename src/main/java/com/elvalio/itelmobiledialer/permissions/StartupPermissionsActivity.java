/*
 * Startup screen that keeps asking until PermissionHelper.hasRequiredPermissions passes. The grant
 * button either finishes with RESULT_OK, first starting DialerService when that launched the
 * screen, or runs a chain: the contacts request, then the startup request, then a final check.
 * That check finishes or shows an exit dialog whose retry restarts the chain, and a back press
 * reports RESULT_CANCELED.
 */
package com.elvalio.itelmobiledialer.permissions;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.service.DialerService;

public class StartupPermissionsActivity extends AppCompatActivity {
    /**
     * Holds the latest exit dialog builder, set only in finishOrShowExitDialog.
     */
    AlertDialog.Builder exitDialogBuilder ;

    /**
     * Class name of the launching component, from the intent extra; only DialerService's canonical
     * name triggers a service start on success.
     */
    private String openedFrom = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_permissions);

        openedFrom = getIntent().getStringExtra("activity_opened_from");

        Button grantButton = (Button) findViewById(R.id.grant_button);

        grantButton.setOnClickListener((final View v) -> {
            if (!PermissionHelper.hasRequiredPermissions(this)) {
                requestContactPermissions(StartupPermissionsActivity.this);
            } else {
                setResult(RESULT_OK);
                if (openedFrom != null && openedFrom.equals(DialerService.class.getCanonicalName())) {
                    startService(new Intent(StartupPermissionsActivity.this, DialerService.class));
                }
                finish();
            }

        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Static, taking the activity explicitly, which the listeners capture. Either outcome moves on
     * to verifyPermissions, so a contacts denial does not stop the chain.
     */
    private static void requestContactPermissions(final StartupPermissionsActivity activity) {
        PermissionHelper.ContactsRequest contactsRequest = PermissionHelper.ContactsRequest.getInstance(activity);
        PermissionResultListener listener = new PermissionResultListener() {
            @Override
            public void onGranted() {
                verifyPermissions(activity);
            }

            @Override
            public void onDenied() {
                verifyPermissions(activity);
            }
        };
        // Already granted: continue straight away without asking again
        if (contactsRequest.isGranted()) {
            listener.onGranted();
            return;
        }
        // Passes the contacts request's permissionId with both contacts permissions;
        // PermissionHelper reports the outcome through listener.
        PermissionHelper.requestPermissions(activity, contactsRequest.permissionId, listener,
                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS});
    }

    /**
     * Runs the startup request after contacts, and sends both outcomes to the same check, so the
     * decision rests on the real permission state rather than on which callback fired.
     */
    private static void verifyPermissions(final StartupPermissionsActivity activity) {
        PermissionHelper.StartupRequest.getInstance(activity).request(activity, new PermissionResultListener() {
            @Override
            public void onGranted() {
                finishOrShowExitDialog(activity);
            }

            @Override
            public void onDenied() {
                finishOrShowExitDialog(activity);
            }
        });
    }

    /**
     * Re-checks hasRequiredPermissions instead of trusting the callbacks. If anything is still
     * missing, a non-cancelable dialog offers Exit, which finishes with the default canceled
     * result, or Request Permission, which restarts from the contacts step. Exceptions while
     * showing it are printed and the activity stays open.
     */
    private static void finishOrShowExitDialog(final StartupPermissionsActivity activity) {
        if (PermissionHelper.hasRequiredPermissions(activity)) {
            activity.setResult(RESULT_OK);
            activity.finish();
        } else {
            try {
                activity.exitDialogBuilder = new AlertDialog.Builder(activity);
                activity.exitDialogBuilder.setMessage("You did not grant required permissions. Do you want to exit?");
                activity.exitDialogBuilder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.finish();
                    }
                });
                activity.exitDialogBuilder.setNegativeButton("Request Permission", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestContactPermissions(activity);
                    }
                });
                activity.exitDialogBuilder.setCancelable(false);
                activity.exitDialogBuilder.create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
