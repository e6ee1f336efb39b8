/*
 * Holds content URIs under one authority, one per data set, parsed once when the class loads.
 * XUriChangeNotifier maps its UriType values to these same objects and passes them to
 * ContentResolver.notifyChange, so observers must register on these URIs to hear of store changes.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.net.Uri;

public final class UriConstants {
    public static final Uri callLogUri;
    public static final Uri smsLogUri;
    public static final Uri subscriberUri;
    public static final Uri messagesUri;
    public static final Uri messagesHistoryUri;
    public static final Uri topUpLogUri;
    public static final Uri rechargeUri;
    public static final Uri contactUri;
    public static final Uri blockUri;
    public static final Uri messageStatusUri;
    /**
     * This and the two fields below have no UriType in XUriChangeNotifier, so that class cannot
     * send change notifications for them.
     */
    public static final Uri rateTableUri;
    public static final Uri groupTableUri;
    public static final Uri didTableUri;

    static {
        callLogUri = Uri.parse("content://com.az.teleport/log");
        smsLogUri = Uri.parse("content://com.az.teleport/sms_log");
        subscriberUri = Uri.parse("content://com.az.teleport/subscriber");
        messagesUri = Uri.parse("content://com.az.teleport/messages");
        messagesHistoryUri = Uri.parse("content://com.az.teleport/messages_history");
        topUpLogUri = Uri.parse("content://com.az.teleport/topuplog");
        rechargeUri = Uri.parse("content://com.az.teleport/recharge_table");
        contactUri = Uri.parse("content://com.az.teleport/contacts");
        blockUri = Uri.parse("content://com.az.teleport/block");
        messageStatusUri = Uri.parse("content://com.az.teleport/message_status");
        rateTableUri = Uri.parse("content://com.az.teleport/rate_table");
        groupTableUri = Uri.parse("content://com.az.teleport/group_table");
        didTableUri = Uri.parse("content://com.az.teleport/did_table");
    }
}
