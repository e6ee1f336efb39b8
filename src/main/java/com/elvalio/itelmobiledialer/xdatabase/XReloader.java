/*
 * Asks CommonDataLoaderService to reload contact or blocked-contact data by starting it with a
 * boolean extra that names the data set. The context comes from a SoftReference set by setContext.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.service.contact.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.util.AppLog;

import java.lang.ref.SoftReference;

public final class XReloader {

    private static SoftReference<Context> contextRef;

    public enum ReloadType {
        CONTACT_DATA,
        BLOCKED_CONTACT_DATA
    }

    /**
     * Must be called before reload, since contextRef is null until then.
     */
    static void setContext(Context context) {
        contextRef = new SoftReference<>(context);
    }

    public static void reload(ReloadType reloadType) {
        switch (reloadType) {
            case CONTACT_DATA:
                loadContactData();
                break;
            case BLOCKED_CONTACT_DATA:
                loadBlockedContactData();
                break;
        }
    }

    private static void loadContactData() {
        AppLog.e("XReloader loadContactData");
        // If the referenced context has been reclaimed, the reload is skipped without notice.
        if (contextRef.get() == null) return;
        Intent intent = new Intent(contextRef.get(), CommonDataLoaderService.class);
        intent.putExtra("RELOAD_CONTACT_DATA", true);
        contextRef.get().startService(intent);
    }

    private static void loadBlockedContactData() {
        AppLog.e("XReloader loadBlockedContactData");
        if (contextRef.get() == null) return;
        Intent intent = new Intent(contextRef.get(), CommonDataLoaderService.class);
        intent.putExtra("RELOAD_BLOCKED_CONTACT_DATA", true);
        contextRef.get().startService(intent);
    }
}
