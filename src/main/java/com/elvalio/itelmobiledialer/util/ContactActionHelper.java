package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Intent;

import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.data.UserSession;

/**
 * Opens the card of a contact tapped in a list. App users get the full card (chat, free calls,
 * presence); anyone else gets the card that offers a paid call and an invite. The cards are named
 * rather than linked, so the lists that open them build without the cards' own dependencies
 * (chat media, mute and ringtone settings).
 */
public final class ContactActionHelper {

    static final String USER_CARD = "com.elvalio.itelmobiledialer.home.ContactDetailsActivity";
    static final String NON_USER_CARD = "com.elvalio.itelmobiledialer.home.ContactDetailsNonUserActivity";

    private ContactActionHelper() {
    }

    /**
     * The number may come raw (as stored in the phone book) or already processed; DialerCache
     * knows app users by their processed number, so both forms are tried.
     */
    public static void openContact(Activity activity, String lookupKey, String number) {
        if (activity == null || number == null) {
            return;
        }
        String processed = NumberFormatter.formatNumber(number, UserSession.getCountryCode());
        boolean appUser = DialerCache.contactNames.containsKey(number) || DialerCache.contactNames.containsKey(processed);
        Intent intent = new Intent().setClassName(activity, appUser ? USER_CARD : NON_USER_CARD);
        intent.putExtra("KEY_NUMBER", appUser && DialerCache.contactNames.containsKey(processed) ? processed : number);
        intent.putExtra("KEY_LOOKUP_KEY", lookupKey);
        activity.startActivity(intent);
    }
}
