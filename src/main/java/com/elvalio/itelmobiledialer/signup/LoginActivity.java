/*
 * Runs the login screen. It checks the input, saves the username and password to shared
 * preferences, and sends a login request by local broadcast to the dialer service started in
 * onCreate. The service replies by local broadcast to signupReceiver, which is registered in
 * onCreate and unregistered in onDestroy, so replies still arrive while another screen is in
 * front. A success reply turns the saved temporary PIN into the session password and opens the
 * first-run backup screen in a fresh task. A failure reply shows an error, and a get_operator
 * reply opens the operator-code screen.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.account.language.LocaleConfigurator;
import com.elvalio.itelmobiledialer.backup.BackupInFirstRunActivity;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

public class LoginActivity extends AppCompatActivity {
    EditText usernameField, passwordField;
    ProgressDialog progressDialog;
    BroadcastReceiver signupReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The progress dialog is dismissed on any broadcast, even one that is ignored further
            // down. The field is cleared only if the dialog was still showing.
            if (progressDialog != null) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The service asks for the operator code when this sign-in, or the first registration
            // after a sign-up begun here, needs SIP and none is stored: the operator-code screen
            // takes the login on (once until this screen is back in front).
            if (intent.hasExtra("get_operator")) {
                if (!operatorAsked) {
                    operatorAsked = true;
                    startActivity(new Intent(LoginActivity.this, OpenOPCodeActivity.class));
                }
                return;
            }

            if (intent.getAction() != "com.elvalio.itelmobiledialer.signupintent")
                return;

            Bundle bundle = intent.getExtras();
            if (bundle == null)
                return;

            // A status other than success or failed, compared without regard to case, leaves the
            // screen as it is.
            String status = bundle.getString("SIGNUP_STATUS");

            if ("success".equalsIgnoreCase(status)) {
                // Reads the PIN that login() saved, defaulting to an empty string.
                String tempPassword = getSharedPreferences("SalamDialer", Context.MODE_PRIVATE).getString("TEMP_PIN", "");
                UserSession.setPassword(tempPassword);
                UserSession.storeCountryCode();

                // This guard means repeated success broadcasts start the next screen and finish
                // this one only once.
                if (!navigated) {
                    navigated = true;

                    PrefsStore.init(getApplicationContext());
                    Intent i = new Intent(LoginActivity.this, BackupInFirstRunActivity.class);
                    PrefsStore.putBoolean("SHOW_NOTIFICATION", false);
                    // Clearing the task removes the login screen from the back stack.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                }
            } else if ("failed".equalsIgnoreCase(status)) {
                showErrorDialog(getString(R.string.login_falied));
            }
        }
    };
    private boolean navigated = false;
    /**
     * Reset in onResume, so the operator-code screen can be opened again once this screen is back
     * in front.
     */
    private boolean operatorAsked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleConfigurator.applyLanguage(getApplicationContext());
        setContentView(R.layout.activity_login);
        // The service is started before the receiver is registered, and both happen before any
        // login request can be sent.
        startService(new Intent(this, DialerService.class));

        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);

        // mutate() gives each field its own copy of the background drawable, so the white tint
        // does not spread to other views that share it.
        usernameField.getBackground().mutate().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
        passwordField.getBackground().mutate().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);

        IntentFilter filter = new IntentFilter("com.elvalio.itelmobiledialer.signupintent");
        filter.addAction("splash_intent");
        LocalBroadcastManager.getInstance(this).registerReceiver(signupReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        operatorAsked = false;
    }

    public void login(View v) {
        String username;

        // Trimming is used only for this check; the values are saved as typed, so "  bob " is
        // stored with its spaces.
        if (usernameField.getText() == null || usernameField.getText().toString().trim().length() == 0) {
            showErrorDialog(getString(R.string.username_cannot_be_empty));
            return;
        }
        if (passwordField.getText() == null || passwordField.getText().toString().trim().length() == 0) {
            showErrorDialog(getString(R.string.password_cannot_be_empty));
            return;
        }

        if (!NumberFormatter.isNetworkAvailable(this)) {
            showErrorDialog(getString(R.string.network_dialog_content));
            return;
        }

        // The dialog stays up until the receiver gets a broadcast; this code sets no timeout.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);

        username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        // commit() writes the values before the broadcast goes out, so the service sees the new
        // username and PIN when it handles the request.
        getSharedPreferences("SalamDialer", Context.MODE_PRIVATE)
                .edit().putString("username", username).putString("TEMP_PIN", password).commit();

        Intent signupIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        signupIntent.putExtra("login_request", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(signupIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signupReceiver);
    }

    private void showErrorDialog(String message) {
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    public void startTermsConditionAcceptActivity(View v) {
        Intent i = new Intent(this, TermsConditionAgreeActivity.class);
        startActivity(i);
    }

    public void startSignUpActivity(View v) {

        Intent i = new Intent(this, SignupActivity.class);
        startActivity(i);

    }
}
