package com.elvalio.itelmobiledialer.backup.drive;

import static com.elvalio.itelmobiledialer.service.SwitchTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.account.AccountActivity;
import com.elvalio.itelmobiledialer.backup.BackupInFirstRunActivity;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.service.firebase.ReveFirebaseMessagingService;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;
import com.elvalio.standin.DriveStandIn;
import com.elvalio.standin.GoogleSignInStandIn;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The chats go to the Drive stand-in from Account → "Back up chats now" and come back on a new
 * install through the first-run Restore, signed in with the Google account of the setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatBackupTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DriveStandIn drive;
    private Application app;

    @Before
    public void setUp() throws Exception {
        drive = new DriveStandIn(tmp.newFolder("drive"));
        DriveHelper.rootUrl = drive.start();
        AppStart.startProviders();
        app = AppStart.launch();
    }

    @After
    public void tearDown() {
        drive.stop();
    }

    /** A signed-in user's first run (login's next screen): Restore, then the screen it goes on to. */
    private Intent firstRunRestore() throws Exception {
        BackupInFirstRunActivity screen = pressRestore();
        // A one-element array lets the lambda given to await store the intent, since it can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        await("the restore", () -> {
            // Started activities are drained on each check; only the one carrying the restore
            // extra is kept, the rest are dropped.
            Intent started = shadowOf(screen).getNextStartedActivity();
            if (started != null && started.hasExtra("KEY_IS_BACK_UP_RESTORED")) {
                next[0] = started;
            }
            return next[0] != null;
        });
        return next[0];
    }

    /** The first-run screen with Restore pressed and the Google account picked. */
    private BackupInFirstRunActivity pressRestore() {
        UserSession.setUsername("5550001");
        // The username and Google account must be stored before the screen is built, since the
        // sign-in and the restore use them.
        app.getSharedPreferences("SalamDialer", 0).edit().putString("google_account", "ann@example.com").commit();
        BackupInFirstRunActivity screen = Robolectric.buildActivity(BackupInFirstRunActivity.class).setup().get();
        screen.findViewById(R.id.bRestore).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        GoogleSignInStandIn picker = Robolectric.buildActivity(GoogleSignInStandIn.class, signIn.intent).create().get();
        shadowOf(screen).receiveResult(signIn.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return screen;
    }

    @Test
    public void aDriveErrorIsShownAndTheStartWaitsForTheUser() throws Exception {
        drive.stop();
        BackupInFirstRunActivity screen = pressRestore();
        TextView status = screen.findViewById(R.id.tvStatus);
        await("the error", () -> screen.getString(R.string.backup_restore_failed).contentEquals(status.getText()));
        // After the error the screen neither finishes nor disables Restore, so the user can try
        // again.
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.bRestore).isEnabled());
    }

    @Test
    public void backupFromTheAccountScreenIsRestoredOnANewInstall() throws Exception {
        // On the empty drive the restore reports nothing restored; the default of true makes a
        // missing extra fail too.
        assertFalse(firstRunRestore().getBooleanExtra("KEY_IS_BACK_UP_RESTORED", true));
        // The static database handles are set to null before launchPrepared prepares the app
        // again.
        AppDatabase.database = null;
        DataHelper.instance = null;
        AppStart.launchPrepared();
        // One incoming chat message is delivered to the messaging service directly, so the
        // database has something to back up; the final query finds it by the caller id "m-1".
        Robolectric.buildService(ReveFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("type", "1").addData("number", "5550002")
                        .addData("message", "see you at noon").addData("CallID", "m-1{{}}e2e=0").build());

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.backupNowRow).performClick();
        await("the backup", () -> "Auto chat backup successful".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(drive.contentOf(ChatBackupUploader.BACKUP_NAME));

        // a new install: no database, settings or sign-in of the earlier one
        app.deleteDatabase(ChatBackupUploader.BACKUP_NAME);
        app.getSharedPreferences("SalamDialer", 0).edit().clear().commit();
        GoogleSignInStandIn.store(app).edit().clear().commit();
        AppDatabase.database = null;
        DataHelper.instance = null;
        // This time the restore reports a backup restored, and the message text is read back from
        // the messages table.
        assertTrue(firstRunRestore().getBooleanExtra("KEY_IS_BACK_UP_RESTORED", false));
        AppStart.launchPrepared();
        try (Cursor c = DataHelper.getInstance(app).readableDatabase.rawQuery(
                "select messagecontent from messages where callerid = ?", new String[]{"m-1"})) {
            assertTrue(c.moveToFirst());
            assertEquals("see you at noon", c.getString(0));
        }
    }
}
