package com.elvalio.itelmobiledialer.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.PrefsStore;

import java.util.List;

/**
 * The app's notifications: one helper holding the channels and the content (title, text,
 * pictures) of the notification being built, which the call and message code fill in through
 * {@link #setContent} and post with a builder from {@link #createBuilder()}. Chat messages are
 * posted here whole ({@link #showMessageNotification}).
 */
public final class AppSettings {
    private static AppSettings instance;
    /** Ids of the notifications each post makes (messages), so they don't replace each other. */
    public static int notificationCounter = 1;
    /** The intent of the incoming-call screen, given with the call. */
    public static Intent incomingCallIntent;

    public final Context context;
    public final NotificationManager notificationManager;
    /** The ordinary channel: messages, ongoing calls. */
    public final String channelId = "teleport_messages";
    /** The heads-up channel of incoming calls. */
    public final String highPriorityChannelId = "teleport_incoming_calls";
    public final int smallIcon = R.drawable.notification_small_icon;
    /** The picture of a contact without one (a round "#" avatar). */
    public final Bitmap defaultAvatar;
    /** Same picture as {@link #defaultAvatar}; the push service's name for it. */
    public final Bitmap defaultIcon;
    public String title;
    public String text;
    public Bitmap largeIcon;
    /** The number the notification is about (opens its chat). */
    public String phoneNumber;

    private AppSettings(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.defaultAvatar = ImageUtil.letterAvatar(null);
        this.defaultIcon = defaultAvatar;
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    this.context.getString(R.string.notification_channel_messages), NotificationManager.IMPORTANCE_DEFAULT));
            notificationManager.createNotificationChannel(new NotificationChannel(highPriorityChannelId,
                    this.context.getString(R.string.notification_channel_calls), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    /** The helper, keeping {@code callIntent} as the incoming-call screen's intent. */
    public static synchronized AppSettings getInstance(Context context, Intent callIntent) {
        incomingCallIntent = callIntent;
        return getInstance(context);
    }

    /** Sets what the next notification shows. */
    public void setContent(String title, Bitmap largeIcon, String text) {
        this.title = title;
        this.largeIcon = largeIcon;
        this.text = text;
    }

    /** Sets the content of a push notification about {@code number} (its poster posts it). */
    public void showPushNotification(String title, String text, Bitmap largeIcon, String number) {
        setContent(title, largeIcon, text);
        this.phoneNumber = number;
    }

    /** A builder on the ordinary channel. */
    public NotificationCompat.Builder createBuilder() {
        return new NotificationCompat.Builder(context, channelId);
    }

    /**
     * Whether incoming calls come as heads-up full-screen notifications (pref
     * "HEADS_UP_NOTIFICATION", on unless turned off).
     */
    public static boolean isHeadsUpEnabled() {
        return PrefsStore.getBoolean("HEADS_UP_NOTIFICATION", true);
    }

    /**
     * Posts the unread chat messages of {@code number} (or of group {@code groupId}) as one
     * notification, the newest as its text and each as a line; tapping it opens the chat. The
     * items are the notifier's entries, each printing as its message text. One notification per
     * chat, so a new message updates it.
     */
    public void showMessageNotification(String number, List<?> items, String groupId) {
        if (items == null || items.isEmpty()) {
            return;
        }
        String chat = groupId == null || groupId.length() == 0 ? number : groupId;
        String name = ContactUtils.getDisplayName(context, number);
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (Object item : items) {
            style.addLine(String.valueOf(item));
        }
        Intent open = new Intent().setClassName(context, "com.elvalio.itelmobiledialer.ims.MessageActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("app.intent.im", "im")
                .putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", chat);
        PendingIntent pending = PendingIntent.getActivity(context, chat.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = createBuilder()
                .setSmallIcon(smallIcon)
                .setContentTitle(name)
                .setContentText(String.valueOf(items.get(items.size() - 1)))
                .setNumber(items.size())
                .setStyle(style)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pending)
                .setAutoCancel(true);
        notificationManager.notify(chat, 1, builder.build());
    }

    /** Same as {@link #showMessageNotification}; the name the push service calls. */
    public void notifyMessages(String number, List<?> items, String groupId) {
        showMessageNotification(number, items, groupId);
    }

    /** The phone's default notification sound, as a URI string. */
    public static String getDefaultNotificationToneUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
    }

    public static String getDefaultNotificationTone() {
        return getDefaultNotificationToneUri();
    }
}
