/*
 * A confirmation screen for placing a paid outside call. It reads "callingNumber" and "rate" from
 * the launching intent and adds the rate to the subtext only when it is non-empty. Yes sends the
 * start-paid-call request through IntentUtil and closes, No just closes, and onNewIntent replaces
 * both values on the same screen.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.IntentUtil;

public class UserOfflinePaidCallActivity extends Activity {

    private String callingNumber;
    private String callRate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Log.d("Morgan","started");
        setContentView(R.layout.activity_user_offline_paid_call);

        callingNumber = getIntent().getExtras().getString("callingNumber");
        callRate = getIntent().getExtras().getString("rate");
        // An empty or missing rate leaves the layout's default subtext in place.
        if (!TextUtils.isEmpty(callRate)) {
            ((TextView) findViewById(R.id.tv_subtext)).setText(getString(R.string.make_an_outside_call) + " " + getString(R.string.callrate) + " " + callRate);
        }

        findViewById(R.id.yesButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This sends the number held at click time, which a later intent may have changed.
                IntentUtil.sendStartPaidCall(UserOfflinePaidCallActivity.this, callingNumber);
                finish();
            }
        });
        findViewById(R.id.noButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        callingNumber= intent.getExtras().getString("callingNumber");
        callRate = intent.getExtras().getString("rate");
        // Unlike in onCreate, an empty rate here keeps the text from the earlier intent, so the
        // old rate stays visible next to the new number.
        if (!TextUtils.isEmpty(callRate)) {
            ((TextView) findViewById(R.id.tv_subtext)).setText(getString(R.string.make_an_outside_call) + " " + getString(R.string.callrate) + " " + callRate);
        }

    }
}
