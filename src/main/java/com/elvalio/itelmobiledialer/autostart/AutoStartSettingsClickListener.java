package com.elvalio.itelmobiledialer.autostart;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Click listener that clears the first-run flag and opens the brand's settings screen by component
 * name, or by action for an entry that names none (Meizu).
 */
public final class AutoStartSettingsClickListener implements DialogInterface.OnClickListener {

    final AutoStartDialogs dialogs;

    final Context context;

    final AutoStartInfo info;


    public AutoStartSettingsClickListener(AutoStartDialogs dialogs, Context context, AutoStartInfo info) {
        this.dialogs = dialogs;
        this.context = context;
        this.info = info;
    }



    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Same file and key as AutoStartHelper, so both paths clear the same flag.
        context.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("key_is_first_run_protected", false)
                .apply();
        try {
            Intent intent = new Intent();
            if (info.activityName == null) {
                // Meizu's entry holds its page's action and no activity: the page opens by action.
                intent.setAction(info.packageName).addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("packageName", context.getPackageName());
            } else {
                intent.setComponent(new ComponentName(info.packageName, info.activityName));
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
