/*
 * Maps each UriType to its content URI from UriConstants and calls ContentResolver.notifyChange so
 * observers of that URI hear of a write. init copies AppDatabase.contentResolver, so it must run
 * after that field is set, as AppDatabase.prepare does.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.HashMap;

public final class XUriChangeNotifier {
    private static ContentResolver resolver;
    /**
     * Sized to the enum count; init maps all ten types.
     */
    private static HashMap<UriType, Uri> uriMap = new HashMap<>(UriType.values().length);
    private static XLogger logger;

    public enum UriType {
        CALL_LOG,
        SMS_LOG,
        SUBSCRIBER,
        MESSAGE,
        MESSAGE_HISTORY,
        TOP_UP_LOG,
        RECHARGE,
        CONTACT,
        BLOCK,
        MESSAGE_STATUS
    }

    static void init() {
        resolver = AppDatabase.contentResolver;
        uriMap.put(UriType.CALL_LOG, UriConstants.callLogUri);
        uriMap.put(UriType.SMS_LOG, UriConstants.smsLogUri);
        uriMap.put(UriType.SUBSCRIBER, UriConstants.subscriberUri);
        uriMap.put(UriType.MESSAGE, UriConstants.messagesUri);
        uriMap.put(UriType.MESSAGE_HISTORY, UriConstants.messagesHistoryUri);
        uriMap.put(UriType.TOP_UP_LOG, UriConstants.topUpLogUri);
        uriMap.put(UriType.RECHARGE, UriConstants.rechargeUri);
        uriMap.put(UriType.CONTACT, UriConstants.contactUri);
        uriMap.put(UriType.BLOCK, UriConstants.blockUri);
        uriMap.put(UriType.MESSAGE_STATUS, UriConstants.messageStatusUri);

        logger = new XLogger("XDatabaseLog XUriChangeNotifier", XLogger.LogLevel.INFO);
    }

    public static void notifyChange(UriType uriType) {
        Uri uri = uriMap.get(uriType);
        // An unmapped type is logged instead; the null observer argument means no observer is
        // skipped.
        if (uri == null) logger.log("Trying to notify a null uri!");
        else resolver.notifyChange(uri, null);
    }
}
