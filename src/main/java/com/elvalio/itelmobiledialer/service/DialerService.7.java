package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.az.teleport.R;
import com.elvalio.itelmobiledialer.account.AccountPrefs;
import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.SettingsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.e2eencryption.KeyPacketSender;
import com.elvalio.itelmobiledialer.e2eencryption.KeyRequestReceiver;
import com.elvalio.itelmobiledialer.ims.Burner;
import com.elvalio.itelmobiledialer.ims.DraftStore;
import com.elvalio.itelmobiledialer.ims.GroupLookup;
import com.elvalio.itelmobiledialer.ims.GroupRefresher;
import com.elvalio.itelmobiledialer.ims.MessageFragmentGroup;
import com.elvalio.itelmobiledialer.ims.messages.MessageFileHelper;
import com.elvalio.itelmobiledialer.network.ActiveSessionHolder;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.processor.call.CallProcessor;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper;
import com.elvalio.itelmobiledialer.service.dialerService.CallStatusText;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.remote.ImageUploader;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.EventBroadcaster;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;
import java.util.ArrayList;

public class DialerService extends Service implements ProfileImageHelper.ImageUpdateCallback, ProfileImageHelper.StringPairCallback, ProfileImageHelper.ProfileUpdateCallback, ProfileImageHelper.ErrorPairCallback {
    /**
     * This field is written by SipInitRunnable and read from other threads, so it is volatile to
     * make the new provider visible to them.
     */
    public static volatile SIPProvider sipProvider;
    public static DialerService instance;

    public StunInfo stunInfo;

    public static boolean foreground;
    public static boolean isCallTrying;
    public static boolean isCallEnded;
    public static boolean isCallActive;
    CallProcessor callProcessor;
    androidx.b.a_2<String, PendingEntry> pendingEntries;
    AudioManager audioManager;
    public ArrayList<String> pendingItems = new ArrayList<>();

    public static String baseUrl = "http://203.0.113.10/teleport/";
    public final class LocalBinder extends Binder {
        /**
         * This returns the static instance, which is null until it has been assigned.
         */
        static DialerService getService() {
            return instance;
        }
    }

