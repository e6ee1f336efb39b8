package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;

/**
 * The call screen. DialerService opens it with the call's extras (number, callid, call_type
 * "incoming"/"outgoing", is_video_call, is_paid_call) and keeps it informed on the local action
 * com.elvalio.dialer.broadcastfromdialer (display_status, display_duration, update_number,
 * conference_started). The buttons' jobs are the commands below, sent to the service on
 * com.elvalio.itelmobiledialer.dialerguiintent, which reads them in its command receiver.
 */
public class CallFrameGUIActivity extends Activity {
    /** Whether the user switched the speaker on; ringing leaves it on only then. */
    public static volatile boolean isSpeakerOn;
    /** True from the call screen's creation to its end; the chat keeps its conversation meanwhile. */
    public static volatile boolean isRunning;

    public String number = "";
    public String callId = "";
    public boolean incoming;
    public boolean muted;
    public TextView statusView;
    public TextView numberView;
    /** Shown while an incoming call rings; the service's callConnectedFrom tells that it was answered. */
    public Button acceptButton;
    private boolean recording;

    private final BroadcastReceiver dialerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("display_status")) {
                statusView.setText(intent.getStringExtra("display_status"));
            }
            if (intent.hasExtra("display_duration")) {
                statusView.setText(intent.getStringExtra("display_duration"));
            }
            if (intent.hasExtra("update_number")) {
                numberView.setText(intent.getStringExtra("update_number"));
            }
            if (intent.hasExtra("callConnectedFrom")) {
                acceptButton.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        Intent intent = getIntent();
        number = intent.getStringExtra("number") == null ? "" : intent.getStringExtra("number");
        callId = intent.getStringExtra("callid") == null ? "" : intent.getStringExtra("callid");
        incoming = "incoming".equals(intent.getStringExtra("call_type"));
        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        numberView = new TextView(this);
        numberView.setText(number);
        statusView = new TextView(this);
        root.addView(numberView);
        root.addView(statusView);
        GridLayout buttons = new GridLayout(this);
        buttons.setColumnCount(3);
        acceptButton = addButton(buttons, R.id.callAccept, getString(R.string.answer_button), v -> accept());
        acceptButton.setVisibility(incoming ? View.VISIBLE : View.GONE);
        addButton(buttons, R.id.callEnd, getString(R.string.end_call), v -> end());
        addButton(buttons, R.id.callMute, getString(R.string.mute), v -> toggleMute());
        addButton(buttons, R.id.callSpeaker, getString(R.string.speaker), v -> toggleSpeaker());
        addButton(buttons, R.id.callHold, getString(R.string.hold), v -> hold());
        addButton(buttons, R.id.callTransfer, getString(R.string.transfer), v -> pickTransferTarget());
        addButton(buttons, R.id.callAdd, getString(R.string.add_call), v -> pickMember());
        addButton(buttons, R.id.callMerge, getString(R.string.merge), v -> merge());
        addButton(buttons, R.id.callVideo, getString(R.string.video), v -> switchAudioVideo());
        addButton(buttons, R.id.callRecord, getString(R.string.record), v -> record(recording = !recording));
        root.addView(buttons);
        // the key pad sends each key pressed as a DTMF tone
        GridLayout keys = new GridLayout(this);
        keys.setColumnCount(3);
        for (char key : "123456789*0#".toCharArray()) {
            addButton(keys, View.NO_ID, String.valueOf(key), v -> dtmf(key));
        }
        root.addView(keys);
        setContentView(root);
        LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver,
                new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
        if (savedInstanceState == null) {
            // a new call records into a file of its own
            com.elvalio.itelmobiledialer.util.IntentUtil.sendInitializeMediaRecording(this);
            onNotificationAction(intent);
        } else {
            muted = savedInstanceState.getBoolean("muted");
            recording = savedInstanceState.getBoolean("recording");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("muted", muted);
        outState.putBoolean("recording", recording);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onNotificationAction(intent);
    }

    /**
     * The call notifications open this screen with the button pressed: answer or reject the
     * incoming call ("app.intent.incoming_call"), or end the running one ("app.intent.running_call").
     */
    private void onNotificationAction(Intent intent) {
        if ("accept".equals(intent.getStringExtra("app.intent.incoming_call"))) {
            accept();
        } else if ("dismiss".equals(intent.getStringExtra("app.intent.incoming_call"))
                || "dismiss".equals(intent.getStringExtra("app.intent.running_call"))) {
            end();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
        isRunning = false;
        super.onDestroy();
    }

    private Button addButton(ViewGroup parent, int id, String word, View.OnClickListener job) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(word);
        button.setOnClickListener(job);
        parent.addView(button);
        return button;
    }

    private void command(String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        intent.putExtra("callid", callId);
        intent.putExtra("callID", callId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void accept() {
        command("acceptcall", callId);
    }

    /** Reject while ringing and hang up once connected are one command for the service. */
    public void end() {
        command("from_call", "reject");
        finish();
    }

    public void toggleMute() {
        muted = !muted;
        command("from_call", muted ? "start_mute" : "stop_mute");
    }

    /** The service writes the call into the recording path of this call; its log row keeps it. */
    public void record(boolean on) {
        command(on ? "CALL_RECORDING_IMMEDIATE_START_ACTION" : "CALL_RECORDING_IMMEDIATE_STOP_ACTION", callId);
    }

    public void toggleSpeaker() {
        isSpeakerOn = !isSpeakerOn;
        command("from_call", isSpeakerOn ? "start_speaker" : "stop_speaker");
    }

    public void hold() {
        command("callswitch", callId);
    }

    public void dtmf(char key) {
        command("send_dtmf", String.valueOf(key));
    }

    public void transfer(String to) {
        command("transfercall", to);
    }

    public void addCall(String to) {
        command("addcall", to);
    }

    /** The transfer button: the picker sends transfercall with this call's id for the contact picked. */
    public void pickTransferTarget() {
        startActivity(new Intent(this, ContactPickerInCallProgressingActivity.class).putExtra("callID", callId));
    }

    /** The add-call button: the picker leaves out who is in the call and sends addcall for the pick. */
    public void pickMember() {
        startActivity(new Intent(this, ContactPickerInCallProgressingActivity.class).putExtra("callID", callId)
                .putExtra("EXISTING_GROUP_MEMBER_NUMBERS", new String[]{number}));
    }

    public void merge() {
        command("callmerge", callId);
    }

    public void switchAudioVideo() {
        command("audiovideoswitch", number);
    }
}
