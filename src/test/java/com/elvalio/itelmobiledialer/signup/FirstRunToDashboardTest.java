package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.backup.BackupInFirstRunActivity;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.SwitchTests;
import com.elvalio.itelmobiledialer.service.firebase.FCMRegistrationIntentService;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;
import com.elvalio.standin.ProfileApiStandIn;
import com.elvalio.stubs.SwitchStandIn;
import com.google.firebase.auth.PhoneAuthProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** After the profile step a new user who skips the restore goes through the start screens to the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunToDashboardTest {

    private final ProfileApiStandIn server = new ProfileApiStandIn();
    private SwitchStandIn switchStandIn;
    private ServiceController<DialerService> service;
    private ActivityController<LoginActivity> login;

    @After
    public void tearDown() throws Exception {
        // Each release is guarded because only some tests create that piece.
        if (login != null) {
            login.destroy();
        }
        if (service != null) {
            service.destroy();
            // The SIP provider is static, so the wait makes sure it is closed before another test
            // builds its own service.
            SwitchTests.await("the provider closed", () -> DialerService.sipProvider == null);
        }
        if (switchStandIn != null) {
            switchStandIn.stop();
        }
        server.stop();
    }

    @Test
    public void skippingTheRestoreLandsOnTheDashboard() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Both database singletons are cleared so this flow opens its database against the current
        // application.
        AppDatabase.database = null;
        DataHelper.instance = null;
        AppStart.launch();
        String base = server.start();
        DialerService.baseUrl = base;
        ProfileImageHelper.uploadUrl = base + "/profilePictureHandler.do";
        server.addAccount("15550001", "secret");
        UserSession.setUsername("15550001");
        UserSession.setPassword("secret");

        BackupInFirstRunActivity backup = Robolectric.buildActivity(BackupInFirstRunActivity.class).setup().get();
        backup.findViewById(R.id.bSkip).performClick();
        Intent toDatabase = next(backup, PrepareDatabaseActivity.class);
        // The default of true makes a missing extra fail this check as well as an extra set to
        // true.
        assertFalse(toDatabase.getBooleanExtra("KEY_IS_BACK_UP_RESTORED", true));

        PrepareDatabaseActivity database = Robolectric.buildActivity(PrepareDatabaseActivity.class, toDatabase).setup().get();
        // setup() runs the screen through resume, and by then the database must be marked ready.
        assertTrue(PrefsStore.isReadyToCreateDb());
        PrepareDialerActivity dialer = Robolectric.buildActivity(PrepareDialerActivity.class,
                next(database, PrepareDialerActivity.class)).setup().get();
        assertTrue(PrefsStore.getBoolean("startup_complete", false));

        // The dashboard opens from the screen's own 15 s timer thread.
        for (int i = 0; i < 200 && shadowOf(dialer).peekNextStartedActivity() == null; i++) {
            // Up to 200 rounds of 100 ms looper time plus 100 ms real sleep, about 20 s of wall
            // time, enough for the 15 s timer; the loop stops as soon as a started activity
            // appears, and peek leaves it in place for next().
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        Intent toDashboard = next(dialer, DashboardActivity.class);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, toDashboard).setup().get();
        // A dashboard that finished itself at once would pass the class check above, so these two
        // checks show it actually stayed up with its tabs.
        assertFalse(dashboard.isFinishing());
        assertTrue(dashboard.findViewById(R.id.tabs).isShown());
    }

    /** A new install's sign-in on the login screen: the service asks for the operator code, and that screen opens. */
    @Test
    public void signInOnANewInstallAsksForTheOperatorCode() throws Exception {
        // SwitchTests.start stores an empty op_code, the state of a new install, and returns the
        // application used for the started-activity lookups.
        Application app = SwitchTests.start(0, "op_code", "");
        service = Robolectric.buildService(DialerService.class).create();
        // Idling the main looper lets the work the service posted while being created run before
        // the login screen exists.
        shadowOf(Looper.getMainLooper()).idle();
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.username)).setText("15550001");
        ((EditText) login.get().findViewById(R.id.password)).setText("secret");
        login.get().login(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The operator-code screen is looked up in the application's record of started activities
        // rather than the login screen's, since the service is what asks for it.
        OpenOPCodeActivity opCode = Robolectric.buildActivity(OpenOPCodeActivity.class,
                startedActivity(app, OpenOPCodeActivity.class)).setup().get();
        // The username typed on the login screen must arrive prefilled on the operator-code
        // screen.
        assertEquals("15550001", ((EditText) opCode.findViewById(R.id.username)).getText().toString());
    }

    /**
     * A sign-up begun on the login screen stores a login but no operator code: the first-run
     * preparation's registration asks for it, and once given the new user is registered and the
     * switch gets the sign-up with the push token.
     */
    @Test
    public void signUpIsAskedForTheOperatorCodeThenRegistersAndHandsOnThePushToken() throws Exception {
        // Storing the switch in the field lets tearDown stop it if the test fails.
        SwitchStandIn sw = switchStandIn = new SwitchStandIn();
        Application app = SwitchTests.start(sw.start(0), "op_code", "");
        String base = server.start();
        DialerService.baseUrl = base;
        ProfileImageHelper.uploadUrl = base + "/profilePictureHandler.do";
        service = Robolectric.buildService(DialerService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        // the token fetch the service starts, run as the system runs it
        Intent fetch = shadowOf(app).getNextStartedService();
        // Services started before the token fetch are skipped; if none matches,
        // getNextStartedService returns null and the loop fails with an exception instead of
        // hanging.
        while (!FCMRegistrationIntentService.class.getName().equals(fetch.getComponent().getClassName())) {
            fetch = shadowOf(app).getNextStartedService();
        }
        // Running the fetch stores the push token that the switch is later expected to receive.
        Robolectric.buildService(FCMRegistrationIntentService.class, fetch).create().startCommand(0, 1);
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().startSignUpActivity(null);
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class,
                next(login.get(), SignupActivity.class)).setup().get();
        ((EditText) signup.findViewById(R.id.phoneNumber)).setText("+994 50 123 45 67");
        signup.signup(new View(signup));
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) signup.findViewById(R.id.pin)).setText(PhoneAuthProvider.lastCodeSentTo("+994501234567"));
        signup.verifyPin(null);
        SwitchTests.await("the account", () -> UserSession.isLoggedIn());
        // the operator's switch knows the accounts its HTTP API makes
        sw.addUser(new SwitchStandIn.User("994501234567", server.account("994501234567").password, "New"));

        // Built without an intent, as on a plain start; the registration it starts is what
        // requests the operator code.
        Robolectric.buildActivity(PrepareDialerActivity.class).setup();
        // A one-element array lets the lambda keep the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] toOpCode = new Intent[1];
        SwitchTests.await("the operator-code request",
                () -> (toOpCode[0] = startedActivity(app, OpenOPCodeActivity.class)) != null);
        OpenOPCodeActivity opCode = Robolectric.buildActivity(OpenOPCodeActivity.class, toOpCode[0]).setup().get();
        ((EditText) opCode.findViewById(R.id.opcode)).setText("1");
        opCode.onOk(null);
        // its next screen clears the task: the login screen under the sign-up ends
        login.destroy();
        // Clearing the field keeps tearDown from destroying the same screen a second time.
        login = null;
        SwitchTests.await("the new user's registration", () -> sw.isRegistered("994501234567"));
        SwitchTests.await("the sign-up at the switch", () -> sw.pushTokens.containsKey("994501234567"));
        // The token the switch got must be the one the fetch stored in the "SalamDialer" prefs.
        assertEquals(app.getSharedPreferences("SalamDialer", 0).getString("gcm_registration_id", ""),
                sw.pushTokens.get("994501234567"));
        // Without this, an empty token on both sides would pass the equality above.
        assertFalse(sw.pushTokens.get("994501234567").isEmpty());
        assertEquals(server.account("994501234567").password, UserSession.getPassword());
    }

    /** The next screen of that kind started since the last look, or null. */
    private static Intent startedActivity(Application app, Class<?> type) {
        // Each call consumes one intent, so those before the match are dropped and a later call
        // sees only newer starts; the result is null once the record is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Consumes the activity's next started intent and fails unless it targets the expected class.
     */
    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A null intent is compared as null against the class name, so a missing start fails as an
        // assertion rather than a NullPointerException.
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }
}
