package com.elvalio.itelmobiledialer.account.language;

import com.elvalio.itelmobiledialer.data.SettingsStore;

import java.util.HashMap;

/**
 * Maps the numeric {@code "language"} preference to a human label, ISO language
 * code and country code.
 */
public final class LanguageTable {

    private static final HashMap<Integer, String> languageNames = new HashMap<>(3);
    private static final HashMap<Integer, String> languageCodes = new HashMap<>(3);
    private static final HashMap<Integer, String> countryCodes = new HashMap<>(3);

    static {
        Integer idx0 = 0;
        languageNames.put(idx0, "English");
        languageCodes.put(idx0, "en");
        countryCodes.put(idx0, "US");
    }

    public static String getLanguageCode(int index) {
        HashMap<Integer, String> hashMap = languageCodes;
        // Only index 0 is registered. Any other index, including -1, falls back to "en".
        if (hashMap.containsKey(index)) {
            return hashMap.get(index);
        }
        return "en";
    }

    public static String getLanguageName() {
        String langName = "English";
        try {
            // Any stored index other than 0 overflows the one-element array and is caught,
            // returning "English".
            return new String[]{"English"}[SettingsStore.getInt("language", 0)];
        } catch (Exception e) {
            return langName;
        }
    }

    /**
     * An unknown index falls back to "US", matching the "en" fallback for language codes.
     */
    public static String getCountryCode(int index) {
        HashMap<Integer, String> hashMap = countryCodes;
        if (hashMap.containsKey(index)) {
            return hashMap.get(index);
        }
        return "US";
    }

}
