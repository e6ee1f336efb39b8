package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.CallLauncher;

/**
 * Shown by InternationalCallReceiver after it held back an international call of the phone's own
 * dialer: the user places it through the app (a paid call out through the operator) or lets the
 * phone call as usual. The receiver lets the next call pass, so the usual call is not caught again.
 */
public class InternationalCallInterceptDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_confirmation_dialog);

        final String number = getIntent().getStringExtra("number");
        ((TextView) findViewById(R.id.confirmation_message))
                .setText(getString(R.string.international_call_intercept, number));

        Button throughApp = findViewById(R.id.buttonOK);
        throughApp.setText(R.string.call_through_app);
        throughApp.setOnClickListener(v -> {
            CallLauncher.startCall(this, number, true);
            finish();
        });

        Button asUsual = findViewById(R.id.buttonCancel);
        asUsual.setText(R.string.call_as_usual);
        asUsual.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        });
    }
}
