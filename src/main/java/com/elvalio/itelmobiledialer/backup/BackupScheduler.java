/*
 * Works out the next automatic backup time from the stored selection position and saves it in the
 * app's shared preferences.
 */
package com.elvalio.itelmobiledialer.backup;

import android.content.Context;
import android.content.SharedPreferences;
import com.elvalio.itelmobiledialer.util.AppContext;

public final class BackupScheduler {

    public static void scheduleNextBackup() {
        Context context = AppContext.context;
        SharedPreferences sp = context.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE);
        int selectedPosition = sp.getInt("AUTO_BACKUP_SELECTION_POSITION", 0);

        long dayOffset = 0L;
        // Position 1 gives now plus 604800000 ms (a week); 0 is one day and 2 is thirty days.
        if (selectedPosition == 0) dayOffset = 24 * 60 * 60 * 1000L;
        if (selectedPosition == 1) dayOffset = 7 * 24 * 60 * 60 * 1000L;
        if (selectedPosition == 2) dayOffset = 30 * 24 * 60 * 60 * 1000L;
        // Position 3 writes nothing; any other unlisted position keeps a zero offset and stores
        // the current time.
        if (selectedPosition == 3) return;

        long nextBackupTime = System.currentTimeMillis() + dayOffset;
        sp.edit().putLong("next_backup_time", nextBackupTime).apply();
    }
}
