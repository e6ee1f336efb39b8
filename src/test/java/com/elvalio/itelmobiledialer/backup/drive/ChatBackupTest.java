package com.elvalio.itelmobiledialer.backup.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvalio.itelmobiledialer.util.AppContext;
import com.elvalio.standin.DriveStandIn;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The chat database goes to the Drive stand-in and a first-run restore brings it back. */
@RunWith(RobolectricTestRunner.class)
public class ChatBackupTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DriveStandIn drive;
    private DriveHelper helper;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ArrayBlockingQueue<Boolean> results = new ArrayBlockingQueue<>(1);

    @Before
    public void setUp() throws Exception {
        AppContext.init(context);
        drive = new DriveStandIn(tmp.newFolder("drive"));
        DriveHelper.rootUrl = drive.start();
        helper = new DriveHelper(new Drive.Builder(new NetHttpTransport(), new GsonFactory(), null)
                .setRootUrl(DriveHelper.rootUrl).setApplicationName("test").build());
    }

    @After
    public void tearDown() {
        drive.stop();
    }

    @Test
    public void backupThenRestoreBringsTheChatsBack() throws Exception {
        File db = context.getDatabasePath(ChatBackupUploader.BACKUP_NAME);
        db.getParentFile().mkdirs();
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
        sql.execSQL("create table messages(content text)");
        sql.execSQL("insert into messages values('see you at noon')");
        sql.close();

        new ChatBackupUploader(helper).upload(results::add);
        assertTrue(results.poll(20, TimeUnit.SECONDS));
        assertEquals(db.length(), drive.contentOf(ChatBackupUploader.BACKUP_NAME).length);
        new ChatBackupUploader(helper).upload(results::add);
        assertTrue(results.poll(20, TimeUnit.SECONDS));

        assertTrue(db.delete());
        new ChatBackupRestorer(helper).restore(context, results::add);
        assertTrue(results.poll(20, TimeUnit.SECONDS));
        sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = sql.rawQuery("select content from messages", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("see you at noon", c.getString(0));
            assertEquals(1, c.getCount());
        }
        sql.close();
    }

    @Test
    public void restoreWithoutBackupReportsNothingRestored() throws Exception {
        new ChatBackupRestorer(helper).restore(context, results::add);
        assertFalse(results.poll(20, TimeUnit.SECONDS));
        assertFalse(context.getDatabasePath(ChatBackupUploader.BACKUP_NAME).exists());
    }
}
