package com.elvalio.itelmobiledialer.service;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.elvalio.itelmobiledialer.data.SettingsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.service.dialerService.MessageBag;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.EventBroadcaster;
import com.elvalio.itelmobiledialer.util.AppContext;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.xdatabase.GroupStore;
import com.elvalio.itelmobiledialer.processor.contactblock.BlockContactManager;
import com.elvalio.itelmobiledialer.processor.SmsHandler;
import com.elvalio.itelmobiledialer.media.AudioStream;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.network.ActiveSessionHolder;
import com.elvalio.itelmobiledialer.e2eencryption.KeyPacketSender;
import com.elvalio.itelmobiledialer.ims.messages.MessageFileHelper;
import com.elvalio.itelmobiledialer.ims.messages.retry.RetryScheduler;
import com.elvalio.itelmobiledialer.signalling.session.CallSession;
import com.elvalio.itelmobiledialer.signalling.session.SessionRegistry;
import com.elvalio.itelmobiledialer.profile.ImageUpdateCallback;
import com.elvalio.itelmobiledialer.profile.StringPairCallback;
import com.elvalio.itelmobiledialer.profile.ProfileUpdateCallback;
import com.elvalio.itelmobiledialer.profile.ErrorPairCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class DialerService extends Service
        implements ImageUpdateCallback, StringPairCallback, ProfileUpdateCallback, ErrorPairCallback
{
    public static boolean foreground;
    public static volatile SIPProvider sipProvider                     = null;
    public static DialerType dialerType                         = DialerType.EXPRESS_PLATINUM;
    public static boolean connected;

    public static Object lock1;

    static  boolean isReady;
    public static boolean autoRegistering;
    public static boolean isCallActive;
    public final static Object syncLock;
    public String  lineNumber;
    public StunInfo stunInfo;
    BlockContactManager callProcessor;
    ExecutorService executor;
    AudioManager audioManager;
    public ServiceHandler handler = null;
    private InitRunnable      initTask      = new InitRunnable();
    public  ArrayList<String> pendingNumbers = new ArrayList<String>();

    Runnable cancelDialogTask = new Runnable()
    {
        public void run()
        {
            if ((sipProvider != null) && (sipProvider.accountRequestHandler != null)) {
                sipProvider.accountRequestHandler.sendRequest(100, null);
            }
        }
    };

    Runnable pinRunnable = new Runnable()
    {
        public void run()
        {
            String str = preferences.getString("TEMP_PIN", "");
            sipProvider.accountRequestHandler.sendRequest(101, str);
        }};

    Runnable retryDialogTask = new Runnable()
    {
        public void run()
        {
            sipProvider.accountRequestHandler.sendRequest(102, null);
        }};

    Runnable changeStatusRunnable = new Runnable(){
        public void run(){sipProvider.changeStatus(UserSession.getStatus(), UserSession.getStatusText());}};

    public Runnable closeRunnable = new Runnable()
    {
        public void run()
        {
            DialerService.this.pauseRegistrationAndUnregisterDialer();
        }
    };

    long lastChangeTime = 0L;
    long retryIntervalMs = 2000L; //2 seconds
    int subscribeSequence = 1001;
    ShowNotificationRunnable notificationRunnable = new ShowNotificationRunnable();
    public ArrayList<String> fileList = new ArrayList<String>();
    public volatile LatLng location = null;

    public final class InitRunnable implements Runnable
    {
        @Override
        public final void run()
        {
            if (sipProvider == null) {
                sipProvider = SIPProvider.getInstance(DialerService.this);
            }
            if (!SettingsStore.getFlag("IS_GROUP_INFO_UPDATED"))
            {
                EventBroadcaster.send("TYPE_FORCE_LOAD_GROUP_INFO");
            }

            KeyPacketSender.sipProvider = sipProvider;
            callProcessor.sipProvider = sipProvider;

            ActiveSessionHolder.getInstance().sipProvider = sipProvider;
            MessageNotifier.getInstance().sipProvider = sipProvider;
            sipProvider.accountRequestHandler.callProcessor = callProcessor;
            MessageFileHelper.sipProvider = sipProvider;
            sipProvider.start();
        }
    }

    final class CallStateListener extends PhoneStateListener
    {
        private CallStateListener() {}

        @Override
        public final void onCallStateChanged(int paramInt, String phoneNumber)
        {
            super.onCallStateChanged(paramInt, phoneNumber);

            AppLog.error(paramInt+" "+phoneNumber);

            if (paramInt == 0) {
                DialerService.isInCall = false;
            } else {
                DialerService.isInCall = true;
            }

            if ((paramInt == 2) && (sipProvider != null) && (SIPProvider.callState == CallState._200_OK)) {
                SIPProvider.inGsmCall = true;
            } else if ((paramInt == 0) && (sipProvider != null) && (SIPProvider.callState == CallState._200_OK)) {
                SIPProvider.inGsmCall = false;
            }
        }
    }


    public static final class LocalBinder
            extends Binder
    {
        static DialerService getService()
        {
            return instance;
        }
    }

    private BroadcastReceiver commandReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                Bundle bundle = intent.getExtras();
                if (bundle != null)
                {
                    if (bundle.containsKey("requesttype"))
                    {
                        String stringValue = bundle.getString("requesttype");
                        Log.i("DialerService", "Got signup makeRequest: "+stringValue);
                        if (stringValue != null)
                        {
                            if (stringValue.equalsIgnoreCase("signup"))
                            {
                                handler.post(cancelDialogTask);
                                return;
                            }
                            if (stringValue.equalsIgnoreCase("voicecall"))
                            {
                                handler.post(retryDialogTask);
                                return;
                            }

                            if (stringValue.equalsIgnoreCase("pinverification")) {
                                handler.post(pinRunnable);
                            }
                        }
                        return;
                    }
                    else
                    {
                        if (bundle.containsKey("login_request"))
                        {
                            if (sipProvider == null) {
                                restartSipProvider();
                            }

                            if (sipProvider != null) {
                                SIPProvider provider = sipProvider;
                                provider.loginCancelled = false;
                                new Thread(provider.loginTask).start();
                            }

                            return;
                        }

                        if (bundle.containsKey("shownumber"))
                        {
                            String numberValue = bundle.getString("shownumber");
                            broadcastNumber(numberValue);
                            return;
                        }
                        if (bundle.containsKey("transfercall"))
                        {
                            String numberValue = bundle.getString("transfercall");
                            String callIdValue = bundle.getString("callID");
                            transferCall(numberValue, callIdValue);
                            return;
                        }
                        if (bundle.containsKey("addcall"))
                        {
                            String numberValue = bundle.getString("addcall");
                            addParticipant(numberValue);
                            return;
                        }
                        if (bundle.containsKey("callswitch"))
                        {
                            switchCall();
                            return;
                        }
                        if (bundle.containsKey("callmerge"))
                        {
                            mergeCalls();
                            return;
                        }
                        if (bundle.containsKey("audiovideoswitch"))
                        {
                            String numberValue = bundle.getString("audiovideoswitch");
                            String callIdValue = bundle.getString("callID");
                            if (SessionRegistry.getMediaType(callIdValue) == 0)
                            {
                                audioToVideoCall(numberValue, callIdValue);
                                return;
                            }
                            videoToAudioCall(numberValue, callIdValue);
                            return;
                        }
                        if (bundle.containsKey("callswitchupdate"))
                        {
                            final String numberValue = bundle.getString("callswitchupdate");
                            final String callIdValue = bundle.getString("callID");
                            final int  videoStatusValue = bundle.getInt("videostatus");
                            final String str17 = getAccountId();
                            executor.execute(new Runnable() {

                                public final void run()
                                {
                                    if (sipProvider != null)
                                    {
                                        sipProvider.sendCallSwitchUpdate(str17, numberValue, callIdValue, videoStatusValue);
                                    }
                                }
                            });
                            return;
                        }
                        if (bundle.containsKey("sendp2pinfo"))
                        {
                            final String str11 = bundle.getString("sendp2pinfo");
                            final String str12 = bundle.getString("callid");
                            final String str13 = bundle.getString("p2p_info");
                            final String str14 = getAccountId();
                            new Thread(new Runnable() {

                                public final void run()
                                {
                                    if (sipProvider != null) {
                                        sipProvider.sendP2PInfo(str14, str11, str12, str13);
                                    }
                                }
                            }).start();
                            return;
                        }
                        if (bundle.containsKey("startcall"))
                        {
                            if (SIPProvider.getConfig().isAppRTCVideoEnabled()) {
                                String stringValue = bundle.getString("startcall");
                                String callIdValue = NumberFormatter.getIdPrefix() + getAccountId() + System.nanoTime();
                                Log.d("DialerService", "Got start video call request: number: " + stringValue + " callID: " + callIdValue);

                                startCall("outgoing", stringValue, callIdValue, false);
                                return;
                            }

                            String str9 = bundle.getString("startcall");
                            placeCall(str9, 0, false);
                            return;
                        }
                        else if (bundle.containsKey("startcallnew"))
                        {
                            String str15 = bundle.getString("startcallnew");
                            String callIdValue = bundle.getString("callid");
                            placeCallWithId(str15, callIdValue, false);
                            return;
                        }
                        else if (bundle.containsKey("startvideocall"))
                        {
                            if (SIPProvider.getConfig().isAppRTCVideoEnabled()) {
                                String stringValue = bundle.getString("startvideocall");
                                String callIdValue = NumberFormatter.getIdPrefix() + getAccountId() + System.nanoTime();
                                Log.d("DialerService", "Got start video call request: number: "+stringValue+" callID: "+callIdValue);
                                String msisdnValue = "";

                                startVideoCall("outgoing", stringValue, callIdValue, msisdnValue);
                                return;
                            }

                            String str7 = bundle.getString("startvideocall");
                            placeCall(str7, 1, false);
                            return;
                        }
                        else if (bundle.containsKey("startvideocallnew"))
                        {
                            String str1 = bundle.getString("startvideocallnew");
                            String str2 = bundle.getString("callid");
                            placeVideoCallWithId(str1, str2);
                            return;
                        }
                        else if (bundle.containsKey("startpaidcall"))
                        {
                            if (SIPProvider.getConfig().isAppRTCVideoEnabled()) {
                                String stringValue = bundle.getString("startpaidcall");
                                String callIdValue = NumberFormatter.getIdPrefix() + getAccountId() + System.nanoTime();
                                Log.d("DialerService", "Got start video call request: number: " + stringValue + " callID: " + callIdValue);
                                startCall("outgoing", stringValue, callIdValue, true);
                                return;
                            }

                            String str5 = bundle.getString("startpaidcall");
                            placeCall(str5, 0, true);
                            return;
                        }
                        else if (bundle.containsKey("startpaidcallnew"))
                        {
                            String str3 = bundle.getString("startpaidcallnew");
                            String str4 = bundle.getString("callid");
                            placeCallWithId(str3, str4, true);
                            return;
                        }
                        else if (bundle.containsKey("send183forcallid"))
                        {
                            String str1 = bundle.getString("send183forcallid");
                            send183ForCallID(str1);
                            return;
                        }
                        else
                        {
                            if (bundle.containsKey("callivr"))
                            {
                                if (SIPProvider.getConfig().IVR_EXTENSION.length != 0)
                                {
                                    String str1 = SIPProvider.getConfig().IVR_EXTENSION.toString();
                                    placeCall(str1, 0, false);
                                }
                                return;
                            }
                            if (bundle.containsKey("acceptcall"))
                            {
                                String str1 = bundle.getString("acceptcall");
                                acceptCall(str1);
                                return;
                            }
                            if (bundle.containsKey("rejectcall"))
                            {
                                rejectCall();
                                return;
                            }
                            else if (bundle.containsKey("last_activity_share"))
                            {
                                isReady = false;
                                return;
                            }
                            else if (bundle.containsKey("sendsms"))
                            {
                                String[] stringArray = bundle.getStringArray("to1");
                                String messageValue = bundle.getString("compose");
                                if (sipProvider != null)
                                {
                                    if (stringArray != null)
                                    {
                                        for (String number : stringArray) {
                                            SmsHandler smsHandler = sipProvider.smsHandler;
                                            String toNumber = normalizeNumber(number);
                                            String deviceId = getDeviceId().replaceAll("\"", "");
                                            // the message body is cut to 1000 characters
                                            String text = messageValue.length() > 1000 ? messageValue.substring(0, 1000) : messageValue;
                                            String username = smsHandler.sipProvider.credentials.getUsername();
                                            String senderId = getSenderId();
                                            String accountId = getAccountId();
                                            ByteArray usernameBytes = new ByteArray(username);
                                            ByteArray accountIdBytes = new ByteArray(accountId);
                                            ByteArray toNumberBytes = new ByteArray(toNumber);
                                            ByteArray senderIdBytes = new ByteArray(senderId);
                                            ByteArray deviceIdBytes = new ByteArray(deviceId);
                                            ByteArray textBytes = new ByteArray(text);
                                            if (toNumberBytes.length != 0) {
                                                ByteArray smsId = new ByteArray().append(toNumberBytes)
                                                        .append(System.currentTimeMillis()).append(NumberFormatter.getIdPrefix());
                                                smsHandler.sendBuffer.reset();
                                                smsHandler.new SendThread(usernameBytes, accountIdBytes, toNumberBytes, senderIdBytes, deviceIdBytes, textBytes, smsId).start();
                                            }
                                        }
                                    }
                                }
                                return;
                            }
                            else if (bundle.containsKey("startsms"))
                            {
                                String number = bundle.getString("startsms");
                                startSMS(normalizeNumber(number));
                                return;
                            }
                            else if (bundle.containsKey("creategroup"))
                            {
                                String[] cg = bundle.getStringArray("creategroup");

                                    int mode = NumberFormatter.getDefaultEncryptionType();
                                    if (cg.length >= 3)
                                    {
                                        try
                                        {
                                            mode = Integer.parseInt(cg[2]);
                                        }
                                        catch (Exception localException27)
                                        {
                                            localException27.printStackTrace();
                                        }
                                    }
                                    SIPProvider provider = sipProvider;
                                    String memberList = cg[0];
                                    String groupName = cg[1];
                                    String[] members = memberList.split(";");
                                    provider.groupHandler.sendGroupRequest(members[0], groupName, "", memberList, "1", mode, Message.MessageStatus.IM_GROUP_CREATE, Message.MessageType.IM_GROUP_SUBSCRIBE_SEND);
                                    return;


                            }
                            else if (bundle.containsKey("start_retry_handler"))
                            {
                                RetryScheduler.getInstance(DialerService.this).scheduleRetry();
                                return;
                            }
                            else if (bundle.containsKey("startims"))
                            {
                                String number = bundle.getString("startims");
                                startIMS(normalizeNumber(number));
                                return;
                            }
                            else if (bundle.containsKey("startgroupims"))
                            {
                                String g = bundle.getString("startgroupims");
                                startGroupIMS(g);
                            }
                            else
                            {
                                if (bundle.containsKey("outgoingmessage"))
                                {
                                    MessageNotifier messageNotifier = MessageNotifier.getInstance();
                                    MessageBag msg = (MessageBag)bundle.getParcelable("outgoingmessage");

                                    if (msg.isValid())
                                    {
                                        String senderName = NumberFormatter.normalize(msg.senderName);
                                        int i = NumberFormatter.getDefaultEncryptionType();

                                        if (msg.read)
                                            i = msg.status;

                                        if (!senderName.equals(UserSession.getUsername())) {
                                            messageNotifier.sipProvider.sendMessage(msg.senderName, msg.phoneNumber, false, i, msg.msgHash);
                                        } else {
                                            AppLog.warn(AppContext.context.getString(com.az.teleport.R.string.you_shall_not_be_able_send_message_to_yourself));
                                            return;
                                        }
                                    }
                                    return;
                                }
                                else
                                {
                                    if (bundle.containsKey("KEY_SINGLE_QUOTED_OUTGOING_MESSAGE"))
                                    {
                                        bundle.getStringArray("KEY_SINGLE_QUOTED_OUTGOING_MESSAGE");
                                        MessageNotifier notifier = MessageNotifier.getInstance();
                                        MessageBag bag = bundle.getParcelable("KEY_SINGLE_QUOTED_OUTGOING_MESSAGE");

                                        if (!bag.isValid())
                                            return;

                                        String str1 = NumberFormatter.normalize(bag.senderName);
                                        int i = NumberFormatter.getDefaultEncryptionType();

                                        if (bag.read)
                                            i = bag.status;

                                        if (!str1.equals(UserSession.getUsername())) {
                                            notifier.sipProvider.sendQuotedMessage(str1, bag.phoneNumber, false, i, new ByteArray(bag.fileName), bag.type, bag.filePath, "", bag.msgHash);
                                        } else {
                                            AppLog.warn(AppContext.context.getString(com.az.teleport.R.string.you_shall_not_be_able_send_message_to_yourself));
                                            return;
                                        }
                                        return;
                                    }
                                    else
                                    {
                                        if (bundle.containsKey("KEY_GROUP_QUOTED_OUTGOING_MESSAGE"))
                                        {
                                            MessageNotifier notifier = MessageNotifier.getInstance();
                                            MessageBag bag = bundle.getParcelable("KEY_GROUP_QUOTED_OUTGOING_MESSAGE");

                                            if (!bag.isValid())
                                                return;

                                            String str1 = NumberFormatter.normalize(bag.groupName);
                                            int i = NumberFormatter.getDefaultEncryptionType();

                                            if (bag.read)
                                                i = bag.status;

                                            if (!TextUtils.isEmpty(bag.fileName))
                                                notifier.sipProvider.sendQuotedMessage(str1, bag.phoneNumber, true, i, new ByteArray(bag.fileName), bag.type, bag.filePath, "", bag.msgHash);
                                            else
                                                AppLog.warn(AppContext.context.getString(com.az.teleport.R.string.you_shall_not_be_able_send_message_to_yourself));
                                            return;
                                        }
                                        else
                                        {
                                            if (bundle.containsKey("editoutgoingmessage"))
                                            {
                                                MessageNotifier notifier = MessageNotifier.getInstance();
                                                MessageBag bag = bundle.getParcelable("editoutgoingmessage");

                                                if (!bag.isValid())
                                                    return;

                                                String str1 = NumberFormatter.normalize(bag.senderName);
                                                int i = NumberFormatter.getDefaultEncryptionType();

                                                if (bag.read)
                                                    i = bag.status;

                                                if (!str1.equals(UserSession.getUsername())) {
                                                    notifier.sipProvider.editMessage(str1, bag.phoneNumber, bag.mimeType, bag.timestamp, bag.size, bag.incoming, i, null, bag.msgHash);
                                                } else {
                                                    AppLog.warn(AppContext.context.getString(com.az.teleport.R.string.you_shall_not_be_able_send_message_to_yourself));
                                                    return;
                                                }
                                                return;
                                            }
                                            else
                                            {
                                                if (bundle.containsKey("editoutgoingquotemessage"))
                                                {
                                                    MessageNotifier notifier = MessageNotifier.getInstance();
                                                    MessageBag bag = bundle.getParcelable("editoutgoingquotemessage");

                                                    if (!bag.isValid())
                                                        return;

                                                    String str1 = NumberFormatter.normalize(bag.senderName);
                                                    int i = NumberFormatter.getDefaultEncryptionType();

                                                    if (bag.read)
                                                        i = bag.status;

                                                    if (!str1.equals(UserSession.getUsername())) {
                                                        notifier.sipProvider.editQuotedMessage(str1, bag.phoneNumber, bag.mimeType, bag.timestamp, bag.size, false, i, new ByteArray("" + bag.fileName), bag.type, bag.filePath, "", null, bag.msgHash);
                                                    } else {
                                                        AppLog.warn(AppContext.context.getString(com.az.teleport.R.string.you_shall_not_be_able_send_message_to_yourself));
                                                        return;
                                                    }
                                                    return;
                                                }
                                                else
                                                {
                                                    if (bundle.containsKey("outgoingfile"))
                                                    {
                                                        String[] stringArray = bundle.getStringArray("outgoingfile");
                                                        MessageNotifier notifier = MessageNotifier.getInstance();

                                                        if (stringArray == null || stringArray[0] == null || stringArray[0].length() <= 1)
                                                            return;
                                                        File localFile = new File(stringArray[1]);
                                                        if ((!localFile.exists()) || (!localFile.canRead()) || (localFile.length() <= 0L)) {
                                                            AppLog.warn(AppContext.context.getString(com.az.teleport.R.string.sorry_file_sending_failed));
                                                        } else {
                                                            notifier.sipProvider.fileSender.sendFile(stringArray[0], stringArray[1]);
                                                        }
                                                        return;
                                                    }
                                                    else
                                                    {
                                                        if (bundle.containsKey("outgoinggroupmessage"))
                                                        {
                                                            MessageNotifier notifier = MessageNotifier.getInstance();
                                                            MessageBag bag = bundle.getParcelable("outgoinggroupmessage");

                                                            if (!bag.isValid())
                                                                return;
                                                            try {
                                                                int i = NumberFormatter.getDefaultEncryptionType();
                                                                if (bag.read)
                                                                    i = bag.status;

                                                                String str1   = NumberFormatter.normalize(bag.groupName);

                                                                notifier.sipProvider.sendMessage(str1, bag.phoneNumber, true, i, bag.msgHash);

                                                            } catch (Exception localException21) {
                                                                localException21.printStackTrace();
                                                                return;
                                                            }
                                                        }
                                                        else
                                                        {
                                                            if (bundle.containsKey("editoutgoinggroupmessage"))
                                                            {
                                                                MessageNotifier notifier = MessageNotifier.getInstance();
                                                                MessageBag bag = bundle.getParcelable("editoutgoinggroupmessage");

                                                                if (!bag.isValid())
                                                                    return;

                                                                int i = NumberFormatter.getDefaultEncryptionType();
                                                                String str1 = bag.groupName;

                                                                if (bag.read)
                                                                    i = bag.status;

                                                                notifier.sipProvider.editMessage(str1, bag.phoneNumber, bag.mimeType, bag.timestamp, bag.size, true, i, null, bag.msgHash);

                                                                return;
                                                            }
                                                            else
                                                            {
                                                                if (bundle.containsKey("editoutgoingquotegroupmessage"))
                                                                {
                                                                    MessageNotifier notifier = MessageNotifier.getInstance();
                                                                    MessageBag bag = bundle.getParcelable("editoutgoingquotegroupmessage");

                                                                    if (!bag.isValid())
                                                                        return;

                                                                    String str1 = NumberFormatter.normalize(bag.groupName);
                                                                    int i = NumberFormatter.getDefaultEncryptionType();

                                                                    if (bag.read)
                                                                        i = bag.status;

                                                                    if (!str1.equals(UserSession.getUsername())) {
                                                                        notifier.sipProvider.editQuotedMessage(str1, bag.phoneNumber, bag.mimeType, bag.timestamp, bag.size, true, i, new ByteArray(bag.fileName), bag.type, bag.filePath, "", null, bag.msgHash);
                                                                    } else {
                                                                        AppLog.warn(AppContext.context.getString(com.az.teleport.R.string.you_shall_not_be_able_send_message_to_yourself));
                                                                        return;
                                                                    }
                                                                    return;
                                                                }
                                                                else
                                                                {
                                                                    if (bundle.containsKey("changegroupname"))
                                                                    {
                                                                        String[] strings = bundle.getStringArray("changegroupname");
                                                                        MessageNotifier notifier = MessageNotifier.getInstance();

                                                                        int i = NumberFormatter.getDefaultEncryptionType();
                                                                        if (strings != null && strings.length >= 3) {
                                                                            i = Integer.parseInt(strings[2]);
                                                                        }

                                                                        if (strings != null && strings[0] != null && strings[0].length() != 0) {
                                                                            notifier.sipProvider.groupHandler.sendGroupRequest(strings[0], strings[1], strings[0], "", "1", i, Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE, Message.MessageType.IM_GROUP_UPDATE_SEND);
                                                                        }
                                                                        return;
                                                                    }
                                                                    else
                                                                    {
                                                                        if (bundle.containsKey("addgroupmember"))
                                                                        {
                                                                            String[] strings = bundle.getStringArray("addgroupmember");
                                                                            MessageNotifier notifier = MessageNotifier.getInstance();
                                                                            int i = NumberFormatter.getDefaultEncryptionType();
                                                                            if (strings != null && strings.length >= 3) {
                                                                                i = Integer.parseInt(strings[2]);
                                                                            }
                                                                            if (strings != null && strings[0] != null && strings[0].length() != 0) {
                                                                                notifier.sipProvider.groupHandler.sendGroupRequest(strings[0], "", strings[0], strings[1], "1", i, Message.MessageStatus.IM_GROUP_UPDATE_ADD, Message.MessageType.IM_GROUP_UPDATE_SEND);
                                                                            }
                                                                            return;
                                                                        }
                                                                        else
                                                                        {
                                                                            if (bundle.containsKey("removegroupmember"))
                                                                            {
                                                                                String[] strings = bundle.getStringArray("removegroupmember");
                                                                                MessageNotifier notifier = MessageNotifier.getInstance();

                                                                                int i = NumberFormatter.getDefaultEncryptionType();

                                                                                if (strings != null && strings.length >= 3) {
                                                                                    i = Integer.parseInt(strings[2]);
                                                                                }
                                                                                if (strings != null && strings[0] != null && strings[0].length() != 0) {
                                                                                    notifier.sipProvider.removeGroupMember(strings[0], strings[1], "1", i);
                                                                                }
                                                                                return;
                                                                            }
                                                                            if (bundle.containsKey("leavegroup"))
                                                                            {
                                                                                String str1 = bundle.getString("leavegroup");
                                                                                int flag = DataHelper.getInstance(DialerService.this).getGroupEncryptionFlag(str1);

                                                                                sipProvider.removeGroupMember(str1, getAccountId(), "1", flag);

                                                                                return;
                                                                            }
                                                                            else
                                                                            {
                                                                                if (bundle.containsKey("fileupload"))
                                                                                {
                                                                                    MessageNotifier.getInstance();
                                                                                    MessageBag bag = bundle.getParcelable("fileupload");

                                                                                    MessageNotifier.uploadFile(bag, DialerService.this, DialerService.this);
                                                                                    return;
                                                                                }
                                                                                if (bundle.containsKey("fileuploadretry"))
                                                                                {
                                                                                    String[] retryData = bundle.getStringArray("fileuploadretry");
                                                                                    MessageNotifier.getInstance();
                                                                                    MessageNotifier.retryUpload(retryData, (ProfileUpdateCallback)DialerService.this, (ErrorPairCallback)DialerService.this);

                                                                                    return;
                                                                                }
                                                                                if (bundle.containsKey("filedownloadretry"))
                                                                                {
                                                                                    String[] downloadData  = bundle.getStringArray("filedownloadretry");
                                                                                    MessageNotifier.getInstance();

                                                                                    MessageNotifier.retryDownload(downloadData, (ImageUpdateCallback)DialerService.this, (StringPairCallback)DialerService.this);
                                                                                    return;
                                                                                }
                                                                                if (bundle.containsKey("changestatus"))
                                                                                {
                                                                                    sendDialpadBroadcast("changestatus", "");
                                                                                    if ((sipProvider != null) && (SIPProvider.registered))
                                                                                    {
                                                                                        handler.post(changeStatusRunnable);
                                                                                        return;
                                                                                    }
                                                                                }
                                                                                else
                                                                                {
                                                                                    if (bundle.containsKey("get_rate_duration"))
                                                                                    {
                                                                                        final String stringValue = bundle.getString("get_rate_duration");
                                                                                        if ((stringValue != null) && (SIPProvider.rateQueryEnabled))
                                                                                        {
                                                                                            handler.post(new Runnable() {
                                                                                                public void run()
                                                                                                {
                                                                                                    if (sipProvider != null) {
                                                                                                        sipProvider.requestRateDuration(stringValue);
                                                                                                    }
                                                                                                }
                                                                                            });
                                                                                        }
                                                                                        return;
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        if (bundle.containsKey("from_call"))
                                                                                        {
                                                                                            String stringValue = bundle.getString("from_call");
                                                                                            if ("reject".equals(stringValue))
                                                                                            {
                                                                                                rejectCall();
                                                                                                return;
                                                                                            }
                                                                                            if ("start_speaker".equals(stringValue))
                                                                                            {
                                                                                                audioManager.setSpeakerphoneOn(true);
                                                                                                return;
                                                                                            }
                                                                                            if ("stop_speaker".equals(stringValue))
                                                                                            {
                                                                                                audioManager.setSpeakerphoneOn(false);
                                                                                                return;
                                                                                            }
                                                                                            if ("start_mute".equals(stringValue))
                                                                                            {
                                                                                                AudioStream.muted = true;
                                                                                                return;
                                                                                            }
                                                                                            if ("stop_mute".equals(stringValue))
                                                                                            {
                                                                                                AudioStream.muted = false;
                                                                                                return;
                                                                                            }
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                            if (bundle.containsKey("send_dtmf"))
                                                                                            {
                                                                                                String dtmfTone = bundle.getString("send_dtmf");
                                                                                                String callId = bundle.getString("callid");

                                                                                                CallSession session = SessionRegistry.getInstance().find(callId);
                                                                                                if (session != null) {
                                                                                                    Log.w("DialerService", "Send DTMF: "+dtmfTone);
                                                                                                    AudioStream stream = session.rtp.audioStream;

                                                                                                    if (dtmfTone.charAt(0) == '*') {
                                                                                                        stream.sendDtmf(10);
                                                                                                        return;
                                                                                                    }

                                                                                                    if (dtmfTone.charAt(0) == '#')
                                                                                                    {
                                                                                                        stream.sendDtmf(11);
                                                                                                        return;
                                                                                                    }

                                                                                                    stream.sendDtmf(dtmfTone.charAt(0) - '0');
                                                                                                }
                                                                                                return;
                                                                                            }
                                                                                            if (bundle.containsKey("restart_sip_provider"))
                                                                                            {
                                                                                                restartSipProvider();
                                                                                                return;
                                                                                            }

                                                                                            if (bundle.containsKey("start_registration"))
                                                                                            {
                                                                                                startRegistration();
                                                                                                return;
                                                                                            }

                                                                                            if (bundle.containsKey("create_contact_directory"))
                                                                                            {
                                                                                                createContactDirectory();
                                                                                                return;
                                                                                            }

                                                                                            if (bundle.containsKey("manual_subscription"))
                                                                                            {
                                                                                                manualSubscription();
                                                                                                return;
                                                                                            }

                                                                                            if (bundle.containsKey("exit"))
                                                                                            {
                                                                                                Log.w("DialerService", "Constants.EXIT");
                                                                                                if (!SIPProvider.callActive) {
                                                                                                    exitService();
                                                                                                    return;
                                                                                                }
                                                                                            }
                                                                                            else
                                                                                            {
                                                                                                if (bundle.containsKey("stop_sipprovider"))
                                                                                                {
                                                                                                    Log.w("DialerService", "Constants.STOP_SIPPROVIDER");
                                                                                                    if (!SIPProvider.callActive) {
                                                                                                        closeSipProvider();
                                                                                                        return;
                                                                                                    }
                                                                                                }
                                                                                                else
                                                                                                {
                                                                                                    if (bundle.containsKey("KEY_SEND_SUBSCRIBE_FOR_NUMBER")) {
                                                                                                        final String number = bundle.getString("KEY_SEND_SUBSCRIBE_FOR_NUMBER");
                                                                                                        new Thread(new Runnable() {
                                                                                                            @Override
                                                                                                            public void run() {
                                                                                                                if (sipProvider != null) {
                                                                                                                    if (!NumberFormatter.isValidNumber(number))
                                                                                                                        return;

                                                                                                                    sipProvider.sendSubscribe(number, 0, subscribeSequence++, (new StringBuilder()).append(NumberFormatter.getIdPrefix()).
                                                                                                                            append(String.valueOf(System.currentTimeMillis()).substring(6)).toString());
                                                                                                                }
                                                                                                            }
                                                                                                        }).start();
                                                                                                        return;
                                                                                                    }

                                                                                                    if (bundle.containsKey("wakeup"))
                                                                                                    {
                                                                                                        final String str1 = bundle.getString("wakeup");
                                                                                                        final String[] additionalNumbers = bundle.getStringArray("additional_to_numbers");
                                                                                                        final boolean isGroup = bundle.getBoolean("isGroup", false);
                                                                                                        new Thread(new Runnable() {
                                                                                                            @Override
                                                                                                            public void run() {
                                                                                                                if (sipProvider != null)
                                                                                                                    sipProvider.sendWakeup(str1, additionalNumbers, isGroup);
                                                                                                            }
                                                                                                        }).start();
                                                                                                        return;
                                                                                                    }

                                                                                                    else if (bundle.containsKey("typing"))
                                                                                                    {
                                                                                                        final String number    = bundle.getString("typing");
                                                                                                        final boolean isGroup  = bundle.getBoolean("isGroup", false);
                                                                                                        final String str = getAccountId();
                                                                                                        new Thread(new Runnable() {

                                                                                                            public final void run()
                                                                                                            {
                                                                                                                if (sipProvider != null)
                                                                                                                    sipProvider.sendTyping(str, number, isGroup);
                                                                                                            }
                                                                                                        }).start();
                                                                                                        return;
                                                                                                    }
                                                                                                    else
                                                                                                    {
                                                                                                        if (bundle.containsKey("seen"))
                                                                                                        {
                                                                                                            String stringValue = bundle.getString("seen");
                                                                                                            String callIdValue = bundle.getString("callID");
                                                                                                            boolean isGroup = bundle.getBoolean("isGroup", false);

                                                                                                            Log.i("Dialerservice", "sending seen " + callIdValue + " for call id");
                                                                                                            sendSeen(stringValue, callIdValue, isGroup);
                                                                                                            return;
                                                                                                        }

                                                                                                        else if (bundle.containsKey("SEND_REGISTRATION")) {
                                                                                                            new Thread(new Runnable() {
                                                                                                                @Override
                                                                                                                public void run() {
                                                                                                                    if (sipProvider != null)
                                                                                                                        sipProvider.sendRegistration(60);
                                                                                                                }
                                                                                                            }).start();
                                                                                                            return;
                                                                                                        }

                                                                                                        else
                                                                                                        {
                                                                                                            if (bundle.containsKey("send_unregister")) {
                                                                                                                if (sipProvider != null) {
                                                                                                                    new Thread(new Runnable() {
                                                                                                                        @Override
                                                                                                                        public void run() {
                                                                                                                            if (sipProvider != null)
                                                                                                                                sipProvider.sendRegistration(60);
                                                                                                                        }
                                                                                                                    }).start();
                                                                                                                    return;
                                                                                                                }
                                                                                                            }
                                                                                                            else
                                                                                                            {
                                                                                                                if (bundle.containsKey("call_forwarding_query_request"))
                                                                                                                {
                                                                                                                    queryCallForwardingStatus();
                                                                                                                    return;
                                                                                                                }
                                                                                                                if (bundle.containsKey("call_forwarding_add_or_change_request"))
                                                                                                                {
                                                                                                                    String numberValue = bundle.getString("call_forwarding_add_or_change_request");
                                                                                                                    addOrUpdateCallForwardingRequest(numberValue);
                                                                                                                    return;
                                                                                                                }
                                                                                                                if (bundle.containsKey("call_forwarding_disable_request"))
                                                                                                                {
                                                                                                                    disableCallForwardingRequest();
                                                                                                                    return;
                                                                                                                }
                                                                                                                else if (bundle.containsKey("CALL_RECORDING_IMMEDIATE_START_ACTION"))
                                                                                                                {
                                                                                                                    if (SIPProvider.currentCall != null) {
                                                                                                                        SIPProvider.recordingEnabled = true;
                                                                                                                        if (SIPProvider.recordingFilePath == null) {
                                                                                                                            SIPProvider.recordingFilePath = sipProvider.createRecordingPath(SIPProvider.currentCall.callId);

                                                                                                                            SIPProvider.currentCall.recordingPath = SIPProvider.recordingFilePath;
                                                                                                                            try
                                                                                                                            {
                                                                                                                                sipProvider.recordingFile = new File(SIPProvider.recordingFilePath);
                                                                                                                                sipProvider.recordingStream = new FileOutputStream(sipProvider.recordingFile);
                                                                                                                            }
                                                                                                                            catch (Exception localException65)
                                                                                                                            {
                                                                                                                                localException65.printStackTrace();
                                                                                                                                return;
                                                                                                                            }
                                                                                                                        }
                                                                                                                        return;
                                                                                                                    }
                                                                                                                }
                                                                                                                else if (bundle.containsKey("CALL_RECORDING_IMMEDIATE_STOP_ACTION"))
                                                                                                                {
                                                                                                                    SIPProvider.stopRecording();
                                                                                                                    return;
                                                                                                                }
                                                                                                                else if (bundle.containsKey("QUERY_GROUP_INFO"))
                                                                                                                {
                                                                                                                    String g = bundle.getString("QUERY_GROUP_INFO");
                                                                                                                    sipProvider.queryGroupInfo(g, NumberFormatter.getDefaultEncryptionType());

                                                                                                                    return;
                                                                                                                }
                                                                                                                else if (bundle.containsKey("TYPE_FORCE_LOAD_GROUP_INFO"))
                                                                                                                {
                                                                                                                    updateGroupInfo(GroupStore.GroupQuery.getGroupIds());
                                                                                                                    return;
                                                                                                                }
                                                                                                                else if (bundle.containsKey("STOP_SERVICE"))
                                                                                                                {
                                                                                                                    exitService();
                                                                                                                    Log.w("DialerService", "service stopped");
                                                                                                                    return;
                                                                                                                }
                                                                                                                else if (bundle.containsKey("PAUSE_REGISTER_UNREGISTER_DIALER"))
                                                                                                                {
                                                                                                                    DialerService.this.getSharedPreferences("SalamDialer", 0).edit().putBoolean("DIALER_OPEN", false).apply();
                                                                                                                    pauseRegistrationAndUnregisterDialer();
                                                                                                                    Log.w("DialerService", "pauseRegistrationAndUnregisterDialer");
                                                                                                                    return;
                                                                                                                }
                                                                                                                else if (bundle.containsKey("RESUME_REGISTER_UNREGISTER_DIALER"))
                                                                                                                {
                                                                                                                    DialerService.this.getSharedPreferences("SalamDialer", 0).edit().putBoolean("DIALER_OPEN", true).apply();
                                                                                                                    try
                                                                                                                    {
                                                                                                                        handler.removeCallbacks(closeRunnable);
                                                                                                                    }
                                                                                                                    catch (Exception localException66)
                                                                                                                    {
                                                                                                                        localException66.printStackTrace();
                                                                                                                    }
                                                                                                                    handler.post(new Runnable() {
                                                                                                                        @Override
                                                                                                                        public void run() {
                                                                                                                            Log.i("DialerService", "screenONAndOnResume: dialer open");
                                                                                                                        }
                                                                                                                    });
                                                                                                                    if (sipProvider != null && sipProvider.isRegistrationPaused() && sipProvider.isRunning()) {
                                                                                                                        sipProvider.resumeRegistration();
                                                                                                                        Log.i("DialerService", "screenONAndOnResume: resumeRegistration");
                                                                                                                    } else if (sipProvider == null || !sipProvider.isRunning()) {
                                                                                                                        restartSipProvider();
                                                                                                                        Log.i("DialerService", "screenONAndOnResume: restartSipProvider");
                                                                                                                    }

                                                                                                                    Log.w("DialerService", "screenONAndOnResume");
                                                                                                                    return;
                                                                                                                }
                                                                                                                else if (bundle.containsKey("clear_notifications"))
                                                                                                                {
                                                                                                                    String from = bundle.getString("clear_notifications");
                                                                                                                    MessageNotifier.getInstance().clearNotifications(from);
                                                                                                                    return;
                                                                                                                }

                                                                                                                else if (bundle.containsKey("update_balance"))
                                                                                                                {
                                                                                                                    requestBalance();
                                                                                                                    return;
                                                                                                                }
                                                                                                                else if (bundle.containsKey("initializeMediaRecording"))
                                                                                                                {
                                                                                                                    initializeMediaRecording();
                                                                                                                    return;
                                                                                                                }
                                                                                                                else if (bundle.containsKey("showRunningCallNotification"))
                                                                                                                {
                                                                                                                    String shouldBeInCall = bundle.getString("showRunningCallNotification");
                                                                                                                    handleRunningCallNotification(shouldBeInCall, "", 0);
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }


                            }
                        }
                    }
                }
            }
            catch (Exception localException3)
            {
                localException3.printStackTrace();
            }
        }
    };
}
