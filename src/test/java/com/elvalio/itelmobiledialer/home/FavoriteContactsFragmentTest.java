/*
 * The addFavouriteOnTheCard helper, which other tests can reuse, seeds PhoneContactsProvider with
 * Alice and Bob and serves it under the contacts authority. It then creates ContactManagerService
 * and waits until the app's phone book holds both contacts. After that it opens
 * ContactDetailsActivity for a number and lookup key and stars the contact from the toolbar menu,
 * checking that the item's title flips from add to remove. The test resets the static database
 * holders, stars Bob, hosts FavoriteContactsFragment in a bare AppCompatActivity and expects
 * exactly one row, Bob Stone.
 */
package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.service.SwitchTests;
import com.elvalio.itelmobiledialer.service.contact.ContactManagerService;
import com.elvalio.itelmobiledialer.service.contact.ContactManagerServiceTest;
import com.elvalio.itelmobiledialer.service.contact.PhoneContactsProvider;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;
import com.elvalio.itelmobiledialer.xdatabase.ContactStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The favourites tab lists a contact once it is starred on its card. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteContactsFragmentTest {

    /**
     * Alice and Bob copied from the phone's contacts; Bob starred with his card's menu item, which
     * then offers to remove the star.
     */
    public static void addFavouriteOnTheCard(String number, String lookupKey) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before the provider and the service are built, so their
        // reads of the phone's contacts are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // rows is static and shared by other tests, so leftovers would push the count past 2 and
        // the wait below would time out.
        PhoneContactsProvider.rows.clear();
        PhoneContactsProvider.rows.add(ContactManagerServiceTest.phoneRow("1", "Alice Reed", "5550101"));
        PhoneContactsProvider.rows.add(ContactManagerServiceTest.phoneRow("2", "Bob Stone", "5550102"));
        // Registered under ContactsContract.AUTHORITY, so contact queries made through the content
        // resolver reach the seeded rows.
        Robolectric.buildContentProvider(PhoneContactsProvider.class).create(ContactsContract.AUTHORITY);
        Robolectric.buildService(ContactManagerService.class).create();
        // Advances the main looper clock by 100 ms, so work the service posted with a short delay
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Waits until the phone-book query returns exactly the two seeded contacts.
        SwitchTests.await("the phone's contacts copied", () -> ContactStore.ContactQuery.searchPhoneBook("").getCount() == 2);

        Intent open = new Intent(app, ContactDetailsActivity.class).putExtra("KEY_NUMBER", number).putExtra("KEY_LOOKUP_KEY", lookupKey);
        ActivityController<ContactDetailsActivity> card = Robolectric.buildActivity(ContactDetailsActivity.class, open).setup();
        // Idling lets the work the activity posted during setup finish before the toolbar menu is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) card.get().findViewById(R.id.toolbar)).getMenu();
        // Checking the title first shows the contact was not already starred, so the flip checked
        // below really comes from this tap.
        assertEquals(app.getString(R.string.add_to_favourites), menu.findItem(R.id.menuFavourite).getTitle().toString());
        // Runs the menu item's action as a tap would; the flags are 0.
        menu.performIdentifierAction(R.id.menuFavourite, 0);
        assertEquals(app.getString(R.string.remove_from_favourites), menu.findItem(R.id.menuFavourite).getTitle().toString());
        card.pause();
    }

    @Test
    public void favouriteAddedShowsInTheTab() throws Exception {
        // AppDatabase.database and DataHelper.instance are process-wide statics that earlier tests
        // leave set; nulling them makes launchPrepared build fresh ones.
        AppDatabase.database = null;
        DataHelper.instance = null;
        AppStart.launchPrepared();
        // Stars Bob Stone, whose number is "5550102".
        addFavouriteOnTheCard("5550102", "lk2");

        FavoriteContactsFragment fragment = new FavoriteContactsFragment();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow() attaches the fragment synchronously, so getView() below is not null.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.rv);
        // Polls for up to 20 s in 20 ms steps until exactly one row shows, then asserts, so a
        // timeout fails with the actual count.
        long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter().getItemCount() != 1 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, list.getAdapter().getItemCount());
        // Lays the list out at 1080x1920 so that row 0 has a view holder to read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        TextView name = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvNameOfQuotee);
        assertEquals("Bob Stone", name.getText().toString());
    }
}
