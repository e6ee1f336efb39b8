package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Disappearing messages: a sent message with a burn timer goes once it is delivered and the timer runs out. */
@RunWith(RobolectricTestRunner.class)
public class BurnerTest {

    @Test
    public void aDeliveredMessageWithABurnTimerIsDeletedWhenDue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppDatabase.database = null;
        DataHelper.instance = null;
        AppStart.launchPrepared();
        DataHelper data = DataHelper.getInstance(app);
        MessageEntry sent = new MessageEntry();
        sent.name = "5550002";
        sent.lookupKey = "gone in a second";
        sent.groupId = "burn-1";
        sent.flags = 0;
        sent.timeStamp = System.currentTimeMillis();
        sent.expireTime = 1; // seconds, as the chat's burn-timer choice gives it
        data.insertMessage(sent);

        // what DialerService.updateDeliveryStatus runs for the switch's delivery report
        long before = System.currentTimeMillis();
        Burner.scheduleBurnForNumber("burn-1", app);
        try (Cursor c = data.readableDatabase.rawQuery(
                "select burn__scheduled_timestamp from messages where callerid = 'burn-1'", null)) {
            assertTrue(c.moveToFirst() && c.getLong(0) >= before + 1000);
        }
        for (int i = 0; i < 500; i++) {
            if (DatabaseUtils.queryNumEntries(data.readableDatabase, "messages", "callerid = 'burn-1'") == 0) {
                return;
            }
            Thread.sleep(20);
            // the burner's thread waits on the looper clock, which only tests move
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        }
        fail("the message was not deleted");
    }
}
