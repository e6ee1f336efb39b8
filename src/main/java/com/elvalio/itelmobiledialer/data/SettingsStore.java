/*
 * Second static accessor to the "SalamDialer" preferences file that PrefsStore uses, so keys
 * written here are visible there. setFlag only ever stores true, and unset flags read false.
 */
package com.elvalio.itelmobiledialer.data;

import android.content.Context;
import android.content.SharedPreferences;

public final class SettingsStore {
    private static SharedPreferences prefs;
    public static void init(Context c) { prefs = c.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE); }
    public static void setFlag(String k){ prefs.edit().putBoolean(k,true).apply(); }
    public static void setInt(String k,int v){ prefs.edit().putInt(k,v).apply(); }
    public static boolean getFlag(String k){ return prefs.getBoolean(k,false); }
    public static int getInt(String k, int d){ return prefs.getInt(k,d); }
}
