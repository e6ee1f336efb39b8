/*
 * A title-less activity that asks whether to place a call to a number. It shows a per-minute rate
 * next to the question. onCreate reads the "number" and "rate" extras and closes at once if either
 * is missing. It then formats the rate and wires OK to CallLauncher.startCall and Cancel to
 * finish. The screen closes itself when a local broadcast on the dialer GUI action carries one of
 * several call-related keys, or after fifteen seconds. onNewIntent refreshes the number and rate
 * on the same screen, and onDestroy cancels the timer and unregisters the receiver.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.customview.ProgressView;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.util.TextUtil;
import com.elvalio.itelmobiledialer.util.CallLauncher;

import java.util.Timer;
import java.util.TimerTask;

public class UserOfflineDialog extends Activity {

    private TextView centsPerMinView;
    private TextView rateView;
    private String callRate;
    private String phoneNumber;
    private Button okButton;
    private Button cancelButton;
    private Timer dismissTimer;
    /**
     * Any one of the five keys closes the dialog, and the key's value is never read. An intent
     * with no extras, or with none of these keys, leaves the dialog open. Exceptions are only
     * printed.
     */
    private BroadcastReceiver dialerEventReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            try {
                Bundle bundle = intent.getExtras();
                if(bundle!=null){
                    if (bundle.containsKey("startcall")) {
                        finish();
                    }else if (bundle.containsKey("startvideocall")) {
                        finish();
                    }else if (bundle.containsKey("startpaidcall")) {
                        finish();
                    }else if (bundle.containsKey("callivr")) {
                        finish();
                    }else if (bundle.containsKey("Close_call_dailogs")) {
                        finish();
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
            }

        }
    };
    private ProgressView loadingIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_offline_call_prompt);

        // The receiver is registered before the extras checks, so even the early finish paths
        // register it, and onDestroy later unregisters it.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(dialerEventReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        rateView = (TextView) findViewById(R.id.rate);
        centsPerMinView = (TextView) findViewById(R.id.cents_per_min);
        // The rate stays hidden until parsing has decided what to show.
        rateView.setVisibility(View.INVISIBLE);

        loadingIcon = (ProgressView) findViewById(R.id.loading_icon);

        UserSession.init();
        phoneNumber = getIntent().getStringExtra("number");
        if (phoneNumber == null) {
            finish();
            return;
        }
        callRate = getIntent().getStringExtra("rate");
        if (callRate == null) {
            finish();
            return;
        }
        // rates below one are shown in cents, others in dollars
        try {
            // A rate below one is multiplied into cents: "0.05" becomes 5.00 with the cents label,
            // while "1.5" stays 1.50 with the dollar label. String.format uses the default locale,
            // so the decimal separator follows the device setting.
            boolean isDollar = false;
            double rate = Double.parseDouble(callRate);
            if (rate >= 1) {
                isDollar = true;
            } else {
                rate *= 100;
            }
            callRate = String.format("%.2f", rate);
            rateView.setVisibility(View.VISIBLE);
            rateView.setText(callRate);
            if(isDollar) {
                centsPerMinView.setText(R.string.dollar_per_min_dash);
            } else {
                centsPerMinView.setText(R.string.cents_per_min_dash);
            }
            loadingIcon.clearAnimation();
            loadingIcon.setVisibility(View.GONE);
        }catch (Exception e){
            // A rate that is not a number makes parseDouble throw. The view then shows a fallback
            // text and no unit label is set.
            rateView.setVisibility(View.VISIBLE);
            rateView.setText(TextUtil.toDisplayText(":("));
            loadingIcon.clearAnimation();
            loadingIcon.setVisibility(View.GONE);
        }

        // The text is coloured over its full length and appended after a space to whatever the
        // confirmation message already holds.
        Spannable spannable = new SpannableString(getString(R.string.app_out) + "?");
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_primary_dark)), 0, spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.confirmation_message)).append(" ");
        ((TextView) findViewById(R.id.confirmation_message)).append(spannable);

        okButton = (Button) findViewById(R.id.buttonOK);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The call uses phoneNumber as it is at click time, which onNewIntent may have
                // replaced.
                CallLauncher.startCall(UserOfflineDialog.this, phoneNumber, true);
                finish();
            }
        });
        cancelButton = (Button) findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The task fires once after 15000 ms on the Timer's own thread. onDestroy cancels it so
        // that it cannot fire after the activity is gone.
        dismissTimer = new Timer();
        dismissTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    UserOfflineDialog.this.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 15000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The extras checks and rate formatting repeat those in onCreate, so a change to one must
        // be copied to the other. The timer is not restarted, so the fifteen seconds still count
        // from onCreate.
        if (intent == null) return;
        phoneNumber = intent.getStringExtra("number");
        if (phoneNumber == null) {
            finish();
            return;
        }
        callRate = intent.getStringExtra("rate");
        if (callRate == null) {
            finish();
            return;
        }

        try {
            boolean isDollar = false;
            double rate = Double.parseDouble(callRate);
            if (rate >= 1) {
                isDollar = true;
            }else {
                rate *= 100;
            }
            callRate = String.format("%.2f", rate);
            rateView.setVisibility(View.VISIBLE);
            rateView.setText(callRate);
            if (isDollar) {
                centsPerMinView.setText(R.string.dollar_per_min_dash);
            } else {
                centsPerMinView.setText(R.string.cents_per_min_dash);
            }
            loadingIcon.clearAnimation();
            loadingIcon.setVisibility(View.GONE);

        } catch (Exception e) {
            rateView.setVisibility(View.VISIBLE);
            rateView.setText(TextUtil.toDisplayText(":("));
            loadingIcon.clearAnimation();
            loadingIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing zero for both animations removes the exit animation on every close path,
        // including the receiver and the timer.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // The timer is still null when onCreate returned early because an extra was missing.
        if (dismissTimer != null) {
            dismissTimer.cancel();
        }
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(dialerEventReceiver);

        super.onDestroy();

    }
}
