/*
 * Tests AutoStartHelper and the profile screen's first-run prompt with Build.BRAND overwritten by
 * reflection. For the first brand, the dialog's text is checked and its positive button is
 * pressed. Pressing it clears the first-run flag in SalamDialer preferences and starts an explicit
 * component. For the second, the prompt's button sends an action intent carrying the app's package
 * name. For an unlisted brand no page opens and the map has no entry. Robolectric shadows record
 * shown dialogs and started activities, and the tests read them back.
 */
package com.elvalio.itelmobiledialer.autostart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.signup.ProfileInfoUpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** On a brand that hides apps from auto start, the app explains why and opens the brand's page. */
@RunWith(RobolectricTestRunner.class)
public class AutoStartSettingsTest {

    @Test
    public void brandDialogOpensTheProtectedAppsPageAndClearsTheFirstRunFlag() {
        // Build.BRAND is a static field; ReflectionHelpers writes it so the helper sees the chosen
        // brand.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Huawei");
        // A plain AppCompatActivity is enough because the helper only needs an activity to show
        // the dialog from and start the page with.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The flag starts true so that reading false afterwards proves the positive button wrote
        // it.
        activity.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE).edit()
                .putBoolean("key_is_first_run_protected", true).apply();

        AutoStartHelper.showAutoStartDialog(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The expected message ends with the line separator produced by %n, after the app name
        // from resources.
        String expected = String.format("%s requires to be enabled in 'Protected App' to function properly.%n",
                activity.getString(R.string.app_name));
        assertEquals(expected, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's handling may be posted, so the looper is idled before the flag and the
        // started intent are read.
        ShadowLooper.idleMainLooper();

        // getBoolean defaults to true here, so a missing key fails the check just as an unchanged
        // flag would.
        assertFalse(activity.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE)
                .getBoolean("key_is_first_run_protected", true));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.huawei.systemmanager", opened.getComponent().getPackageName());
        assertEquals("com.huawei.systemmanager.optimize.process.ProtectActivity", opened.getComponent().getClassName());
    }

    /** On a Meizu phone the first-run prompt of the profile screen opens the brand's page by its action. */
    @Test
    public void meizuPromptOpensItsPageByAction() {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Meizu");
        Application app = RuntimeEnvironment.getApplication();
        AppStart.launch();
        // the phone's security app, whose page answers the action
        ComponentName page = new ComponentName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
        IntentFilter action = new IntentFilter("com.meizu.safe.security.SHOW_APPSEC");
        action.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(page);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(page, action);

        Robolectric.buildActivity(ProfileInfoUpdateActivity.class).setup();
        // Every shown dialog is scanned and only a framework AlertDialog whose positive button
        // reads "Set Permission" is clicked; other dialogs the profile screen shows are left
        // alone.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            Button positive = shown instanceof android.app.AlertDialog
                    ? ((android.app.AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE) : null;
            if (positive != null && "Set Permission".contentEquals(positive.getText())) {
                positive.performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        Intent opened;
        // Other activities started along the way are drained and skipped until the one with the
        // expected action turns up.
        do {
            opened = shadowOf(app).getNextStartedActivity();
        } while (opened != null && !"com.meizu.safe.security.SHOW_APPSEC".equals(opened.getAction()));
        assertEquals(app.getPackageName(), opened.getStringExtra("packageName"));
    }

    @Test
    public void otherBrandsHaveNoSettingsPage() {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Pixel");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        assertFalse(AutoStartHelper.openAutoStartSettings(activity));
        // The map is looked up with the upper-case brand key and must hold nothing for it.
        assertTrue(AutoStartHelper.settingsByBrand.get("PIXEL") == null);
    }
}
