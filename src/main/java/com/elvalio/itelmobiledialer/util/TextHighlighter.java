package com.elvalio.itelmobiledialer.util;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

/**
 * Marks where a search text occurs in a list row, so the user sees why the row matched.
 */
public final class TextHighlighter {

    private TextHighlighter() {
    }

    /**
     * Bolds every case-insensitive occurrence of query (trimmed) in text. A null text gives an
     * empty string.
     */
    public static SpannableString highlight(String text, String query) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        if (text == null || query == null || query.trim().length() == 0) {
            return spannable;
        }
        String lowerText = text.toLowerCase();
        String lowerQuery = query.trim().toLowerCase();
        int start = lowerText.indexOf(lowerQuery);
        while (start >= 0) {
            int end = start + lowerQuery.length();
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = lowerText.indexOf(lowerQuery, end);
        }
        return spannable;
    }
}
