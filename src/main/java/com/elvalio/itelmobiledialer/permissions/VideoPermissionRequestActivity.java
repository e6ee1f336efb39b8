/*
 * Asks for microphone and camera before a video call, reusing the startup layout with its own
 * message. On API 23 and up the grant button requests whatever ungrantedRecordPermissions still
 * lacks under code 111; otherwise, or when nothing is missing, it finishes with RESULT_OK at once.
 * The result callback finishes with RESULT_OK when everything is granted, and otherwise offers an
 * exit dialog whose retry opens the app's system settings page instead of asking again.
 */
package com.elvalio.itelmobiledialer.permissions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;

public class VideoPermissionRequestActivity extends BaseActivity {
    /**
     * Launcher's class name from the intent extra; matching DialerService's canonical name starts
     * that service on success.
     */
    private String openedFrom = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_permissions);

        openedFrom = getIntent().getStringExtra("activity_opened_from");

        TextView messageTextView = (TextView) findViewById(R.id.message_textview);
        messageTextView.setText("We need some permission to be granted before making video call. Please grant them first.");

        View grantButton = findViewById(R.id.grant_button);


        grantButton.setOnClickListener((final View v) -> {
            // Below API 23 permissions are granted at install, so the else path finishes right
            // away. ungrantedRecordPermissions runs twice, once for this test and once for the
            // list actually requested.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && PermissionUtil.ungrantedRecordPermissions(VideoPermissionRequestActivity.this).length > 0) {
                Log.i("StartupPermissions", "Required permissions not granted. Requesting permissions.");

                // 111 must match the code checked in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(VideoPermissionRequestActivity.this, PermissionUtil.ungrantedRecordPermissions(VideoPermissionRequestActivity.this), 111);
            } else {
                setResult(RESULT_OK);
                if (openedFrom != null && openedFrom.equals(DialerService.class.getCanonicalName())) {
                    startService(new Intent(VideoPermissionRequestActivity.this, DialerService.class));
                }
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes go to the superclass handler, so other requests still get their
        // results.
        if (requestCode == 111) {
            Log.i("StartupPermissions", "Received response for required permissions makeRequest.");

            // allGranted treats an empty grantResults as a denial, so an interrupted request takes
            // the denial path.
            if (PermissionUtil.allGranted(grantResults)) {
                Log.i("StartupPermissions", "All required permissions have been granted, starting DialerService.");

                setResult(RESULT_OK);
                if (openedFrom != null && openedFrom.equals(DialerService.class.getCanonicalName())) {
                    startService(new Intent(VideoPermissionRequestActivity.this, DialerService.class));
                }
                finish();
            } else {
                Log.i("StartupPermissions", "Permissions were NOT granted. Showing exit dialog");
                // Below API 23 a denial shows nothing more and the activity stays open.
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    try {
                        AlertDialog.Builder exitDialogBuilder = new AlertDialog.Builder(this);
                        exitDialogBuilder.setMessage("You did not grant required permissions. Do you want to exit?");

                        exitDialogBuilder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Exit finishes without setResult, so the caller sees the default
                                // canceled result.
                                finish();
                            }
                        });
                        exitDialogBuilder.setNegativeButton("Request Permission", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens this app's details page in system settings, where the user
                                // can grant the permissions by hand. The dialog is dismissed but
                                // the activity stays, so the grant button can be pressed again on
                                // return.
                                Intent settingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", getPackageName(), null));
                                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                startActivity(settingsIntent);
                                dialog.dismiss();
                            }
                        });
                        exitDialogBuilder.setCancelable(false);
                        exitDialogBuilder.create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
