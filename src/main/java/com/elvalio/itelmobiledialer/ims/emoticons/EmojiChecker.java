package com.elvalio.itelmobiledialer.ims.emoticons;

import android.util.Log;

public final class EmojiChecker {
	public static boolean isEmojiOnly(String content) {
        
        Log.e("content --", org.apache.commons.lang3.StringEscapeUtils.escapeJava(content));
        // Matches text made up only of symbol and emoji characters
        String regex = "([\\u20a0-\\u32ff\\u200d\\ufe0e\\ufe0f\\ud83c\\udc00-\\ud83d\\udeff\\ud83e\\udd00-\\ud83e\\uddff\\udbb9\\udce5-\\udbb9\\udcee\\ue43a]+)";
        // matches needs the whole content to fit the class. Any character outside it gives false.
        return content.matches(regex);
    }
}
