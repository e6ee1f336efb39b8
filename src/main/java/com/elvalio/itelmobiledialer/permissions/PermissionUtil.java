/*
 * Static helpers for runtime permissions. allGranted judges a request's result array, and each
 * ungranted method returns the members of one fixed group that the context still lacks.
 * showStoragePermissionDialog builds a non-cancelable alert at most once per process, guarded by
 * the static dialogShown flag. Its grant button hands off to PermissionHelper.StorageRequest,
 * whose result closes the dialog either way; a grant also sends a local broadcast so listeners can
 * react to new storage access.
 */
package com.elvalio.itelmobiledialer.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;

import java.util.ArrayList;

/**
 * Abstract, with only static members, so it is used without an instance.
 */
public abstract class PermissionUtil {
    public static boolean allGranted(int[] grantResults) {
        // An empty array returns false, so a request that yields no results counts as a denial
        // rather than a vacuous success; {GRANTED, DENIED} returns false at the second entry,
        // {GRANTED, GRANTED} returns true.
        if (grantResults.length <= 0) {
            return false;
        }

        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks coarse, then fine location; an empty result means both are held, and the array can be
     * passed straight to ActivityCompat.requestPermissions.
     */
    public static String[] ungrantedLocationPermissions(Context context) {
        ArrayList<String> permissions = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        Log.i("PermissionUtil", "Ungranted Startup permissions size: " + permissions.size());

        return permissions.toArray(new String[permissions.size()]);
    }

    /**
     * Checks read storage, write storage and camera in that order, keeping only the missing ones;
     * with only camera held the result is {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}.
     */
    public static String[] ungrantedStoragePermissions(Context context) {
        ArrayList<String> permissions = new ArrayList<>();

        // READ_EXTERNAL_STORAGE is checked only on API 16 and above, where that constant exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }


        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            permissions.add(Manifest.permission.CAMERA);
        }

        Log.i("PermissionUtil", "Ungranted Startup permissions size: " + permissions.size());

        return permissions.toArray(new String[permissions.size()]);
    }


    /**
     * Same storage pair as ungrantedStoragePermissions, but without camera.
     */
    public static String[] ungrantedLegacyStoragePermissions(Context context) {
        ArrayList<String> permissions = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        Log.i("PermissionUtil", "Ungranted Startup permissions size: " + permissions.size());

        return permissions.toArray(new String[permissions.size()]);
    }

    /**
     * Record audio, then camera, the pair VideoPermissionRequestActivity asks for before a video
     * call.
     */
    public static String[] ungrantedRecordPermissions(Context context) {
        ArrayList<String> permissions = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            permissions.add(Manifest.permission.CAMERA);
        }

        Log.i("PermissionUtil", "Ungranted Startup permissions size: " + permissions.size());

        return permissions.toArray(new String[permissions.size()]);
    }

    // Set once the storage dialog has been shown; it is never shown again afterwards
    public static boolean dialogShown = false;
    /**
     * Synchronized on the class so two callers cannot both see dialogShown as false and show two
     * dialogs. The flag is set before the dialog is built, and later calls return null, which
     * PermissionOverlayActivity takes as a cue to finish.
     */
    static synchronized Dialog showStoragePermissionDialog(final Activity activity) {
        Dialog dialog = null;
        if (!dialogShown) {
            dialogShown = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.app_name));
            builder.setMessage(activity.getString(R.string.need_to_enable_storage_perm_for_send_receive_file))
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.grant_permission), null)
                    .setNegativeButton(R.string.cancel, (d, w) -> cancelDialog(d, w));
            // getButton only returns a button once show() has created the dialog, so the button
            // override below has to come after this call.
            AlertDialog alertDialog = builder.show();
            // The grant button keeps the dialog open until the permission request answers.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                    v -> requestStoragePermissionFromDialog(activity, alertDialog, DialogInterface.BUTTON_POSITIVE));
            dialog = alertDialog;

        }

        return dialog;
    }

    /**
     * Both outcomes cancel the dialog, which fires its dismiss listener, so
     * PermissionOverlayActivity finishes after a grant or a denial. On a grant the broadcast goes
     * out before the cancel.
     */
    private static void requestStoragePermissionFromDialog(Activity activity, DialogInterface d, int w) {
        PermissionHelper.StorageRequest.getInstance(activity).request(activity, new PermissionResultListener() {
            @Override
            public void onGranted() {
                PermissionUtil.sendStorageBroadcast(activity);
                d.cancel();
            }

            @Override
            public void onDenied() {
                d.cancel();
            }
        });
    }

    /**
     * The negative button also cancels, which reaches the same dismiss listener.
     */
    private static void cancelDialog(DialogInterface d, int w) {
        d.cancel();
    }

    /**
     * LocalBroadcastManager delivers only within this app's process, so receivers must register
     * for this exact action string with the local manager, not with the context.
     */
    public static void sendStorageBroadcast(Context context) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dataAndStorageIntent");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