    /**
     * This stores a new group and posts its creation message, then refreshes group info and
     * broadcasts the join and member change.
     */
    public final void handleGroupCreated(String from, String callId, String groupId, String groupName, String grpMembers, int groupType, String offlineMsg, int e2eStatus, long timeStamp) {
        Log.i("DialerService", " Ongroup created: " + groupName);
        Intent messagesIntent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        messagesIntent.putExtra("com.elvalio.itelmobiledialer.message.group_created", groupId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(messagesIntent);
        DataHelper.getInstance(instance).createGroup(groupId, groupName, grpMembers, from, groupType, offlineMsg, e2eStatus);
        // Messages count as read when this group's chat is currently open
        short deliveryStatus;
        if (MessageFragmentGroup.isVisible && groupId.equalsIgnoreCase(MessageFragmentGroup.currentGroupId)) {
            deliveryStatus = 0;
        } else {
            deliveryStatus = 1;
        }

        String userPhone = UserSession.getUserNumber();
        String displayName = from;
        // When the local user created the group, only the system message is stored; a notification
        // is shown only when someone else added the user.
        if (from.equals(userPhone)) {
            DataHelper.getInstance(instance).insertSystemMessage(callId, groupId, getString(R.string.group_has_been_created), timeStamp, deliveryStatus);
        } else {
            String contactName = ContactUtils.getDisplayName(this, from);
            if (contactName != null) {
                displayName = contactName;
            }
            String msg = String.format(getString(R.string.someone_has_added_you_to_this_group), displayName);
            DataHelper.getInstance(instance).insertSystemMessage(callId, groupId, msg, timeStamp, deliveryStatus);
            // The notification text also appends the group name in quotes after the shared format
            // string.
            showNotification(displayName, String.format(getString(R.string.someone_has_added_you_to_this_group) + " '%s'", displayName, groupName), groupId);
        }


        GroupRefresher.refresh(this, groupId);
        broadcastMessage("group_joined", groupId);

        broadcastGroupMembers(groupId);

        // The group key is requested only when NumberFormatter.getMode() returns 1.
        if (NumberFormatter.getMode() == 1) {
            KeyRequestReceiver.requestGroupKey(this, groupId);
        }
    }

    public final void updateGroupName(Message msg) {

        // A group not yet stored gets a placeholder row named "Group" with no members and is
        // subscribed, so the rename below has a row to update.
        if (!DataHelper.getInstance(this).groupExists(msg.getGroupId())) {
            msg.getCallID();
            DataHelper.getInstance(this).createGroup(msg.getGroupId(), "Group", "", "", 0, msg.getGroupType(), msg.getE2E());
            sipProvider.subscribeGroup(msg.getGroupId(), msg.getE2E());
        }


        // An unchanged name returns here, so a repeated rename posts no system message,
        // notification or broadcast.
        if (msg.getGroupName().equals(DataHelper.getInstance(this).getGroupName(msg.getGroupId()))) {
            return;
        }

        short deliveryStatus;
        // This uses the same read rule as handleGroupCreated: status 0 when this group's chat is
        // open, 1 otherwise.
        if (MessageFragmentGroup.isVisible && msg.getGroupId().equalsIgnoreCase(MessageFragmentGroup.currentGroupId)) {
            deliveryStatus = 0;
        } else {
            deliveryStatus = 1;
        }


        // The old name is read before the update and the name is read again after it. If the name
        // read back equals the old one, the group info is refreshed and the posted text omits the
        // name; otherwise the text carries the new name.
        String oldName = GroupLookup.find(this, msg.getGroupId()).name;
        DataHelper dataHelper = DataHelper.getInstance(this);
        String groupId = msg.getGroupId();
        String groupName = msg.getGroupName();
        Log.d("mLatitude", "updateGroupName");
        try {
            ContentValues values = new ContentValues();
            values.put("groupid", groupId);
            values.put("groupname", groupName);
            // Observers are notified only when a row actually changed. A failed update is logged
            // and the system message is still posted.
            if (dataHelper.database.update("group_table", values, "groupid = ?", new String[]{groupId}) > 0) {
                dataHelper.notifyChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String name2 = GroupLookup.find(this, msg.getGroupId()).name;
        if (name2.equals(oldName)) {
            GroupRefresher.refresh(this, msg.getGroupId());


            String displayName = msg.getFromUser();
            // The display name comes from the DialerCache map here, whereas the other branch asks
            // ContactUtils. Both fall back to the raw number.
            if (DialerCache.displayNames.containsKey(msg.getFromUser())) {
                displayName = DialerCache.displayNames.get(msg.getFromUser());
            }

            if (msg.getFromUser().equals(UserSession.getUserNumber())) {
                DataHelper.getInstance(this).insertSystemMessage(msg.getCallID(), msg.getGroupId(), String.format(CallStatusText.getStatusText(34), ""), msg.getTimeStamp(), deliveryStatus);
                showNotification(displayName, String.format(CallStatusText.getStatusText(34), ""), msg.getGroupId());
            } else {
                DataHelper.getInstance(this).insertSystemMessage(msg.getCallID(), msg.getGroupId(), String.format(CallStatusText.getStatusText(35), displayName, ""), msg.getTimeStamp(), deliveryStatus);
                showNotification(displayName, String.format(CallStatusText.getStatusText(35), displayName, ""), msg.getGroupId());
            }
        } else {
            String displayName = ContactUtils.getDisplayName(this, msg.getFromUser());
            if (displayName == null) {
                displayName = msg.getFromUser();
            }
            if (msg.getFromUser().equals(UserSession.getUserNumber())) {
                DataHelper.getInstance(this).insertSystemMessage(msg.getCallID(), msg.getGroupId(), String.format(CallStatusText.getStatusText(26), name2), msg.getTimeStamp(), deliveryStatus);
                showNotification(displayName, String.format(CallStatusText.getStatusText(26), name2), msg.getGroupId());
            } else {
                DataHelper.getInstance(this).insertSystemMessage(msg.getCallID(), msg.getGroupId(), String.format(CallStatusText.getStatusText(27), displayName, name2), msg.getTimeStamp(), deliveryStatus);
                showNotification(displayName, String.format(CallStatusText.getStatusText(27), displayName, name2), msg.getGroupId());
            }
        }
        broadcastMessage("update_group_name", msg.getGroupId());
    }

    public final void addGroupMembers(Message msg) {


        // An empty member string returns before anything else, so even an unknown group is not
        // created.
        if (msg.getGroupMembers().length() == 0) {
            return;
        }


        short deliveryStatus;
        if (MessageFragmentGroup.isVisible && msg.getGroupId().equalsIgnoreCase(MessageFragmentGroup.currentGroupId)) {
            deliveryStatus = 0;
        } else {
            deliveryStatus = 1;
        }

        if (!DataHelper.getInstance(this).groupExists(msg.getGroupId())) {
            msg.getCallID();
            DataHelper.getInstance(this).createGroup(msg.getGroupId(), msg.getGroupName(), msg.getGroupMembers(), "", 0, msg.getGroupType(), msg.getE2E());
            sipProvider.subscribeGroup(msg.getGroupId(), msg.getE2E());
        }

        ArrayList<String> currentMemberList = new ArrayList<String>();
        ArrayList<String> delta = new ArrayList<String>();
        String[] existing = DataHelper.getInstance(this).getGroupMemberNumbers(msg.getGroupId());
        if (existing != null) {
            for (String member : existing) {
                currentMemberList.add(member);
            }
        }
        // Incoming numbers are ';'-separated. Numbers already stored and the local user's own
        // number are skipped, so delta holds only new members. For example, stored "a;b" and
        // incoming "b;c;<own number>" give delta [c] and store "a;b;c".
        String[] members = (msg.getGroupMembers()).split(";");

        for (String member : members) {
            if (!currentMemberList.contains(member)) {
                if (!member.equals(UserSession.getUserNumber())) {
                    currentMemberList.add(member);
                    delta.add(member);
                }
            }
        }
        // When no new members are found there is no database write, no broadcast and no system
        // message.
        if (delta.size() > 0) {
            members = new String[currentMemberList.size()];
            members = currentMemberList.toArray(members);
            String updated = NumberFormatter.join(";", members);
            Log.i("memebers", updated);
            DataHelper.getInstance(this).updateGroupMember(msg.getGroupId(), updated);
            broadcastGroupMembers(msg.getGroupId());


            String displayName = ContactUtils.getDisplayName(this, msg.getFromUser());
            if (displayName == null) {
                displayName = msg.getFromUser();
            }

            // When the local user did the adding, only the system message is stored and no
            // notification is shown.
            if (msg.getFromUser().equals(UserSession.getUserNumber())) {
                DataHelper.getInstance(this).insertSystemMessage(msg.getCallID(), msg.getGroupId(), String.format(CallStatusText.getStatusText(28), NumberFormatter.joinWith(this, ", ", delta.toArray(new String[delta.size()]))), msg.getTimeStamp(), deliveryStatus);
            } else {
                DataHelper.getInstance(this).insertSystemMessage(msg.getCallID(), msg.getGroupId(), String.format(CallStatusText.getStatusText(25), displayName, NumberFormatter.joinWith(this, ", ", delta.toArray(new String[delta.size()]))), msg.getTimeStamp(), deliveryStatus);
                showNotification(displayName, String.format(CallStatusText.getStatusText(25), displayName, NumberFormatter.joinWith(this, ", ", delta.toArray(new String[delta.size()]))), msg.getGroupId());
            }
        }
    }

    public final void syncGroupMembers(Message msg) {


        // In this message the member string lists the numbers to remove, split on ';' with
        // duplicates dropped. For example, stored "a;b;c" and incoming "b;b" leave "a;c" stored.
        ArrayList<String> list = new ArrayList<>();
        msg.getGroupMembers();
        String[] s = msg.getGroupMembers().split(";");
        for (String n : s) {
            if (!list.contains(n)) {
                list.add(n);
            }
        }

        ArrayList<String> newList = new ArrayList<>();

        newList.addAll(list);

        ArrayList<String> oldList = new ArrayList<>();
        // The stored members are read before the group is created below, so for a group unknown
        // until now the old list is empty and no removal is recorded.
        String[] existing = DataHelper.getInstance(this).getGroupMemberNumbers(msg.getGroupId());
        if (existing != null) {
            for (String member : existing) {
                oldList.add(member);
            }
        }

        if (!DataHelper.getInstance(this).groupExists(msg.getGroupId())) {
            msg.getCallID();
            DataHelper.getInstance(this).createGroup(msg.getGroupId(), msg.getGroupName(), msg.getGroupMembers(), "", 0, msg.getGroupType(), msg.getE2E());
            sipProvider.subscribeGroup(msg.getGroupId(), msg.getE2E());
        }


        short deliveryStatus;
        if (MessageFragmentGroup.isVisible && msg.getGroupId().equalsIgnoreCase(MessageFragmentGroup.currentGroupId)) {
            deliveryStatus = 0;
        } else {
            deliveryStatus = 1;
        }


        // When the local user is in the removal list and the stored member count is 1, the group
        // is marked left and the method returns before the member list is rewritten. The
        // group_left broadcast goes out only when the local user is also the sender.
        if (newList.contains(UserSession.getUserNumber()) && DataHelper.getInstance(this).getGroupMemberCount(msg.getGroupId()) == 1) {

            String displayName = ContactUtils.getDisplayName(this, msg.getFromUser());
            if (displayName == null) {
                displayName = msg.getFromUser();
            }

            String message = String.format(CallStatusText.getStatusText(29), displayName);

            if (msg.getFromUser().equals(UserSession.getUserNumber())) {
                message = CallStatusText.getStatusText(30);
                notifyGroupLeft(msg.getGroupId());
            }
            DataHelper.getInstance(this).markGroupLeft(msg.getGroupId());

            DataHelper.getInstance(this).insertSystemMessage(msg.getCallID(), msg.getGroupId(), message, msg.getTimeStamp(), deliveryStatus);
            showNotification(displayName, message, msg.getGroupId());
            return;
        }

        // removeAll returns true only when at least one stored member matched the incoming list,
        // so a message naming nobody currently stored writes nothing, posts no system message and
        // sends no broadcast.
        boolean isUpdated = oldList.removeAll(newList);

        Log.i("removed", "Length: " + newList.size() + "Existing: " + oldList.size());

        if (isUpdated) {

            String message;
            String displayName = ContactUtils.getDisplayName(this, msg.getFromUser());
            if (displayName == null) {
                displayName = msg.getFromUser();
            }
            String[] members2 = new String[oldList.size()];
            members2 = oldList.toArray(members2);

            String updated = NumberFormatter.join(";", members2);

            DataHelper.getInstance(this).updateGroupMember(msg.getGroupId(), updated);
            instance.broadcastGroupMembers(msg.getGroupId());


            // A list holding only the sender gets its own status text, and that check comes before
            // the local-sender check.
            if (newList.size() == 1 && newList.get(0).equals(msg.getFromUser())) {
                DataHelper.getInstance(this).insertSystemMessage(msg.getCallID(), msg.getGroupId(), String.format(CallStatusText.getStatusText(31), displayName), msg.getTimeStamp(), deliveryStatus);
                showNotification(displayName, String.format(CallStatusText.getStatusText(31), displayName), msg.getGroupId());
            } else if (msg.getFromUser().equals(UserSession.getUserNumber())) {
                DataHelper.getInstance(this).insertSystemMessage(msg.getCallID(), msg.getGroupId(), String.format(CallStatusText.getStatusText(32), NumberFormatter.joinWith(this, ", ", newList.toArray(new String[newList.size()]))), msg.getTimeStamp(), deliveryStatus);
                message = String.format(CallStatusText.getStatusText(32), NumberFormatter.joinWith(this, ", ", newList.toArray(new String[newList.size()])));
                showNotification(displayName, message, msg.getGroupId());
            } else {
                DataHelper.getInstance(this).insertSystemMessage(msg.getCallID(), msg.getGroupId(), String.format(CallStatusText.getStatusText(33), displayName, NumberFormatter.joinWith(this, ", ", newList.toArray(new String[newList.size()]))), msg.getTimeStamp(), deliveryStatus);
                showNotification(displayName, String.format(CallStatusText.getStatusText(33), displayName, NumberFormatter.joinWith(this, ", ", newList.toArray(new String[newList.size()]))), msg.getGroupId());
            }
        }
    }

    private void broadcastGroupMembers(String groupId) {
        broadcastMessage("update_group_members", groupId);
    }

    public void notifyGroupLeft(String groupId) {
        AppLog.e("notifyNewGroupLeft " + groupId);
        broadcastMessage("group_left", groupId);
    }

    public final void sendVideoAccept(int videoCodecID) {
        sendDialerBroadcast("video_accept", String.valueOf(videoCodecID));
    }


    /**
     * When the provider has not been created yet, nothing is sent.
     */
    public static void sendSeen(String calledNumber, String msgId, boolean isGroup) {
        if (sipProvider != null) {
            Log.i("DialerService", "Got seen req from MessageFragment for: " + msgId);
            sipProvider.messageSender.send(calledNumber, msgId, isGroup, Message.MessageType.IM_SEEN_SEND, Message.MessageStatus.IM_SEND_SEEN);
        }
    }

    public final void broadcastTyping(String msg, String groupID) {
        Intent typingIntent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        typingIntent.putExtra("typing_mesage", msg);
        typingIntent.putExtra("groupID", groupID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(typingIntent);
    }

    public final void setServerUrl(String ip) {
        String url = ip;
        // An empty value or the literal text "null" falls back to the default server. Only that
        // fallback changes baseUrl; any other ip leaves baseUrl as it is.
        if (TextUtils.isEmpty(ip) || ip.equals("null")) {
            url = "http://203.0.113.20/teleport/";
            baseUrl = "http://203.0.113.20/teleport/";
        }
        ProfileImageHelper.uploadUrl = url + "/profilePictureHandler.do";
        ProfileImageHelper.attachmentUrl = url + "/api/downloadAttachment.jsp";
        ProfileImageHelper.profileUploadUrl = url + "/UploadDownloadFile.do";
        ProfileImageHelper.signupCountryUrl = url + "/api/signupPin.jsp?type=country";
        ProfileImageHelper.countryUrl = url + "/api/country.jsp";
        // The URLs are set before the uploader starts and pending transfers are shown, so both use
        // the new server.
        ImageUploader.start(this);
        showFileTransfers();
    }

    public final void broadcastSignupStatus(final String status) {
        Intent signupIntent = new Intent("com.elvalio.itelmobiledialer.signupintent");
        signupIntent.putExtra("SIGNUP_STATUS", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(signupIntent);
        // The getInstance results are discarded. The calls only make sure each store exists,
        // created with the application context rather than the service.
        if ("success".equalsIgnoreCase(status)) {
            AccountPrefs.getInstance(getApplicationContext());
            DraftStore.getInstance(getApplicationContext());
            PrefsStore.getInstance(getApplicationContext());
            AppDatabase.getInstance(getApplicationContext());
            DataHelper.getInstance(getApplicationContext());
        }
    }

    public final void broadcastCallForwardingQuery(final String number) {
        Intent callForwardingQueryIntent = new Intent("CALL_FORWARDING_QUERY_ACTION");
        callForwardingQueryIntent.putExtra("call_forwarding_number", number);
        LocalBroadcastManager.getInstance(this).sendBroadcast(callForwardingQueryIntent);
    }

    public final void broadcastCallForwardingAdd(final String number) {
        Intent callForwardingAddIntent = new Intent("CALL_FORWARDING_ADD_OR_CHANGE_ACTION");
        callForwardingAddIntent.putExtra("call_forwarding_number", number);
        LocalBroadcastManager.getInstance(this).sendBroadcast(callForwardingAddIntent);
    }

    public final void broadcastCallForwardingDisable(final String status) {
        Intent callForwardingDisableIntent = new Intent("CALL_FORWARDING_DISABLE_ACTION");
        callForwardingDisableIntent.putExtra("call_forwarding_disable_status", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(callForwardingDisableIntent);
    }

    public static String getLocalizedString(int callStatusText) {
        return CallStatusText.getStatusText(callStatusText);
    }

    public final void updateDeliveryStatus(String msgOrGroupId, short status, boolean isGroup) {
        if (isGroup) {
            DataHelper dataHelper = DataHelper.getInstance(this);
            try {
                ContentValues values = new ContentValues();
                values.put("deliverystatus", Short.valueOf(status));
                // For groups the id is matched against the callerid column. The messages URI is
                // notified even when no row matched, but notifyChanged runs only for a real
                // update.
                int update = dataHelper.database.update("messages", values, "callerid = ?", new String[]{String.valueOf(msgOrGroupId)});
                dataHelper.context.getContentResolver().notifyChange(DataHelper.messagesUri, null);
                if (update > 0) {
                    dataHelper.notifyChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            DataHelper.getInstance(this).updateCallerDeliveryStatus(msgOrGroupId, status);
        }
        // The burn schedule is set for the id in both the group and the one-to-one case.
        Burner.scheduleBurnForNumber(msgOrGroupId, this);
    }

    public final void markSeen(String msgOrGroupId, String groupId) {
        Log.e("seen_tester", groupId + " for call id and group id " + msgOrGroupId);
        // Both updates use groupId; msgOrGroupId appears only in the log line.
        DataHelper.getInstance(this).markGroupMessageSeen(groupId);
        DataHelper.getInstance(this).markMessageSeen(groupId);
        getContentResolver().notifyChange(DataHelper.subscribersUri, null);
    }

    public final void broadcastCallSwitch(boolean isVideoCall) {
        Intent intent = new Intent("call_switch_action");
        intent.putExtra("is_video_call", isVideoCall);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final class SipInitRunnable implements Runnable {

        @Override
        public final void run() {
            // The provider is created only once; a later run reuses it and just rebinds the
            // holders.
            if (sipProvider == null) {
                sipProvider = SIPProvider.create(DialerService.this);
            }
            // Group info is force-loaded until the IS_GROUP_INFO_UPDATED flag is set.
            if (!SettingsStore.getFlag("IS_GROUP_INFO_UPDATED")) {
                EventBroadcaster.send("TYPE_FORCE_LOAD_GROUP_INFO");
            }

            KeyPacketSender.provider = sipProvider;
            callProcessor.sipProvider = sipProvider;
            ActiveSessionHolder.getInstance().sipProvider = sipProvider;
            MessageNotifier.getInstance().sipProvider = sipProvider;
            // The listener and all shared references are set before start(), so events that arrive
            // once the provider runs already reach callProcessor.
            sipProvider.eventHandler.listener = callProcessor;
            MessageFileHelper.sipProvider = sipProvider;

            sipProvider.start();
        }
    }
}
