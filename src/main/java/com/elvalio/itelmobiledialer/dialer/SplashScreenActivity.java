package com.elvalio.itelmobiledialer.dialer;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.AppStores;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signup.LoginActivity;
import com.elvalio.itelmobiledialer.signup.OpenOPCodeActivity;
import com.elvalio.itelmobiledialer.signup.PrepareDatabaseActivity;

/**
 * The launcher. It makes the stores ready, holds the start until the startup permissions are
 * granted, starts DialerService and then opens the screen the user's state calls for: login for a
 * new user, the database preparation on the first start after login, the operator-code screen when
 * the service asks a signed-in user for one, and the dashboard otherwise. The account authenticator opens it with
 * the "LOGIN" action; the outcome is reported to the authenticator's response.
 */
public class SplashScreenActivity extends AppCompatActivity {

    static final int REQUEST_STARTUP_PERMISSIONS = 1;

    /**
     * How long the brand stays up after DialerService is started: the service asks for the
     * operator code while it sets up its SIP provider, and that answer must reach this screen.
     */
    static final long ROUTE_DELAY_MS = 1500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AccountAuthenticatorResponse authenticatorResponse;
    private boolean routed;

    /**
     * DialerService sends "get_operator" on "splash_intent" when no operator code is stored. A user
     * without a login goes to the login screen first (sign-in or sign-up), where the service asks
     * again once it needs SIP for that login.
     */
    private final BroadcastReceiver splashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("get_operator") && UserSession.isLoggedIn()) {
                open(OpenOPCodeActivity.class);
            }
        }
    };

    private final Runnable routeRunnable = this::route;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        AppStores.init(getApplicationContext());

        if ("LOGIN".equals(getIntent().getAction())) {
            authenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
            if (authenticatorResponse != null) {
                authenticatorResponse.onRequestContinued();
            }
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(splashReceiver, new IntentFilter("splash_intent"));

        if (PermissionHelper.hasRequiredPermissions(this)) {
            startDialer();
        } else {
            startActivityForResult(new Intent(this, StartupPermissionsActivity.class), REQUEST_STARTUP_PERMISSIONS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_STARTUP_PERMISSIONS) {
            return;
        }
        if (resultCode == RESULT_OK) {
            startDialer();
        } else {
            // The permissions were refused: the app does not start without them.
            if (authenticatorResponse != null) {
                authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "permissions not granted");
                authenticatorResponse = null;
            }
            finish();
        }
    }

    private void startDialer() {
        startService(new Intent(this, DialerService.class));
        handler.postDelayed(routeRunnable, ROUTE_DELAY_MS);
    }

    /**
     * A user without a stored login signs in first; a signed-in user whose database was never
     * prepared goes through the preparation, which ends on the dashboard.
     */
    private void route() {
        if (!UserSession.isLoggedIn()) {
            open(LoginActivity.class);
        } else if (!PrefsStore.isReadyToCreateDb()) {
            open(PrepareDatabaseActivity.class);
        } else {
            open(DashboardActivity.class);
        }
    }

    /** Opens the next screen once; whichever of the route and the operator request comes first wins. */
    private void open(Class<?> screen) {
        if (routed) {
            return;
        }
        routed = true;
        handler.removeCallbacks(routeRunnable);
        replyToAuthenticator();
        startActivity(new Intent(this, screen));
        finish();
    }

    /**
     * The account exists once its user is signed in: a signed-in user is added as the account the
     * authenticator asked for (the contacts sync adapter works on it); otherwise the request ends
     * here and the login screen takes over.
     */
    private void replyToAuthenticator() {
        if (authenticatorResponse == null) {
            return;
        }
        String accountType = null;
        for (AuthenticatorDescription description : AccountManager.get(this).getAuthenticatorTypes()) {
            if (getPackageName().equals(description.packageName)) {
                accountType = description.type;
            }
        }
        if (UserSession.isLoggedIn() && accountType != null) {
            AccountManager.get(this).addAccountExplicitly(new Account(UserSession.getUsername(), accountType), null, null);
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, UserSession.getUsername());
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            authenticatorResponse.onResult(result);
        } else {
            authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "login required");
        }
        authenticatorResponse = null;
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(routeRunnable);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(splashReceiver);
        super.onDestroy();
    }
}
