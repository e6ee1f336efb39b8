package com.elvalio.itelmobiledialer.data;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.model.PresenceStatus;

/**
 * Reads an app user's presence as the switch last told it, from the subscriber table, for the
 * dots and status lines of the contact screens. The table's presencestate codes sort the lists
 * (online first): 1 online, 2 away, 3 busy; any other code, including the 4 that a reset writes,
 * is offline.
 */
public final class SubscriberPresence {

    private SubscriberPresence() {
    }

    public static PresenceStatus getStatus(String number) {
        int state = DataHelper.getInstance().getSubscriberPresenceState(number);
        switch (state) {
            case 1:
                return PresenceStatus.Online;
            case 2:
                return PresenceStatus.Away;
            case 3:
                return PresenceStatus.Busy;
            default:
                return PresenceStatus.Offline;
        }
    }

    /**
     * "Last seen" text from the subscriber's last_online_time (ms), or null when the switch never
     * reported one, so the caller shows plain "offline".
     */
    public static String getLastSeen(Context context, String number) {
        long lastOnline = 0;
        Cursor cursor = null;
        try {
            cursor = DataHelper.getInstance(context).readableDatabase.rawQuery(
                    "SELECT last_online_time FROM subscriber WHERE number = ?", new String[]{number});
            if (cursor != null && cursor.moveToFirst()) {
                lastOnline = cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (lastOnline <= 0) {
            return null;
        }
        CharSequence when = DateUtils.getRelativeTimeSpanString(lastOnline, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
        return context.getString(R.string.last_seen, when);
    }
}
