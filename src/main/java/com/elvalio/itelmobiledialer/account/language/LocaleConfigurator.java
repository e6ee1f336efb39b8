/*
 * Reads the stored language index, picks and saves one on first use, and hands it to AppLog. If an
 * index is known, it switches the default Locale and this context's resource configuration to the
 * language and country from LanguageTable.
 */
package com.elvalio.itelmobiledialer.account.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.elvalio.itelmobiledialer.data.SettingsStore;
import com.elvalio.itelmobiledialer.util.AppLog;

import java.util.Locale;

/**
 * Applies the saved {@code "language"} preference to the app's resources.
 */
public final class LocaleConfigurator {

    public static void applyLanguage(Context context) {
        int languageIndex = SettingsStore.getInt("language", -1);
        // -1 means unset. Only an English device locale is mapped, to 0; otherwise -1 is saved and
        // detection repeats on the next call.
        if (languageIndex == -1) {
            if (context.getResources().getConfiguration().locale.getLanguage().equals("en")) {
                languageIndex = 0;
            }
            SettingsStore.setInt("language", languageIndex);
        }
        AppLog.setLanguageIndex(languageIndex);
        if (languageIndex != -1) {
            // Index 1, for example, gives ru and RU, so the locale becomes ru_RU.
            String languageCode = LanguageTable.getLanguageCode(languageIndex);
            String countryCode = LanguageTable.getCountryCode(languageIndex);
            AppLog.setLanguageCode(languageCode);
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Locale locale = new Locale(languageCode, countryCode);
            Locale.setDefault(locale);
            // Configuration.setLocale exists from API 17; older releases set the public locale
            // field instead.
            if (Build.VERSION.SDK_INT > 16) {
                configuration.setLocale(locale);
            } else {
                configuration.locale = locale;
            }
            resources.updateConfiguration(configuration, displayMetrics);
        }
    }

}
