package com.elvalio.itelmobiledialer.databaseentry;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseOpenHelperTest {

    /** A fresh database replays step 1, and clearAllTables empties the logs but keeps the block list. */
    @Test
    public void createsSchemaAndClearsUserTables() {
        // The helper closes its database when collected (finalize), so it stays held to the end.
        try (DatabaseOpenHelper helper = new DatabaseOpenHelper(RuntimeEnvironment.getApplication(), "test.db")) {
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(1, db.getVersion());
        ContentValues call = new ContentValues();
        call.put("number", "100");
        call.put("type", 1);
        call.put("date", 1L);
        call.put("duration", 5);
        db.insertOrThrow("log", null, call);
        ContentValues blocked = new ContentValues();
        blocked.put("number", "200");
        db.insertOrThrow("block", null, blocked);

        DatabaseOpenHelper.clearAllTables(db);

        assertEquals(0, count(db, "log"));
        assertEquals(1, count(db, "block"));
        }
    }

    private static int count(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
