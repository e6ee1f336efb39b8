/*
 * Maps phone brands to the vendor settings screen where the app must be allowed to start or run in
 * the background, and drives the prompt for it. The static block fills settingsByBrand and
 * supportedBrands once, when the class loads. Both public methods upper-case Build.BRAND the same
 * way and look it up there. openAutoStartSettings only asks the package manager whether that
 * screen exists, while showAutoStartDialog shows the prompt whose button, through
 * onDialogConfirmed, clears the first-run flag and launches the screen.
 */
package com.elvalio.itelmobiledialer.autostart;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.az.teleport.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The type Auto start helper.
 */
public final class AutoStartHelper {

    /**
     * The Symphony brand.
     */
    public static String symphonyBrand = "SYMPHONY";

    /**
     * The Meizu brand.
     */
    public static String meizuBrand = "MEIZU";
    /**
     * The Huawei brand.
     */
    public static String huaweiBrand = "HUAWEI";
    /**
     * The Xiaomi brand.
     */
    public static String xiaomiBrand = "XIAOMI";

    /**
     * Keyed by upper-case brand; each value holds the dialog texts and either a package and
     * activity pair or, for Meizu, an intent action in packageName with no activityName.
     */
    public static HashMap<String, AutoStartInfo> settingsByBrand = new HashMap<>();

    /**
     * openAutoStartSettings returns false for any brand missing here, before it reads
     * settingsByBrand.
     */
    public static ArrayList<String> supportedBrands = new ArrayList<>();
    public static ArrayList<String> specialModels = new ArrayList<>();


    static {
        //Symphony
        AutoStartInfo autoStartInfo = new AutoStartInfo();
        autoStartInfo.brand = symphonyBrand;
        // %s takes the app name in showAutoStartDialog, and %n ends the text with the platform
        // line separator.
        autoStartInfo.message = "%s requires to be enabled in 'Smart Clean up' to function properly.%n";
        autoStartInfo.title = "Smart Clean";
        autoStartInfo.packageName = "com.android.settings";
        autoStartInfo.activityName = "com.android.settings.fuelgauge.PowerUsageSummary";
        settingsByBrand.put(symphonyBrand, autoStartInfo);

        //Huawei
        AutoStartInfo autoStartInfo1 = new AutoStartInfo();
        autoStartInfo1.brand = huaweiBrand;
        autoStartInfo1.message = "%s requires to be enabled in 'Protected App' to function properly.%n";
        autoStartInfo1.title = "Protected App";
        autoStartInfo1.packageName = "com.huawei.systemmanager";
        autoStartInfo1.activityName = "com.huawei.systemmanager.optimize.process.ProtectActivity";
        settingsByBrand.put(huaweiBrand, autoStartInfo1);

        //Xiaomi
        AutoStartInfo autoStartInfo3 = new AutoStartInfo();
        autoStartInfo3.brand = xiaomiBrand;
        autoStartInfo3.message = "%s requires to be enabled in 'Auto Start' and 'No restrictions' on 'Battery Saver' to function properly.%n";
        autoStartInfo3.title = "Auto Start";
        autoStartInfo3.packageName = "com.miui.securitycenter";
        autoStartInfo3.activityName = "com.miui.permcenter.autostart.AutoStartManagementActivity";
        settingsByBrand.put(xiaomiBrand, autoStartInfo3);

        //Meizu key with Xiaomi settings, replaced by the entry below
        AutoStartInfo autoStartInfo4 = new AutoStartInfo();
        autoStartInfo4.brand = meizuBrand;
        autoStartInfo4.message = "%s requires to be enabled in 'Auto Start' and 'No restrictions' on 'Battery Saver' to function properly.%n";
        autoStartInfo4.title = "Auto Start";
        autoStartInfo4.packageName = "com.miui.securitycenter";
        autoStartInfo4.activityName = "com.miui.permcenter.autostart.AutoStartManagementActivity";
        settingsByBrand.put(meizuBrand, autoStartInfo4);

        //Meizu
        AutoStartInfo autoStartInfo5 = new AutoStartInfo();
        autoStartInfo5.brand = meizuBrand;
        autoStartInfo5.message = "%s requires to be enabled in 'Permissions'->'Run in Background' to function properly.%n";
        autoStartInfo5.title = "Set Permission";
        autoStartInfo5.packageName = "com.meizu.safe.security.SHOW_APPSEC";
        // activityName is left null, and AutoStartSettingsClickListener uses that null to open
        // this page by action.
        settingsByBrand.put(meizuBrand, autoStartInfo5);

        supportedBrands.add(huaweiBrand);
        supportedBrands.add(xiaomiBrand);
        supportedBrands.add(symphonyBrand);
        supportedBrands.add(meizuBrand);

        specialModels.add("Redmi 3S");
        specialModels.add("Redmi Note 3");


    }


