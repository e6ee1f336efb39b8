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
    private static final ArrayList<String> signupNumbers = new ArrayList<>();
    public static String pushTextKey = "push_text";
    public static String pushSenderKey = "push_sender";
    public static String pushCallIdKey = "push_callid";
    public static ArrayList<String> seenCallIds = new ArrayList<>();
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
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            try {
                String type = remoteMessage.getData().get("type");
                String number = remoteMessage.getData().get("number");
                String message = remoteMessage.getData().get("message");
                String callId = remoteMessage.getData().get("CallID");
                Log.w("GCMMessageListener", "GCM Got Push type: " + type + " from_number: " + number + " message: " + message + " callerId: " + callId);
                if (type == null || (!type.equals("0") && !(type.equals("1") && callId == null))) {
                    if (type == null || !type.equals("1") || callId == null) {
                        if (type == null || !type.equals("3")) {
                            if (type == null || !type.equals("4")) {
                                return;
                            }
                            MessageEntry messageEntry = new MessageEntry();
                            messageEntry.lookupKey = message;
                            if (message.contains("file:{{") && message.endsWith("}}")) {
                                messageEntry.lookupKey = FileMessageParser.extractFileContent(message);
                            }
                            messageEntry.name = TextUtils.isEmpty(number) ? getString(R.string.app_name) : number;
                            messageEntry.category = 3210;
                            messageEntry.timeStamp = System.currentTimeMillis();
                            messageEntry.flags = 1;
                            messageEntry.number = "";
                            if (!(MessageFragment.isOpen && messageEntry.number.length() == 0 && messageEntry.name.equalsIgnoreCase(MessageFragment.currentNumber)) && !(MessageFragmentGroup.isOpen && messageEntry.number.equalsIgnoreCase(MessageFragmentGroup.currentGroupId))) {
                                messageEntry.mode = 1;
                            } else {
                                messageEntry.mode = 0;
                            }
                            messageEntry.groupId = callId;
                            messageEntry.number = "";
                            if (!seenCallIds.contains(messageEntry.groupId)) {
                                seenCallIds.add(messageEntry.groupId);
                                if (MessageNotifier.getInstance().notifications != null) {
                                    ArrayList<MessageNotification> arrayList = MessageNotifier.getInstance().notifications;
                                    arrayList.add(new MessageNotification(messageEntry.lookupKey, callId, number, number, false));
                                }
                                DataHelper.getInstance(this).insertMessage(messageEntry);
                                AppSettings.getInstance(this).notifyMessages(messageEntry.name, MessageNotifier.getInstance().notifications, messageEntry.number);
                            }
                            ChatRefresher.refresh();
                            return;
                        }
                        Log.i("GCMMessageListener", "Got Push notification for new signup from: " + String.valueOf(number));
                        if (signupNumbers.contains(number))
                            return;

                        Cursor contactEntry = AppDatabase.QueryHolder.CursorQueries.query(new String[]{number});
                        if (contactEntry == null)
                            return;

                        boolean found = contactEntry.moveToFirst();
                        contactEntry.close();
                        if (found) {
                            signupNumbers.add(number);
                            // The number is matched literally, not as a regular expression
                            if (message.contains(number))
                                message = message.replace(number, "");
                            String notificationText = TextUtils.isEmpty(message) ? "" : " " + message;
                            AppSettings instance = AppSettings.getInstance(this);
                            if (UserSession.isLoggedIn()
                                    && PrefsStore.getBoolean("USER_READY_FOR_NOTIFICATION", false)
                                    && PrefsStore.getBoolean("SHOW_NOTIFICATION", true)
                                    && PrefsStore.getBoolean("POPUP_NOTIFICATION", true)) {
                                String displayName = ContactUtils.getDisplayName(instance.context, number);
                                Bitmap loadAvatar = AvatarFiles.loadAvatar(instance.context, number);
                                if (loadAvatar == null) {
                                    loadAvatar = instance.defaultIcon;
                                }
                                Bitmap prepareAvatar = ImageUtil.prepareAvatar(loadAvatar);
                                if (displayName == null) {
                                    displayName = number;
                                }
                                if (TextUtils.isEmpty(notificationText)) {
                                    notificationText = String.format(" " + instance.context.getString(R.string._has_joined_app_you_can_chat_free), instance.context.getString(R.string.app_name));
                                }
                                instance.showPushNotification(displayName, notificationText, prepareAvatar, number);
                                if (number.length() > 0
                                        && !number.equals(UserSession.getLocalNumber())
                                        && SIPProvider.getConfig().IM) {
                                    DataHelper.getInstance(instance.context).createSubscriber(number);
                                    if (NumberFormatter.getEncryptionMode() == 1)
                                        KeyRequestReceiver.requestBuddyKey(instance.context, number);
                                }
                                NotificationManager notificationManager = instance.notificationManager;
                                int notificationId = AppSettings.notificationCounter++;
                                NotificationCompat.Builder commonNotificationBuilder = instance.createBuilder();
                                Intent intent2 = new Intent(instance.context, MessageActivity.class);
                                intent2.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                intent2.putExtra("app.intent.im", "im");
                                intent2.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", instance.phoneNumber);
                                PendingIntent activity = PendingIntent.getActivity(instance.context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
                                if (instance.largeIcon != null) {
                                    commonNotificationBuilder.setContentIntent(activity);
                                    commonNotificationBuilder.setLargeIcon(instance.largeIcon).setSmallIcon(instance.smallIcon).setContentTitle(instance.title).setContentText(instance.title + " " + instance.text).setTicker(instance.title + " : " + instance.text).setVisibility(NotificationCompat.VISIBILITY_SECRET);
                                } else {
                                    commonNotificationBuilder.setContentIntent(activity);
                                    commonNotificationBuilder.setSmallIcon(instance.smallIcon).setContentTitle(instance.title).setContentText(instance.title + " " + instance.text).setTicker(instance.title + " : " + instance.text).setVisibility(NotificationCompat.VISIBILITY_SECRET);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    commonNotificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    commonNotificationBuilder.setCategory("social");
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    commonNotificationBuilder.setChannelId(instance.channelId);
                                }
                                commonNotificationBuilder.setAutoCancel(true);
                                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                                bigTextStyle.setBigContentTitle(instance.title);
                                bigTextStyle.bigText(instance.title + instance.text);
                                commonNotificationBuilder.setStyle(bigTextStyle);
                                Notification notification = commonNotificationBuilder.build();
                                if (!DialerService.isInCall)
                                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                notificationManager.notify(notificationId, notification);
                            }
                        }
                        return;
                    }
                    String messageId = callId.split("\\{\\{\\}\\}")[0];
                    if (!seenCallIds.contains(messageId)) {
                        seenCallIds.add(messageId);
                        showMessageNotification(number, message, callId);
                    }
                    return;
                }
                if (System.currentTimeMillis() - this.lastPushTime > 1000) {
                    this.lastPushTime = System.currentTimeMillis();
                    Intent intent4 = new Intent(this, DialerService.class);
                    intent4.putExtra("got_push", "");
                    startService(intent4);
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
    }

    private void showMessageNotification(String number, String message, String callId) {
        String[] pushType = callId.split("\\{\\{\\}\\}");
        String messageId = pushType[0];
        MessageEntry messageEntry2 = new MessageEntry();
        messageEntry2.name = number;
        int encryption = callId.contains("e2e=1") ? 1 : 0;
        String grpId = "";
        if (callId.contains("grpID=") && pushType.length > 0) {

            for (String part : pushType) {
                if (part.contains("grpID="))
                    grpId = part.substring(6);
            }
        }
        if (!TextUtils.isEmpty(grpId) && GroupLookup.lookup(this, grpId) == null) {
            DataHelper.getInstance(this).createGroup(grpId, "", "", "", 0, "1", encryption);
            Intent intent3 = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intent3.putExtra("QUERY_GROUP_INFO", grpId);
            intent3.putExtra("e2e", encryption);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent3);
        }
        String notificationText = "You have received a message. Please tap to check.";
        if (encryption != 0 && message != null) {
            if (!TextUtils.isEmpty(grpId)) {
                KeyInfo groupKeys = DataHelper.getInstance(this).getGroupKeys(grpId);
                if (groupKeys.buddySeed != null && groupKeys.buddyPublicKey != null) {
                    messageEntry2.lookupKey = new String(End2EndEncryption.decrypt(message.getBytes(), groupKeys.buddySeed, groupKeys.buddyPublicKey));
                    notificationText = messageEntry2.lookupKey;
                    messageEntry2.version = 1;
                } else {
                    messageEntry2.lookupKey = message;
                    messageEntry2.version = 0;
                }
            } else if (SessionRegistry.currentId != null && SessionRegistry.currentTag != null) {
                messageEntry2.lookupKey = new String(End2EndEncryption.decrypt(message.getBytes(), SessionRegistry.currentId, SessionRegistry.currentTag));
                notificationText = messageEntry2.lookupKey;
                messageEntry2.version = 1;
            } else {
                messageEntry2.lookupKey = message;
                messageEntry2.version = 0;
            }
        } else {
            messageEntry2.lookupKey = message;
            notificationText = message;
        }
        messageEntry2.number = grpId;
        messageEntry2.groupId = messageId;
        messageEntry2.category = 200;
        messageEntry2.timeStamp = System.currentTimeMillis();
        messageEntry2.flags = 1;
        if (!(MessageFragment.isOpen && messageEntry2.number.length() == 0 && messageEntry2.name.equalsIgnoreCase(MessageFragment.currentNumber)) && !(MessageFragmentGroup.isOpen && messageEntry2.number.equalsIgnoreCase(MessageFragmentGroup.currentGroupId)))
            messageEntry2.mode = 1;
        else
            messageEntry2.mode = 0;

        if (messageEntry2.lookupKey != null
                && messageEntry2.lookupKey.startsWith("sendFILE:{{{")
                && messageEntry2.lookupKey.contains(":::::")) {
            String extractFileName = new File(FileMessageParser.parse(messageEntry2.lookupKey.toString())).getName();
            if (!extractFileName.isEmpty() && !extractFileName.equals(".") && !extractFileName.equals("..")) {
                File file2 = new File(ProfileImageHelper.getReceivedMediaDirectory(), extractFileName.toLowerCase());
                messageEntry2.category = 404;
                messageEntry2.groupName = file2.getAbsolutePath();
            }
        }
        if (TextUtils.isEmpty(messageEntry2.number))
            DataHelper.getInstance(this).insertMessage(messageEntry2);
        else
            DataHelper.getInstance(this).insertGroupMessage(messageEntry2);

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

        ArrayList<MessageNotification> arrayList2 = MessageNotifier.getInstance().notifications;
        arrayList2.add(new MessageNotification(notificationText, null, null, "", false));
        AppSettings.getInstance(this).notifyMessages(number, MessageNotifier.getInstance().notifications, grpId);
        ChatRefresher.refresh();
    }
}
