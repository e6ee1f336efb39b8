package com.elvalio.itelmobiledialer.xdatabase;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** Selected chat messages are found and deleted by their caller ids, whatever those hold. */
@RunWith(RobolectricTestRunner.class)
public class MessageDbTest {

    @Test
    public void selectedMessagesAreReadAndDeletedByCallerId() {
        Application app = RuntimeEnvironment.getApplication();
        AppDatabase.database = null;
        AppStart.launchPrepared();
        MessageDb.MessageDeleter.deleteAllMessages();
        for (String callerId : new String[]{"a1", "it's", "b2"}) {
            ContentValues row = new ContentValues();
            row.put("callerid", callerId);
            row.put("number", "994501234567");
            row.put("messagecontent", "text of " + callerId);
            row.put("date", 1000);
            row.put("received", 1000);
            AppDatabase.database.getWritableDatabase().insertOrThrow("messages", null, row);
        }
        ArrayList<String> selected = new ArrayList<>(Arrays.asList("it's", "b2"));

        try (Cursor cursor = MessageDb.MessageQuery.queryByCallers(selected)) {
            assertEquals(2, cursor.getCount());
        }
        assertEquals(2, MessageDb.MessageDeleter.deleteByCallers(selected));
        assertEquals(0, MessageDb.MessageDeleter.deleteByCallers(new ArrayList<>(Arrays.asList("x') OR ('1'='1"))));
        try (Cursor cursor = MessageStore.MessageQuery.getMessagesByCaller("a1")) {
            assertEquals(1, cursor.getCount());
        }
    }
}
