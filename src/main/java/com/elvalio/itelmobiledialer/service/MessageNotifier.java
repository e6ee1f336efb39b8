package com.elvalio.itelmobiledialer.service;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.profile.ProfileImageHelper;
import com.elvalio.itelmobiledialer.remote.FailedMessageHandler;
import com.elvalio.itelmobiledialer.service.dialerService.MessageBag;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppContext;
import com.elvalio.itelmobiledialer.util.FileMessageParser;
import com.elvalio.itelmobiledialer.xdatabase.MessageStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The unread chat messages that have a notification on screen, one entry per message, and the
 * provider outgoing chat messages go through. DialerService adds an entry when a message arrives
 * and cancels a chat's entries (and its notification) when the chat is opened; the push service
 * adds entries for messages announced by push.
 */
public final class MessageNotifier {
    private static final MessageNotifier INSTANCE = new MessageNotifier();

    public volatile SIPProvider sipProvider;
    public final ArrayList<MessageNotification> notifications = new ArrayList<>();

    private MessageNotifier() {
    }

    public static MessageNotifier getInstance() {
        return INSTANCE;
    }

    /** Position of the entry of message {@code callId}, or -1. */
    public synchronized int indexOf(String callId) {
        for (int i = 0; i < notifications.size(); i++) {
            if (callId != null && callId.equals(notifications.get(i).callId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Drops the entries of one chat (a number or a group id) and removes its notification, which
     * AppSettings posts with the chat as its tag.
     */
    public synchronized void cancelNotification(String chat) {
        if (chat == null) {
            return;
        }
        for (Iterator<MessageNotification> it = notifications.iterator(); it.hasNext(); ) {
            if (chat.equals(it.next().chat)) {
                it.remove();
            }
        }
        if (AppContext.context != null) {
            NotificationManager nm = (NotificationManager) AppContext.context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(chat, 1);
        }
    }

    /**
     * Uploads the file of an outgoing file message; the callback then sends the message, with the
     * caption the chat stored on the message's row (long_message).
     */
    public static void uploadFile(MessageBag bag, ProfileImageHelper.ProfileUpdateCallback callback,
                                  ProfileImageHelper.ErrorPairCallback onError) {
        boolean isGroup = bag.groupName != null && bag.groupName.length() > 0;
        String caption = "";
        Cursor row = MessageStore.MessageQuery.getMessagesByCaller(bag.callId);
        if (row.moveToFirst() && row.getString(row.getColumnIndex("long_message")) != null) {
            caption = row.getString(row.getColumnIndex("long_message"));
        }
        row.close();
        FailedMessageHandler.sendFile(isGroup ? "" : bag.senderName, isGroup ? bag.groupName : "",
                bag.messageText, "caption{{" + caption + "}}", bag.callId, 0, callback, onError);
    }

    /** [number, group id, caller id, file path, content]: a failed upload the user asked to send again. */
    public static void retryUpload(String[] data, ProfileImageHelper.ProfileUpdateCallback callback,
                                   ProfileImageHelper.ErrorPairCallback onError) {
        if (data == null || data.length < 4) {
            return;
        }
        FailedMessageHandler.sendFile(data[0], data[1], data[3],
                "caption{{" + FileMessageParser.parseCaption(data.length > 4 ? data[4] : "") + "}}", data[2], 0, callback, onError);
    }

    /**
     * [number, group id, caller id, file path, content(, group info)], as the chat screens fill it:
     * a received file the user asked to fetch again. The server's name for it is in the message
     * content; it is fetched into the row's path (the received-media folder when the row has none).
     */
    public static void retryDownload(String[] data, ProfileImageHelper.ImageUpdateCallback callback,
                                     ProfileImageHelper.StringPairCallback listener) {
        if (data == null || data.length < 5) {
            return;
        }
        String serverName = FileMessageParser.parse(data[4]);
        File file = data[3] != null && data[3].length() > 0 ? new File(data[3])
                : new File(ProfileImageHelper.getReceivedMediaDirectory(), serverName.toLowerCase());
        FailedMessageHandler.download(serverName, file, data[2], data[1] != null && data[1].length() > 0,
                callback, listener, false, 1);
    }
}
