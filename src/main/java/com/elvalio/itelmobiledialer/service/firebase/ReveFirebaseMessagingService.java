/*
 * Receives Firebase data pushes and routes them by the payload's type field. Type 0, or type 1
 * without a CallID, wakes DialerService. Type 1 with a CallID is a chat message that is stored and
 * notified, type 3 announces a contact who signed up, and type 4 is stored as a one-off message
 * under the sender number or the app name. Every data payload is first appended to a voip_push_log
 * file in the app's files directory. Duplicates are filtered through the static seenCallIds and
 * signupNumbers lists, messages are stored through DataHelper, and alerts go through AppSettings
 * and MessageNotifier.
 */
package com.elvalio.itelmobiledialer.service.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvalio.itelmobiledialer.data.AppStores;
import com.elvalio.itelmobiledialer.data.AvatarFiles;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.e2eencryption.End2EndEncryption;
import com.elvalio.itelmobiledialer.e2eencryption.KeyInfo;
import com.elvalio.itelmobiledialer.e2eencryption.KeyRequestReceiver;
import com.elvalio.itelmobiledialer.e2eencryption.SessionRegistry;
import com.elvalio.itelmobiledialer.ims.GroupLookup;
import com.elvalio.itelmobiledialer.ims.ImsContactChecker;
import com.elvalio.itelmobiledialer.ims.MessageActivity;
import com.elvalio.itelmobiledialer.ims.MessageFragment;
import com.elvalio.itelmobiledialer.ims.MessageFragmentGroup;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.MessageNotifier;
import com.elvalio.itelmobiledialer.service.MessageNotification;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppSettings;
import com.elvalio.itelmobiledialer.util.ChatRefresher;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.FileMessageParser;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class ReveFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Numbers already handled as signup pushes. Nothing here removes entries, so each number is
     * announced at most once per process.
     */
    private static final ArrayList<String> signupNumbers = new ArrayList<>();
    public static String pushTextKey = "push_text";
    public static String pushSenderKey = "push_sender";
    public static String pushCallIdKey = "push_callid";
    /**
     * Ids of chat pushes already handled, shared by the type 1 and type 4 paths, so a redelivered
     * push is not stored or notified twice. Nothing in this class removes entries.
     */
    public static ArrayList<String> seenCallIds = new ArrayList<>();
    /**
     * Per-instance time of the last DialerService wake-up, used to drop wake pushes that arrive
     * within 1000 ms of it.
     */
    long lastPushTime = 0;

    /** A push may be what starts the process: the stores are made ready before it is handled. */
    @Override
    public void onCreate() {
        super.onCreate();
        AppStores.init(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("FCM_PUSH", "From: " + String.valueOf(remoteMessage.getFrom()));
        if (remoteMessage.getData().size() > 0) {
            getSystemService("power");
            Log.i("FCM_PUSH", "Data Payload: " + remoteMessage.getData().toString());
            String logLine = "Payload from : " + remoteMessage.getFrom() + " ::payload:: " + remoteMessage.getData().toString();
            // Each payload is appended as one line. The file is created on first use, and the
            // append still runs if creation failed, because FileWriter in append mode also creates
            // a missing file.
            File file = new File(getFilesDir(), "voip_push_log");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true));
                bufferedWriter.append(logLine);
                bufferedWriter.newLine();
                bufferedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                String type = remoteMessage.getData().get("type");
                String number = remoteMessage.getData().get("number");
                String message = remoteMessage.getData().get("message");
                String callId = remoteMessage.getData().get("CallID");
                Log.w("GCMMessageListener", "GCM Got Push type: " + type + " from_number: " + number + " message: " + message + " callerId: " + callId);
                // The nested tests decode type. This first test is false only for type 0, or type
                // 1 with no CallID, which fall through to the wake-up at the end. Type 1 with a
                // CallID leaves at the next test and type 3 at the one after, and any other value
                // except 4 returns.
                if (type == null || (!type.equals("0") && !(type.equals("1") && callId == null))) {
                    if (type == null || !type.equals("1") || callId == null) {
                        if (type == null || !type.equals("3")) {
                            if (type == null || !type.equals("4")) {
                                return;
                            }
                            // Type 4: the body becomes the stored text, and a file:{{...}} body is
                            // reduced to its file content.
                            MessageEntry messageEntry = new MessageEntry();
                            messageEntry.lookupKey = message;
                            if (message.contains("file:{{") && message.endsWith("}}")) {
                                messageEntry.lookupKey = FileMessageParser.extractFileContent(message);
                            }
                            // The sender number names the entry, or the app name when no number
                            // came. number is blanked, so the entry is filed as one-to-one rather
                            // than as a group entry.
                            messageEntry.name = TextUtils.isEmpty(number) ? getString(R.string.app_name) : number;
                            messageEntry.category = 3210;
                            messageEntry.timeStamp = System.currentTimeMillis();
                            messageEntry.flags = 1;
                            messageEntry.number = "";
                            // mode is 0 when the matching chat screen is already open: either a
                            // one-to-one chat on this name, or a group chat whose current group id
                            // equals the empty number. Otherwise mode is 1.
                            if (!(MessageFragment.isOpen && messageEntry.number.length() == 0 && messageEntry.name.equalsIgnoreCase(MessageFragment.currentNumber)) && !(MessageFragmentGroup.isOpen && messageEntry.number.equalsIgnoreCase(MessageFragmentGroup.currentGroupId))) {
                                messageEntry.mode = 1;
                            } else {
                                messageEntry.mode = 0;
                            }
                            // The CallID is the de-duplication key. A push without one is keyed as
                            // null, so only the first such push is stored.
                            messageEntry.groupId = callId;
                            messageEntry.number = "";
                            if (!seenCallIds.contains(messageEntry.groupId)) {
                                seenCallIds.add(messageEntry.groupId);
                                // When the notifier has no list, the entry is still stored and
                                // notifyMessages receives null.
                                if (MessageNotifier.getInstance().notifications != null) {
                                    ArrayList<MessageNotification> notifications = MessageNotifier.getInstance().notifications;
                                    notifications.add(new MessageNotification(messageEntry.lookupKey, callId, number, number, false));
                                }
                                DataHelper.getInstance(this).insertMessage(messageEntry);
                                AppSettings.getInstance(this).notifyMessages(messageEntry.name, MessageNotifier.getInstance().notifications, messageEntry.number);
                            }
                            // The refresh runs for duplicates too.
                            ChatRefresher.refresh();
                            return;
                        }
                        Log.i("GCMMessageListener", "Got Push notification for new signup from: " + String.valueOf(number));
                        // Type 3: each number is processed once, and a later push for the same
                        // number returns before any lookup.
                        if (signupNumbers.contains(number))
                            return;

                        // A null cursor or an empty result ends handling without recording the
                        // number, so a later push for that number is checked again.
                        Cursor contactEntry = AppDatabase.QueryHolder.CursorQueries.query(new String[]{number});
                        if (contactEntry == null)
                            return;

                        boolean found = contactEntry.moveToFirst();
                        contactEntry.close();
                        if (found) {
                            // The number is recorded before the notification conditions are
                            // checked. A signup skipped because notifications are off is therefore
                            // never shown later.
                            signupNumbers.add(number);
                            // The number is matched literally, not as a regular expression
                            if (message.contains(number))
                                message = message.replace(number, "");
                            // Whatever text remains after removing the number is shown after one
                            // added space. An empty remainder falls back to the generic joined
                            // text further below.
                            String notificationText = TextUtils.isEmpty(message) ? "" : " " + message;
                            AppSettings appSettings = AppSettings.getInstance(this);
                            // All four conditions must hold. The three preferences default to
                            // false, true and true, so nothing is shown until
                            // USER_READY_FOR_NOTIFICATION has been set.
                            if (UserSession.isLoggedIn()
                                    && PrefsStore.getBoolean("USER_READY_FOR_NOTIFICATION", false)
                                    && PrefsStore.getBoolean("SHOW_NOTIFICATION", true)
                                    && PrefsStore.getBoolean("POPUP_NOTIFICATION", true)) {
                                String displayName = ContactUtils.getDisplayName(appSettings.context, number);
                                Bitmap avatar = AvatarFiles.loadAvatar(appSettings.context, number);
                                // Falls back to the default icon when no avatar file exists, and
                                // then to the raw number when no contact name is found.
                                if (avatar == null) {
                                    avatar = appSettings.defaultIcon;
                                }
                                Bitmap roundAvatar = ImageUtil.prepareAvatar(avatar);
                                if (displayName == null) {
                                    displayName = number;
                                }
                                if (TextUtils.isEmpty(notificationText)) {
                                    notificationText = String.format(" " + appSettings.context.getString(R.string._has_joined_app_you_can_chat_free), appSettings.context.getString(R.string.app_name));
                                }
                                appSettings.showPushNotification(displayName, notificationText, roundAvatar, number);
                                // A subscriber is created only for a non-empty number that is not
                                // the user's own, and only when IM is enabled in the SIP config.
                                // With encryption mode 1, the buddy's key is also requested.
                                if (number.length() > 0
                                        && !number.equals(UserSession.getLocalNumber())
                                        && SIPProvider.getConfig().IM) {
                                    DataHelper.getInstance(appSettings.context).createSubscriber(number);
                                    if (NumberFormatter.getEncryptionMode() == 1)
                                        KeyRequestReceiver.requestBuddyKey(appSettings.context, number);
                                }
                                // A second notification is built here from the title, text, icons,
                                // channel and phoneNumber held on the AppSettings instance, not
                                // from the displayName or notificationText computed above.
                                NotificationManager notificationManager = appSettings.notificationManager;
                                // The post-increment gives this notification the current counter
                                // value and advances the shared counter, so its id differs from
                                // those handed out earlier.
                                int notificationId = AppSettings.notificationCounter++;
                                NotificationCompat.Builder commonNotificationBuilder = appSettings.createBuilder();
                                Intent messageIntent = new Intent(appSettings.context, MessageActivity.class);
                                messageIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                messageIntent.putExtra("app.intent.im", "im");
                                messageIntent.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", appSettings.phoneNumber);
                                // Request code 0 with FLAG_UPDATE_CURRENT means that a newer
                                // intent made the same way overwrites the extras of any earlier
                                // pending intent.
                                PendingIntent contentIntent = PendingIntent.getActivity(appSettings.context, 0, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                // The two branches differ only in setting the large icon when one
                                // exists.
                                if (appSettings.largeIcon != null) {
                                    commonNotificationBuilder.setContentIntent(contentIntent);
                                    commonNotificationBuilder.setLargeIcon(appSettings.largeIcon).setSmallIcon(appSettings.smallIcon).setContentTitle(appSettings.title).setContentText(appSettings.title + " " + appSettings.text).setTicker(appSettings.title + " : " + appSettings.text).setVisibility(NotificationCompat.VISIBILITY_SECRET);
                                } else {
                                    commonNotificationBuilder.setContentIntent(contentIntent);
                                    commonNotificationBuilder.setSmallIcon(appSettings.smallIcon).setContentTitle(appSettings.title).setContentText(appSettings.title + " " + appSettings.text).setTicker(appSettings.title + " : " + appSettings.text).setVisibility(NotificationCompat.VISIBILITY_SECRET);
                                }
                                // Priority, category and channel are applied only on API levels
                                // that support them. From Android O a channel is required for the
                                // notification to appear.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    commonNotificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    commonNotificationBuilder.setCategory("social");
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    commonNotificationBuilder.setChannelId(appSettings.channelId);
                                }
                                commonNotificationBuilder.setAutoCancel(true);
                                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                                bigTextStyle.setBigContentTitle(appSettings.title);
                                bigTextStyle.bigText(appSettings.title + appSettings.text);
                                commonNotificationBuilder.setStyle(bigTextStyle);
                                Notification notification = commonNotificationBuilder.build();
                                // Vibration is added only when no call is in progress.
                                if (!DialerService.isInCall)
                                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                notificationManager.notify(notificationId, notification);
                            }
                        }
                        return;
                    }
                    // Type 1 with a CallID: the id is split on the literal separator {{}}, with
                    // the braces escaped because split takes a regex. The first part is the
                    // message id used for de-duplication, so "m7{{}}grpID=g2{{}}e2e=1" gives "m7".
                    String messageId = callId.split("\\{\\{\\}\\}")[0];
                    if (!seenCallIds.contains(messageId)) {
                        seenCallIds.add(messageId);
                        showMessageNotification(number, message, callId);
                    }
                    return;
                }
                // Wake-ups closer than 1000 ms to the previous one are dropped. For example,
                // pushes at t and t+600 ms start the service once, and a push at t+1200 ms starts
                // it again.
                if (System.currentTimeMillis() - this.lastPushTime > 1000) {
                    this.lastPushTime = System.currentTimeMillis();
                    Intent pushIntent = new Intent(this, DialerService.class);
                    pushIntent.putExtra("got_push", "");
                    startService(pushIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores a type 1 chat push as a one-to-one or group message, decrypting it when the CallID
     * carries e2e=1 and keys are available. It then reduces the text to a short notification line
     * and posts it.
     */
    private void showMessageNotification(String number, String message, String callId) {
        String[] pushType = callId.split("\\{\\{\\}\\}");
        String messageId = pushType[0];
        MessageEntry messageEntry = new MessageEntry();
        messageEntry.name = number;
        int encryption = callId.contains("e2e=1") ? 1 : 0;
        String grpId = "";
        // The group id comes from the last part containing grpID=, with its first six characters
        // dropped. For example, the part "grpID=g2" gives "g2".
        if (callId.contains("grpID=") && pushType.length > 0) {

            for (String part : pushType) {
                if (part.contains("grpID="))
                    grpId = part.substring(6);
            }
        }
        // A group not yet known locally is created as a placeholder, using the encryption flag
        // from the push, and a local broadcast asks the dialer UI to query the group's details.
        if (!TextUtils.isEmpty(grpId) && GroupLookup.lookup(this, grpId) == null) {
            DataHelper.getInstance(this).createGroup(grpId, "", "", "", 0, "1", encryption);
            Intent groupInfoIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            groupInfoIntent.putExtra("QUERY_GROUP_INFO", grpId);
            groupInfoIntent.putExtra("e2e", encryption);
            LocalBroadcastManager.getInstance(this).sendBroadcast(groupInfoIntent);
        }
        // This fixed text stays in place when the message is encrypted but no keys are available,
        // so the ciphertext is not put into the notification.
        String notificationText = "You have received a message. Please tap to check.";
        // version 1 marks text decrypted here and version 0 marks text stored still encrypted. The
        // plain branch leaves version at its default.
        if (encryption != 0 && message != null) {
            if (!TextUtils.isEmpty(grpId)) {
                KeyInfo groupKeys = DataHelper.getInstance(this).getGroupKeys(grpId);
                if (groupKeys.buddySeed != null && groupKeys.buddyPublicKey != null) {
                    messageEntry.lookupKey = new String(End2EndEncryption.decrypt(message.getBytes(), groupKeys.buddySeed, groupKeys.buddyPublicKey));
                    notificationText = messageEntry.lookupKey;
                    messageEntry.version = 1;
                } else {
                    messageEntry.lookupKey = message;
                    messageEntry.version = 0;
                }
            } else if (SessionRegistry.currentId != null && SessionRegistry.currentTag != null) {
                messageEntry.lookupKey = new String(End2EndEncryption.decrypt(message.getBytes(), SessionRegistry.currentId, SessionRegistry.currentTag));
                notificationText = messageEntry.lookupKey;
                messageEntry.version = 1;
            } else {
                messageEntry.lookupKey = message;
                messageEntry.version = 0;
            }
        } else {
            messageEntry.lookupKey = message;
            notificationText = message;
        }
        // An empty grpId marks a one-to-one message, and it also decides the insert call and the
        // open-chat test below.
        messageEntry.number = grpId;
        messageEntry.groupId = messageId;
        messageEntry.category = 200;
        messageEntry.timeStamp = System.currentTimeMillis();
        messageEntry.flags = 1;
        if (!(MessageFragment.isOpen && messageEntry.number.length() == 0 && messageEntry.name.equalsIgnoreCase(MessageFragment.currentNumber)) && !(MessageFragmentGroup.isOpen && messageEntry.number.equalsIgnoreCase(MessageFragmentGroup.currentGroupId)))
            messageEntry.mode = 1;
        else
            messageEntry.mode = 0;

        // For a file push, only the final name component is kept, lowercased, under the
        // received-media directory. A name that is empty, "." or ".." leaves the entry as category
        // 200 with no local path.
        if (messageEntry.lookupKey != null
                && messageEntry.lookupKey.startsWith("sendFILE:{{{")
                && messageEntry.lookupKey.contains(":::::")) {
            String extractFileName = new File(FileMessageParser.parse(messageEntry.lookupKey.toString())).getName();
            if (!extractFileName.isEmpty() && !extractFileName.equals(".") && !extractFileName.equals("..")) {
                File file = new File(ProfileImageHelper.getReceivedMediaDirectory(), extractFileName.toLowerCase());
                messageEntry.category = 404;
                messageEntry.groupName = file.getAbsolutePath();
            }
        }
        if (TextUtils.isEmpty(messageEntry.number))
            DataHelper.getInstance(this).insertMessage(messageEntry);
        else
            DataHelper.getInstance(this).insertGroupMessage(messageEntry);

        // The notification text is replaced by a generic line for each message kind, tested in
        // this order. A zipped plain-text file returns here, after the message is stored but
        // before any notification or refresh.
        if (notificationText.startsWith("sticker:{{") && notificationText.endsWith("}}"))
            notificationText = "You have received a sticker";
        else if (ImsContactChecker.isLocationRequest(notificationText))
            notificationText = getString(R.string.youHaveReceivedLocationRequest);
        else if (notificationText.startsWith("location:{{") && notificationText.endsWith("}}"))
            notificationText = getString(R.string.you_have_received_location_tap_to_see_it);
        else if (notificationText.startsWith("sendFILE:{{{")) {
            if (!notificationText.contains("{{text/plain}},zipped{{true}}"))
                notificationText = getString(R.string.you_have_received_file_tap_to_see_it);
            else
                return;

        } else if (notificationText.startsWith("contact:{{"))
            notificationText = getString(R.string.contactInfoReceived);
        else if (notificationText.contains("_:::*:::_"))
            notificationText = notificationText.substring(0, notificationText.indexOf("_:::*:::_")) + "'";

        // The notifier's shared list gains one entry, and notifyMessages is given the sender and
        // the group id, which is empty for one-to-one messages.
        ArrayList<MessageNotification> notifications = MessageNotifier.getInstance().notifications;
        notifications.add(new MessageNotification(notificationText, null, null, "", false));
        AppSettings.getInstance(this).notifyMessages(number, MessageNotifier.getInstance().notifications, grpId);
        ChatRefresher.refresh();
    }
}
