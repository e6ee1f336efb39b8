/*
 * Collects an operator code along with a username and password, starting the service controller
 * when it opens and filling the fields from UserSession. On OK it saves the credentials and the
 * code, asks the service by local broadcast to restart the SIP provider, and then replaces the
 * whole task with the next screen. onResume and onPause report to ForegroundTracker, and onPause
 * also hides the keyboard.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.service.ServiceController;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ForegroundTracker;

/**
 * Collects an operator code with username and password. Saving restarts the SIP provider and opens
 * the dashboard; on the first start the user's database is not prepared yet, so the way to the
 * dashboard goes through PrepareDatabaseActivity, as the launcher's does for a signed-in user.
 */
public class OpenOPCodeActivity extends BaseActivity {

    private EditText usernameField, passwordField, phoneField, opCodeField;
    private SharedPreferences preferences;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_opcode);
		preferences = getApplicationContext().getSharedPreferences("SalamDialer", Context.MODE_PRIVATE);

        // A new controller is made and started on every onCreate, including after the activity is
        // recreated.
        ServiceController controller = new ServiceController(this);
        controller.start();

        usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);
		phoneField = (EditText) findViewById(R.id.phone);
		opCodeField = (EditText) findViewById(R.id.opcode);

        usernameField.setText(UserSession.getUsername());
        passwordField.setText(UserSession.getPassword());
        phoneField.setText(UserSession.getPhoneNumber());

	}

	@Override
	public void onResume() {
		super.onResume();

        // Paired with the activityPaused call in onPause, so ForegroundTracker knows when this
        // screen is in front.
        ForegroundTracker.activityResumed();
	}
	@Override
	public void onPause() {
		super.onPause();
		// Hides the keyboard so it does not stay open over the next screen.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);

        ForegroundTracker.activityPaused();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onOk(View view) {
		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();
		phoneField.getText();
		String code = opCodeField.getText().toString();

		// The values are not trimmed, so a single space counts as filled in.
		if (username.length() == 0 || password.length() == 0 || code.length() == 0) {
			Toast.makeText(this, "Please enter OPCode, Username and password and continue", Toast.LENGTH_LONG).show();
			return;
		}

        UserSession.setUsername(username);
        UserSession.setPassword(password);
        UserSession.storeCountryCode();
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the op_code is readable by the time the restart broadcast is handled.
        preferences.edit().putString("op_code", code).apply();

        restartSipProvider();

		Intent intent = new Intent(this, PrefsStore.isReadyToCreateDb() ? DashboardActivity.class : PrepareDatabaseActivity.class);
		// NEW_TASK together with CLEAR_TASK removes every earlier screen, so Back from the next
		// screen leaves the app.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	public void onCancel(View view) {
		finish();
	}

    /**
     * LocalBroadcastManager delivers this later, on the main thread, to receivers in this process,
     * so the call returns before the provider restarts.
     */
    private synchronized void restartSipProvider() {
        Intent registerIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        registerIntent.putExtra("restart_sip_provider", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registerIntent);
    }

}
