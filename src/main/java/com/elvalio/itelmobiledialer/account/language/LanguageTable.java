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
        Integer idx1 = 1;
        languageNames.put(idx1, "Русский");
        languageCodes.put(idx1, "ru");
        countryCodes.put(idx1, "RU");
    }

    public static String getLanguageCode(int index) {
        HashMap<Integer, String> hashMap = languageCodes;
        // Only indexes 0 and 1 are registered. Any other index, including -1, falls back to "en".
        if (hashMap.containsKey(index)) {
            return hashMap.get(index);
        }
        return "en";
    }

    /** The names of the languages the app offers, by index, for the language picker. */
    public static String[] getLanguageNames() {
        String[] names = new String[languageNames.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = languageNames.get(i);
        }
        return names;
    }

    public static String getLanguageName() {
        String langName = "English";
        try {
            // Any stored index past the array is caught, returning "English".
            return new String[]{"English", "Русский"}[SettingsStore.getInt("language", 0)];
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
