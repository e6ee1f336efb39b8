/*
 * Checks that CommonDataLoaderService fills DialerCache from the database. The test seeds a fresh
 * database with a phone contact and a matching subscriber row, plus a blocked number that is not
 * in the phone book. It then creates the service, runs the main looper once, and reads the cache
 * maps.
 */
package com.elvalio.itelmobiledialer.service.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.MatrixCursor;
import android.os.Looper;

import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.data.DialerCache;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;
import com.elvalio.itelmobiledialer.xdatabase.BlockContactDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The in-memory caches the lists read: app users, contact names, blocked numbers. */
@RunWith(RobolectricTestRunner.class)
public class CommonDataLoaderServiceTest {

    /**
     * Clearing both static handles before launchPrepared gives this test a new database instead of
     * one left open by an earlier test.
     */
    @Test
    public void cachesFollowTheTables() {
        AppDatabase.database = null;
        DataHelper.instance = null;
        AppStart.launchPrepared();
        DataHelper data = DataHelper.getInstance(RuntimeEnvironment.getApplication());
        // One phone data row: number, display name, lookup key, contact id, starred 0, and no
        // photo.
        MatrixCursor phone = new MatrixCursor(new String[]{"data1", "display_name", "lookup", "contact_id", "starred", "photo_uri"});
        phone.addRow(new Object[]{"5550101", "Alice Reed", "lk1", "1", 0, null});
        data.syncContacts(phone);
        data.writableDatabase.execSQL("INSERT INTO subscriber (number, name, lookup_key) VALUES (?, ?, ?)",
                new Object[]{"5550101", "Alice Reed", "lk1"});
        // a blocked number that is not in the phone book
        BlockContactDb.addBlocked(new ArrayList<>(Arrays.asList("5550199")));

        Robolectric.buildService(CommonDataLoaderService.class).create();
        // One idle of the main looper must be enough, because the caches are read straight after
        // it.
        shadowOf(Looper.getMainLooper()).idle();

        // contactNames maps a number to its lookup key, and displayNames maps it to the contact's
        // name.
        assertEquals("lk1", DialerCache.contactNames.get("5550101"));
        assertEquals("Alice Reed", DialerCache.displayNames.get("5550101"));
        assertTrue(DialerCache.seenNumbers.contains("5550199"));
    }
}
