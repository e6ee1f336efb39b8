/*
 * Wraps in-app commands in Intents and sends them through LocalBroadcastManager, so only receivers
 * registered in this process see them. Most commands share the dialerguiintent action and differ
 * only in which extra key is set, often with an empty value, so receivers test for the key.
 * Message-related commands use messageintent, one uses exitintent, and data changes use an action
 * with no extras. Group and message commands go through IntentBroadcaster, which maps an
 * IntentType to its extra key using the static table filled at class load.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

public final class IntentUtil {

    /**
     * Filled by the static block below; this initializer runs first because it appears earlier in
     * the class. Every IntentType value gets an entry.
     */
    private static HashMap<IntentType, String> intentActionNames = new HashMap<IntentType, String>();

    /**
     * Returns the live table as a raw HashMap, so callers must cast the values, and any change
     * they make affects later broadcasts.
     */
    public static HashMap getIntentActionNames(){
        return intentActionNames;
    }

    public static final class IntentBroadcaster{

        /**
         * Must be assigned before broadcastActionWithExtras is called; until then it is null and
         * the call throws NullPointerException.
         */
        public static LocalBroadcastManager localBroadcastManager;

        /**
         * Sends both strings as one String[] under the mapped key, e.g. OUTGOING_SMS_MESSAGE gives
         * extra "sendsms" = {p1, p2}.
         */
        public static void  broadcastActionWithExtras(IntentType intentType, String p1, String p2){
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intent.putExtra((String) getIntentActionNames().get(intentType), new String[]{p1,p2});
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Each send looks up the app-wide LocalBroadcastManager; delivery is queued to the main thread
     * rather than run inside this call.
     */
    public static void sendStartCall(Context context, String val){
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("startcall", val);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendStartPaidCall(Context context, String val){
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("startpaidcall", val);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendStartVideoCall(Context context, String val){
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("startvideocall", val);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendStartIms(Context context, String val){
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("startims", val);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendStartSms(Context context, String val){
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("startsms", val);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Only the key's presence matters here; its value is an empty string.
     */
    public static void sendChangeStatus(Context context) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("changestatus", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Carries no extras, so receivers filter on this action alone.
     */
    public static void sendDataChanged(Context context){
        Intent intent = new Intent("async_task_loader_data_changed");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendRegistration(Context context){
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("SEND_REGISTRATION", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


    }

    public static void sendTransferCall(Context context, String phone){
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("transfercall", phone);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Uses the same transfercall key as sendTransferCall, plus a callID extra.
     */
    public static void sendTransferCallWithId(Context context, String phone, String callID){
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("transfercall", phone);
        intent.putExtra("callID", callID);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Uses the same "exit" key as sendExitIntent but on the dialerguiintent action, so the two
     * reach different receivers.
     */
    public static void sendExit(Context context){
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("exit", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendStopSipProvider(Context context){
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("stop_sipprovider", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendExitIntent(Context context){
        Intent intent1 = new Intent("com.elvalio.itelmobiledialer.exitintent");
        intent1.putExtra("exit", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
    }

    /**
     * The arrays are passed as given; the festival array travels under the key TYPE.
     */
    public static void sendMessageWithFiles(Context context, String fileName[], String caption[], String festival[]){
        Intent intent1 = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent1.putExtra("resultFilePath", fileName);
        intent1.putExtra("caption", caption);
        intent1.putExtra("TYPE", festival);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
    }

    /**
     * This and the two requests below go to messageintent, not dialerguiintent.
     */
    public static void sendLocation(Context context, String serviceCode) {
        Intent intent1 = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent1.putExtra("location", serviceCode);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
    }

    public static void sendLocationRequest(Context context, String fileName){
        Intent intent1 = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent1.putExtra("LOCATION_REQUEST", fileName);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
    }

    public static void sendAudioStopRequest(Context context, String audioRequest) {
        Intent intent1 = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent1.putExtra("AUDIO_STOP_REQUEST", audioRequest);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
    }

    public static void sendInitializeMediaRecording(Context context){
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("initializeMediaRecording", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendSubscribeForNumber(Context context, String number){
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("KEY_SEND_SUBSCRIBE_FOR_NUMBER", number);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static{
        intentActionNames.put(IntentType.LEAVE_GROUP, "leavegroup");
        intentActionNames.put(IntentType.ADD_MEMBER_TO_GROUP, "addgroupmember");

        intentActionNames.put(IntentType.OUTGOING_MESSAGE, "outgoingmessage");
        intentActionNames.put(IntentType.OUTGOING_FILE, "outgoingfile");
        intentActionNames.put(IntentType.CHANGE_GROUP_NAME, "changegroupname");
        intentActionNames.put(IntentType.OUTGOING_GROUP_MESSAGE, "outgoinggroupmessage");
        intentActionNames.put(IntentType.REMOVE_MEMBER_FROM_GROUP, "removegroupmember");
        intentActionNames.put(IntentType.OUTGOING_SMS_MESSAGE, "sendsms");
    }
    public enum IntentType{

        LEAVE_GROUP,
        ADD_MEMBER_TO_GROUP,
        REMOVE_MEMBER_FROM_GROUP,
        OUTGOING_MESSAGE,
        OUTGOING_FILE,
        CHANGE_GROUP_NAME,
        OUTGOING_GROUP_MESSAGE,
        OUTGOING_SMS_MESSAGE

    }

}
