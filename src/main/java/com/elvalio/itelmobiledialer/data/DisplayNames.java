/*
 * Picks the text shown for a number. The signed-in user's own number becomes the localized "you"
 * string with colons removed. Otherwise a cached display name is used, then the formatted number
 * when valid, else the raw input.
 */
package com.elvalio.itelmobiledialer.data;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.AppContext;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

public final class DisplayNames {
    public static String resolveDisplayName(String number) {
        if(UserSession.getUsername().equals(number)) return AppContext.context.getString(R.string.you).replace(":", "");
        else if(DialerCache.displayNames.containsKey(number)) return DialerCache.displayNames.get(number);
        else return NumberFormatter.isValidNumber(NumberFormatter.formatNumber(number))?NumberFormatter.formatNumber(number):number;
    }
}
