package com.elvalio.itelmobiledialer.signup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.AppStores;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Sign-up of a new user with a phone number: the number is checked for its country (typed with
 * +code, or the device's country), the switch is asked
 * for a sign-up (SIP packet 100 through DialerService) and Firebase sends a code by SMS. The code
 * typed back signs in to Firebase; its uid and the number then get the account password from the
 * HTTP API (SignupWithFirebaseTask), and the user goes on to fill in the profile.
 */
public class SignupActivity extends AppCompatActivity implements SignupCallback {

    private static final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    EditText phoneInput, codeInput;
    View codeRow;
    TextView statusText;
    /** The number being verified, in E.164 form (+994501234567). */
    String mobileNumber;
    /** Names this sign-up attempt to the server; a new one for each number sent. */
    String requestId;
    private String verificationId;

    private final BroadcastReceiver signupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            if ("sms_ack".equals(extras.getString("requesttype"))) {
                statusText.setText(R.string.signup_switch_ack);
            } else if ("unsuccessful".equals(extras.getString("requesttype")) || extras.containsKey("failed")) {
                String reason = extras.getString("failed");
                statusText.setText(reason != null ? reason : getString(R.string.signup_failed));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppStores.init(getApplicationContext());
        setContentView(R.layout.activity_signup);
        phoneInput = findViewById(R.id.phoneNumber);
        codeInput = findViewById(R.id.pin);
        codeRow = findViewById(R.id.pinRow);
        statusText = findViewById(R.id.signupMessage);
        LocalBroadcastManager.getInstance(this).registerReceiver(signupReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signupReceiver);
        super.onDestroy();
    }

    /** The sign-up button (layout onClick): checks the number, asks the switch and Firebase for a code. */
    public void signup(View view) {
        String country;
        try {
            Phonenumber.PhoneNumber number = phoneUtil.parse(phoneInput.getText().toString(),
                    Locale.getDefault().getCountry());
            if (!phoneUtil.isValidNumber(number)) {
                phoneInput.setError(getString(R.string.signup_invalid_number));
                return;
            }
            mobileNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
            country = new Locale("", phoneUtil.getRegionCodeForNumber(number)).getDisplayCountry()
                    + " (+" + number.getCountryCode() + ")";
        } catch (NumberParseException e) {
            phoneInput.setError(getString(R.string.signup_invalid_number));
            return;
        }
        requestId = UUID.randomUUID().toString();
        String digits = mobileNumber.substring(1);
        UserSession.setUsername(digits);
        UserSession.setPhoneNumber(digits);

        startService(new Intent(this, DialerService.class));
        Intent signup = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        signup.putExtra("requesttype", "signup");
        LocalBroadcastManager.getInstance(this).sendBroadcast(signup);

        view.setEnabled(false);
        statusText.setText(getString(R.string.signup_sending_code, country));
        PhoneAuthProvider.getInstance().verifyPhoneNumber(mobileNumber, 60, TimeUnit.SECONDS, this,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        signIn(credential);
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        view.setEnabled(true);
                        statusText.setText(e.getMessage());
                    }

                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        verificationId = id;
                        statusText.setText(getString(R.string.signup_code_sent, mobileNumber));
                        codeRow.setVisibility(View.VISIBLE);
                    }
                });
    }

    /** The verify button (layout onClick): signs in to Firebase with the code from the SMS. */
    public void verifyPin(View view) {
        String code = codeInput.getText().toString().trim();
        if (verificationId == null || code.isEmpty()) {
            codeInput.setError(getString(R.string.signup_wrong_code));
            return;
        }
        signIn(PhoneAuthProvider.getCredential(verificationId, code));
    }

    private void signIn(PhoneAuthCredential credential) {
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(this, task -> {
            if (!task.isSuccessful()) {
                codeInput.setError(getString(R.string.signup_wrong_code));
                return;
            }
            String uid = task.getResult().getUser().getUid();
            new SignupWithFirebaseTask(this, requestId, mobileNumber, uid, this, this).execute();
        });
    }

    /** The server made the account: keep its password and go on to the profile. */
    @Override
    public void onSignupResult(String password, String mobileNumber, String uid) {
        String digits = mobileNumber.replaceAll("\\D", "");
        UserSession.setUsername(digits);
        UserSession.setPhoneNumber(digits);
        UserSession.setPassword(password);
        UserSession.storeCountryCode();
        startActivity(new Intent(this, ProfileInfoUpdateActivity.class));
        finish();
    }
}
