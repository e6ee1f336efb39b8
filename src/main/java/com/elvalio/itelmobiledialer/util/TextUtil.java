/*
 * Turns the typed smileys in text shown to the user into the emoji strings paired with them.
 */
package com.elvalio.itelmobiledialer.util;

/**
 * Text shown to the user: typed smileys become their emoji.
 */
public final class TextUtil {
    private static final String[][] SMILEYS = {
            {":-)", "\uD83D\uDE42"}, {":)", "\uD83D\uDE42"}, {":-(", "\uD83D\uDE41"}, {":(", "\uD83D\uDE41"},
            {":D", "\uD83D\uDE03"}, {";)", "\uD83D\uDE09"}, {":P", "\uD83D\uDE1B"}, {":'(", "\uD83D\uDE22"},
    };

    private TextUtil() {
    }

    public static String toDisplayText(String text) {
        if (text == null) {
            return "";
        }
        String out = text;
        // Pairs apply in table order, each replacing every occurrence; a null text gives an empty
        // string, not null.
        for (String[] s : SMILEYS) {
            out = out.replace(s[0], s[1]);
        }
        return out;
    }
}
