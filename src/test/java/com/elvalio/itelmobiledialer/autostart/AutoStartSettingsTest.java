package com.elvalio.itelmobiledialer.autostart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.az.teleport.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** On a brand that hides apps from auto start, the app explains why and opens the brand's page. */
@RunWith(RobolectricTestRunner.class)
public class AutoStartSettingsTest {

    @Test
    public void brandDialogOpensTheProtectedAppsPageAndClearsTheFirstRunFlag() {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Huawei");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE).edit()
                .putBoolean("key_is_first_run_protected", true).apply();

        AutoStartHelper.showAutoStartDialog(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String expected = String.format("%s requires to be enabled in 'Protected App' to function properly.%n",
                activity.getString(R.string.app_name));
        assertEquals(expected, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(activity.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE)
                .getBoolean("key_is_first_run_protected", true));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.huawei.systemmanager", opened.getComponent().getPackageName());
        assertEquals("com.huawei.systemmanager.optimize.process.ProtectActivity", opened.getComponent().getClassName());
    }

    @Test
    public void otherBrandsHaveNoSettingsPage() {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Pixel");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        assertFalse(AutoStartHelper.openAutoStartSettings(activity));
        assertTrue(AutoStartHelper.settingsByBrand.get("PIXEL") == null);
    }
}