    /**
     * Checks whether the auto start settings screen of this device's brand can be resolved.
     *
     * @param context the context
     * @return true if the settings screen can be resolved
     */
    public static boolean openAutoStartSettings(@NonNull Context context) {

        // Locale.ROOT keeps the upper-casing independent of the user's language, so "Xiaomi"
        // becomes "XIAOMI" even where the default locale maps i differently, as Turkish does.
        String brand = Build.BRAND.toUpperCase(Locale.ROOT);

        Log.e("push: "," brand" + brand);

        if (supportedBrands.contains(brand)) {
            if (brand.equals("PHONE_TYPE_XIAOMI")) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                context.startActivity(intent);
                return false;
            } else if (brand.equals(meizuBrand)) {
                AutoStartInfo info = settingsByBrand.get(brand);

                // packageName holds an action here, so the intent is implicit; CATEGORY_DEFAULT is
                // added because MATCH_DEFAULT_ONLY in canResolveIntent counts only activities that
                // declare that category.
                Intent intent = new Intent(info.packageName);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("packageName", "com.az.teleport");

                boolean resolveIntent = canResolveIntent(context, intent);

                Log.e("push", " " + resolveIntent);

                return resolveIntent;
            }


            // An explicit component resolves only if that exact activity is installed, e.g.
            // AutoStartManagementActivity in com.miui.securitycenter on a Xiaomi phone.
            AutoStartInfo info = settingsByBrand.get(brand);
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(info.packageName, info.activityName));

            boolean resolveIntent = canResolveIntent(context, intent);

            Log.e("push", " " + resolveIntent);

            return resolveIntent;
        }

        return false;
    }

    /**
     * Returns true when at least one installed activity matches; nothing is launched, so the check
     * has no visible effect.
     */
    private static boolean canResolveIntent(@NonNull Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }


    /**
     * Show auto start dialog.
     *
     * @param context the context
     */
    public static void showAutoStartDialog(@NonNull Context context) {

        String brand = Build.BRAND.toUpperCase(Locale.ROOT);

        // Same key as openAutoStartSettings, so the texts match the screen that method tested.
        AutoStartInfo info = settingsByBrand.get(brand);

        // The title is the brand key itself, e.g. "HUAWEI", and the only button is labelled with
        // info.title; String.format puts the app_name resource in place of %s.
        new AlertDialog.Builder(context)
                .setTitle(info.brand)
                .setMessage(String.format(info.message, context.getString(R.string.app_name)))
                .setPositiveButton(info.title, (o, i) -> onDialogConfirmed(context, brand, info, o, i))
                .show();


    }

    private static void onDialogConfirmed(@NonNull Context context, String brand, AutoStartInfo info, DialogInterface o, int i) {

        // The flag is cleared before the launch, so it stays cleared even when the screen is
        // missing and the exception below is caught; apply() writes asynchronously.
        context.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE).edit().putBoolean("key_is_first_run_protected", false).apply();

        try {
            // Builds the same implicit Meizu intent that openAutoStartSettings tested, then
            // returns so the component path below is skipped.
            if (brand.equals(meizuBrand)) {

                Intent intent = new Intent(info.packageName);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("packageName", "com.az.teleport");
                context.startActivity(intent);
                return;
            }

            Intent intent = new Intent();
            intent.setComponent(new ComponentName(info.packageName, info.activityName));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing screen only logs the stack trace; the button has already dismissed the
            // dialog.
            e.printStackTrace();
        }
    }
}
