package com.elvalio.itelmobiledialer.util;

import android.content.Context;

/**
 * The application Context for code that has none at hand (string lookups in adapters, stores,
 * helpers). Set once by the program's start through {@link #init(Context)}.
 */
public final class AppContext {
    public static Context context;

    private AppContext() {
    }

    /** Keeps the application context (never an Activity, which would leak). */
    public static void init(Context c) {
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }
}
