/*
 * Shows a small prompt after a call where the user can rate it, turn off future prompts, or, for
 * numbers that are not known subscribers, confirm a chargeable SMS invitation. onCreate wires the
 * views, registers a local broadcast receiver and starts a 15-second timer that closes the prompt.
 * onDestroy unregisters the receiver and cancels the timer. The invitation goes out on the same
 * local broadcast action the receiver listens on. The prompt closes when the bottom button is
 * pressed, when the timer fires, when one of the listed call or close keys arrives by broadcast,
 * or when the "invitation sent" alert is closed.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;

import java.util.Timer;
import java.util.TimerTask;

public class RateCallActivity extends Activity {

    private String phoneNumber;
    /**
     * Star value from the RatingBar times ten, for example 3.5 stars gives 35. Zero means nothing
     * is rated yet and keeps the bottom button labelled "no thanks".
     */
    private float rating = 0;
    Dialog inviteDialog;
    private SharedPreferences preferences;
    /**
     * Created at the end of onCreate, before any click can run. Cancelled when the invite flow
     * opens and again in onDestroy.
     */
    private Timer closeTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_rate_call_prompt);

        preferences = getSharedPreferences("SalamDialer", Context.MODE_PRIVATE);

        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        phoneNumber = getIntent().getStringExtra("number");
        // The fallback keeps the subscriber lookup and the invite recipient from ever getting
        // null.
        if (phoneNumber == null) phoneNumber = "Text";

        ((CheckBox) findViewById(R.id.stop_showing_checkbox)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            // A ticked box means "stop showing", so the stored flag is the inverse: ticked writes
            // rate_call_enabled = false.
            preferences.edit().putBoolean("rate_call_enabled", !isChecked).apply();
            Log.d("RateCallActivity", "Rate call enabled : " + !isChecked);
        });
        ((RatingBar)findViewById(R.id.rate_bar)).setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            // The scaling uses the lambda parameter, which shadows the field, before it is copied
            // into this.rating. The label swap below follows it: any value above 0 shows "submit",
            // and clearing back to 0 shows "no thanks".
            rating *= 10;
            Log.d("RateCallActivity", "Rate : " + (int) rating);
            this.rating = rating;
            if (this.rating > 0) {
                ((Button) findViewById(R.id.buttonCancel)).setText(getString(R.string.submit));
            }else{
                ((Button) findViewById(R.id.buttonCancel)).setText(getString(R.string.no_thanks));
            }
        });

        // The invite button is only wired for numbers DataHelper does not report as subscribers.
        // Otherwise it is hidden and cannot be clicked.
        if (!DataHelper.getInstance(RateCallActivity.this).hasSubscriber(phoneNumber)) {
            findViewById(R.id.buttonInvite).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Stops the auto-close so the prompt cannot vanish under the confirmation
                    // dialog. From here on, only the dialogs' buttons end the activity.
                    closeTimer.cancel();
                    final String number = phoneNumber;
                    // Ask for confirmation before sending a chargeable invitation SMS
                    inviteDialog = new Dialog(RateCallActivity.this);
                    inviteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    inviteDialog.setContentView(R.layout.layout_confirmation_dialog);
                    inviteDialog.show();
                    // Back presses cannot dismiss the confirmation, so it only closes through its
                    // OK or Cancel buttons.
                    inviteDialog.setCancelable(false);
                    ((TextView) inviteDialog.findViewById(R.id.confirmation_message)).setText(getString(R.string.message_sms_charge_alert));
                    ((Button) inviteDialog.findViewById(R.id.buttonOK)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Order matters. The broadcast is sent first, then the alert is shown,
                            // and closing that alert later finishes the activity. Dismissing this
                            // confirmation does not finish anything by itself.
                            sendInviteSms(number, getString(R.string.sms_body));
                            showAlertDialog(getString(R.string.alert_invitation_sent_via_sms));
                            inviteDialog.dismiss();
                        }
                    });
                    ((Button) inviteDialog.findViewById(R.id.buttonCancel)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            inviteDialog.cancel();
                        }
                    });
                }
            });
        }else{
            findViewById(R.id.buttonInvite).setVisibility(View.GONE);
        }
        // Whether it reads "submit" or "no thanks", the button only closes the prompt.
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This fires 15000 ms later on the Timer's own thread, unless the invite is opened or the
        // activity is destroyed first, and closes the prompt. Exceptions from finish() are printed,
        // not rethrown.
        closeTimer = new Timer();
        closeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    finish();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }, 15 * 1000);
    }

    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A null bundle, or extras with none of the five keys, leave the prompt open. Any
                // one of the keys closes it.
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    if (bundle.containsKey("startcall")) {
                        //Just Close this Activity
                        finish();
                        return;
                    } else if (bundle.containsKey("startvideocall")) {
                        //Just Close this Activity
                        finish();
                        return;
                    } else if (bundle.containsKey("startpaidcall")) {
                        //Just Close this Activity
                        finish();
                        return;
                    } else if (bundle.containsKey("callivr")) {
                        //Just Close this Activity
                        finish();
                        return;
                    } else if (bundle.containsKey("Close_call_dailogs")) {
                        //Just Close this Activity
                        finish();
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };

    @Override
    public void finish() {
        super.finish();
        // Passing zero for both animations removes the exit transition, so the prompt disappears
        // at once whichever path closes it.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // Undoes the two things onCreate started, so a late broadcast or timer tick does not reach
        // an activity that has already been destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        closeTimer.cancel();
        super.onDestroy();
    }

    private void sendInviteSms(String number, String body) {
        // The receiver in this class also hears this intent, but "sendsms", "to1" and "compose"
        // are not among the keys it reacts to. The recipient goes as a one-element array.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("sendsms", "");
        intent.putExtra("to1", new String[]{number});
        intent.putExtra("compose", body);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void showAlertDialog(String message) {
        AlertDialog.Builder builder;
        // The constructor that takes a theme exists only from API 11, so older versions use the
        // plain builder.
        if (Build.VERSION.SDK_INT > 10) {
            builder = new AlertDialog.Builder(this, R.style.BaseTheme_Dialog);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setMessage(message).setNeutralButton(android.R.string.ok, null);
        Log.d("InviteOrCallDialog", "Showing alert dialog: " + message);
        AlertDialog dialog = builder.create();
        // Close the activity once the alert goes away
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();
    }
}
