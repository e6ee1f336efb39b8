/*
 * Checks that ContactManagerService copies the phone's contacts into the app's phone book table.
 * PhoneContactsProvider serves the rows that phoneRow builds under the contacts authority. The
 * test polls the phone book until both rows are present or 20 s pass, and then checks the first
 * row.
 */
package com.elvalio.itelmobiledialer.service.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;
import com.elvalio.itelmobiledialer.xdatabase.ContactStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The phone's contacts are copied into the app's contacts table, which the phone book reads. */
@RunWith(RobolectricTestRunner.class)
public class ContactManagerServiceTest {

    /**
     * Builds one phone data row keyed by the Phone column names. The id is used for both _ID and
     * CONTACT_ID, and the lookup key is "lk" plus the id, so id "2" gives "lk2".
     */
    public static Map<String, Object> phoneRow(String id, String name, String number) {
        Map<String, Object> row = new HashMap<>();
        row.put(ContactsContract.CommonDataKinds.Phone._ID, id);
        row.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
        row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        row.put(ContactsContract.CommonDataKinds.Phone.STARRED, 0);
        row.put(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, "lk" + id);
        row.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        return row;
    }

    @Test
    public void phoneContactsReachThePhoneBookTable() throws Exception {
        // the stores are static: a database opened by an earlier test is dropped
        AppDatabase.database = null;
        DataHelper.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        AppStart.launchPrepared();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The provider's rows are static, so they are cleared first; otherwise rows from an
        // earlier test would add to the count of 2.
        PhoneContactsProvider.rows.clear();
        PhoneContactsProvider.rows.add(phoneRow("1", "Bob Stone", "5550102"));
        PhoneContactsProvider.rows.add(phoneRow("2", "Alice Reed", "5550101"));
        // Registering under ContactsContract.AUTHORITY routes the service's contacts queries to
        // this provider.
        Robolectric.buildContentProvider(PhoneContactsProvider.class).create(ContactsContract.AUTHORITY);

        Robolectric.buildService(ContactManagerService.class).create();
        Cursor phoneBook = null;
        // Each round moves the main looper's clock on by 150 ms, so posted and delayed work runs,
        // then looks again; the loop breaks as soon as both rows are present.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
            phoneBook = ContactStore.ContactQuery.searchPhoneBook("");
            if (phoneBook != null && phoneBook.getCount() == 2) {
                break;
            }
            Thread.sleep(20);
        }
        assertEquals(2, phoneBook.getCount());
        phoneBook.moveToFirst();
        // Alice Reed is expected first although her row was added second, so this check depends on
        // the phone book's order, not on insertion order; "lk2" confirms her data came from
        // phoneRow id "2".
        assertEquals("Alice Reed", phoneBook.getString(phoneBook.getColumnIndex("name")));
        assertEquals("lk2", phoneBook.getString(phoneBook.getColumnIndex("lookup_key")));
    }
}
