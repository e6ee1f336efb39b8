package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.standin.ProfileApiStandIn;
import com.google.firebase.auth.PhoneAuthProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The sign-up screen asks the switch and Firebase, then gets the account from the HTTP API. */
@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    private final ProfileApiStandIn server = new ProfileApiStandIn();
    private final List<String> switchRequests = new ArrayList<>();
    private SignupActivity activity;

    @Before
    public void setUp() throws Exception {
        DialerService.baseUrl = server.start();
        Context app = RuntimeEnvironment.getApplication();
        // The receiver is registered before the activity is built, so no request the screen sends
        // is missed; index 0 is the first request.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switchRequests.add(intent.getStringExtra("requesttype"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signupSendsItsRequestsAndKeepsTheAccount() throws Exception {
        ((EditText) activity.findViewById(R.id.phoneNumber)).setText("+994 50 123 45 67");
        activity.signup(new View(activity));
        // LocalBroadcastManager delivers through the main looper, so idling it delivers the
        // broadcast before the list is read.
        ShadowLooper.idleMainLooper();
        assertEquals("signup", switchRequests.get(0));
        // A shown pin row means the screen went on to the code step after the number was accepted.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pinRow).getVisibility());

        ((EditText) activity.findViewById(R.id.pin)).setText(PhoneAuthProvider.lastCodeSentTo("+994501234567"));
        activity.verifyPin(null);
        // Up to 100 rounds of 100 ms looper time and 50 ms sleep, about 5 s of wall time, for the
        // account call made off the main thread.
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ProfileInfoUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("994501234567", server.signups.get(activity.requestId));
        assertEquals(server.account("994501234567").password, UserSession.getPassword());
        assertEquals("994501234567", UserSession.getUsername());
        // The country code kept is "994", the leading digits of "+994 50 123 45 67".
        assertEquals("994", PrefsStore.getString("user_country_code", ""));
    }

    @Test
    public void anUnreachableServerIsShownAndTheScreenStays() throws Exception {
        ((EditText) activity.findViewById(R.id.phoneNumber)).setText("+994 50 765 43 21");
        activity.signup(new View(activity));
        ShadowLooper.idleMainLooper();
        // Stopping the server after the code was sent but before the pin leaves only the account
        // request to fail.
        server.stop();
        ((EditText) activity.findViewById(R.id.pin)).setText(PhoneAuthProvider.lastCodeSentTo("+994507654321"));
        activity.verifyPin(null);
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // The toast text must be the sign-up failure string, not some other error.
        assertEquals(activity.getString(R.string.signup_failed), ShadowToast.getTextOfLatestToast());
        // No next screen may be started after the failure.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void invalidNumberSendsNothing() {
        EditText phone = activity.findViewById(R.id.phoneNumber);
        // Too few digits for a valid number.
        phone.setText("+994 12");
        activity.signup(new View(activity));
        ShadowLooper.idleMainLooper();
        // An invalid number must not reach the switch at all.
        assertTrue(switchRequests.isEmpty());
        assertEquals(activity.getString(R.string.signup_invalid_number), phone.getError().toString());
    }
}
