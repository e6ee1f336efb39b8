package com.elvalio.itelmobiledialer.dialogues;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.PrefsStore;

/**
 * Asks how long to mute a contact and stores the end of the mute (ms) under the two given keys,
 * one for the ringing of calls and one for message notifications; the ringer and the notifier
 * stay quiet until that time. Closing it without a choice leaves the contact unmuted.
 */
public class MuteDialog extends Dialog implements View.OnClickListener {

    private static final long HOUR = 60L * 60 * 1000;

    private final String ringKey;
    private final String notificationKey;

    public MuteDialog(Context context, String ringKey, String notificationKey) {
        super(context);
        this.ringKey = ringKey;
        this.notificationKey = notificationKey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.mute);
        setContentView(R.layout.dialog_mute);
        findViewById(R.id.muteEightHours).setOnClickListener(this);
        findViewById(R.id.muteOneWeek).setOnClickListener(this);
        findViewById(R.id.muteOneYear).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        long duration = view.getId() == R.id.muteEightHours ? 8 * HOUR
                : view.getId() == R.id.muteOneWeek ? 7 * 24 * HOUR : 365 * 24 * HOUR;
        long until = System.currentTimeMillis() + duration;
        PrefsStore.putLong(ringKey, until);
        PrefsStore.putLong(notificationKey, until);
        dismiss();
    }
}
