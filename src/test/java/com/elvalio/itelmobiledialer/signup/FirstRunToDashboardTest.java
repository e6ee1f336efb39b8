package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.backup.BackupInFirstRunActivity;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;
import com.elvalio.standin.ProfileApiStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** After the profile step a new user who skips the restore goes through the start screens to the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunToDashboardTest {

    private final ProfileApiStandIn server = new ProfileApiStandIn();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void skippingTheRestoreLandsOnTheDashboard() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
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
        assertFalse(toDatabase.getBooleanExtra("KEY_IS_BACK_UP_RESTORED", true));

        PrepareDatabaseActivity database = Robolectric.buildActivity(PrepareDatabaseActivity.class, toDatabase).setup().get();
        assertTrue(PrefsStore.isReadyToCreateDb());
        PrepareDialerActivity dialer = Robolectric.buildActivity(PrepareDialerActivity.class,
                next(database, PrepareDialerActivity.class)).setup().get();
        assertTrue(PrefsStore.getBoolean("startup_complete", false));

        // The dashboard opens from the screen's own 15 s timer thread.
        for (int i = 0; i < 200 && shadowOf(dialer).peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        Intent toDashboard = next(dialer, DashboardActivity.class);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, toDashboard).setup().get();
        assertFalse(dashboard.isFinishing());
        assertTrue(dashboard.findViewById(R.id.tabs).isShown());
    }

    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }
}
