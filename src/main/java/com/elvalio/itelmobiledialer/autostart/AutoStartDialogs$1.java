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
public final class AutoStartDialogs$1 implements DialogInterface.OnClickListener {

    final AutoStartDialogs val$dialogs;

    final Context val$context;

    final AutoStartInfo val$info;


    public AutoStartDialogs$1(AutoStartDialogs dialogs1, Context context1, AutoStartInfo info1) {
        this.val$dialogs = dialogs1;
        this.val$context = context1;
        this.val$info = info1;
    }



    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Mode 0 equals MODE_PRIVATE; same file and key as AutoStartHelper, so both paths clear
        // the same flag.
        this.val$context.getSharedPreferences("SalamDialer", 0)
                .edit()
                .putBoolean("key_is_first_run_protected", false)
                .apply();
        Context context = this.val$context;
        AutoStartInfo info = this.val$info;
        String model = android.os.Build.MODEL;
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
