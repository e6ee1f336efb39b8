package com.elvalio.itelmobiledialer.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runtime permission sets of the app and the one way they are asked for. The screens that ask
 * (StartupPermissionsActivity, ContactDetailsActivity, the storage dialog) do not override
 * onRequestPermissionsResult, so the answer is taken through the activity's result registry and
 * handed straight to the caller's PermissionResultListener.
 */
public final class PermissionHelper {

    /** Contacts and what a call needs at all: without them the app does not start. */
    private static final String[] STARTUP_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};
    private static final String[] CONTACTS_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private PermissionHelper() {
    }

    /**
     * The gate of the start and of DialerService: contacts and the startup set must both be held.
     */
    public static boolean hasRequiredPermissions(Context context) {
        return allGranted(context, CONTACTS_PERMISSIONS) && allGranted(context, STARTUP_PERMISSIONS);
    }

    /**
     * Asks for the permissions and reports once: onGranted when every one of them is held
     * afterwards, onDenied otherwise. The activity must be a ComponentActivity (every screen of
     * the app is an AppCompatActivity). permissionId keeps requests of different sets apart.
     */
    public static void requestPermissions(Activity activity, int permissionId,
                                          final PermissionResultListener listener, String[] permissions) {
        final AtomicReference<ActivityResultLauncher<String[]>> launcher = new AtomicReference<>();
        launcher.set(((ComponentActivity) activity).getActivityResultRegistry().register(
                "PermissionHelper." + permissionId,
                new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> results) -> {
                    // One answer per request: the key is freed for the next request of this set.
                    launcher.get().unregister();
                    if (!results.isEmpty() && !results.containsValue(Boolean.FALSE)) {
                        listener.onGranted();
                    } else {
                        listener.onDenied();
                    }
                }));
        launcher.get().launch(permissions);
    }

    static boolean allGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * One permission set: whether it is held, and asking for it. The nested classes below are the
     * names the callers use for each set.
     */
    public static class Request extends PermissionsBase {
        public final Context context;
        public final int permissionId;
        final String[] permissions;

        Request(Context context, int permissionId, String... permissions) {
            this.context = context;
            this.permissionId = permissionId;
            this.permissions = permissions;
        }

        public boolean isGranted() {
            return allGranted(context, permissions);
        }

        /** Held already: answers onGranted without asking again. */
        public void request(Activity activity, PermissionResultListener listener) {
            if (allGranted(activity, permissions)) {
                listener.onGranted();
                return;
            }
            requestPermissions(activity, permissionId, listener, permissions);
        }
    }

    /**
     * Contacts: asked first by the startup screen; ContactManagerService watches the phone book
     * only with them.
     */
    public static final class ContactsRequest extends Request {
        ContactsRequest(Context context) {
            super(context, 101, CONTACTS_PERMISSIONS);
        }

        public static ContactsRequest getInstance(Context context) {
            return new ContactsRequest(context);
        }
    }

    /** Microphone and phone state, asked after contacts by the startup screen. */
    public static final class StartupRequest extends Request {
        StartupRequest(Context context) {
            super(context, 102, STARTUP_PERMISSIONS);
        }

        public static StartupRequest getInstance(Context context) {
            return new StartupRequest(context);
        }
    }

    /** Storage for sending and receiving files: the storage dialog asks for it, DialerService checks it. */
    public static final class StorageRequest extends Request {
        StorageRequest(Context context) {
            super(context, 103, STORAGE_PERMISSIONS);
        }

        public static StorageRequest getInstance(Context context) {
            return new StorageRequest(context);
        }
    }

    /** Location, for sharing the own position. */
    public static final class LocationPermissionChecker extends Request {
        LocationPermissionChecker(Context context) {
            super(context, 104, LOCATION_PERMISSIONS);
        }

        public static LocationPermissionChecker with(Context context) {
            return new LocationPermissionChecker(context);
        }
    }

    /** First of the three steps before a call: the microphone. */
    public static final class PermissionManager extends Request {
        PermissionManager(Context context) {
            super(context, 105, Manifest.permission.RECORD_AUDIO);
        }

        public static PermissionManager with(Context context) {
            return new PermissionManager(context);
        }
    }

    /** Second step before a call: phone state, so that a GSM call can hold the app's call. */
    public static final class DialPermissionChecker extends Request {
        DialPermissionChecker(Context context) {
            super(context, 106, Manifest.permission.READ_PHONE_STATE);
        }

        public static DialPermissionChecker with(Context context) {
            return new DialPermissionChecker(context);
        }
    }

    /** Third step before a call: placing a phone call, for the calls DialerService hands to the phone. */
    public static final class CallPermissionChecker extends Request {
        CallPermissionChecker(Context context) {
            super(context, 107, Manifest.permission.CALL_PHONE);
        }

        public static CallPermissionChecker with(Context context) {
            return new CallPermissionChecker(context);
        }
    }
}
