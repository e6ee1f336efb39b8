/*
 * Drives the startup permission screen through its two requests. allow reads the screen's last
 * request from the shadow and grants those permissions in the shadow application. It then sends
 * the result back through the same Activity entry the system uses. The test presses the grant
 * button and answers each request in turn. It checks the permission sets and their order, and that
 * the screen finishes with RESULT_OK.
 */
package com.elvalio.itelmobiledialer.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.az.teleport.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class StartupPermissionsActivityTest {

    /** Grants what the screen asks for and answers it the way the system's dialog does on "Allow". */
    private static String[] allow(StartupPermissionsActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting in the shadow application makes later permission checks by the screen see these
        // as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[request.requestedPermissions.length]);
        // dispatchRequestPermissionsResult is not public, so it is called by reflection with the
        // request's own code and the answer intent.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
        return request.requestedPermissions;
    }

    /** Contacts are asked first, then microphone and phone state; with both the screen answers OK. */
    @Test
    public void grantingBothSetsAnswersOk() {
        StartupPermissionsActivity activity = Robolectric.buildActivity(StartupPermissionsActivity.class).setup().get();
        activity.findViewById(R.id.grant_button).performClick();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, allow(activity));
        // The second request exists only after the first was answered, so each allow call answers
        // the newest request.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE}, allow(activity));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
