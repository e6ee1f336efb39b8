/*
 * Checks that starring a contact makes it appear in the favourites list of
 * FavoriteContactsActivity. The database singletons are cleared and the app is started again. The
 * test opens the activity, finds the favourites fragment by its tag, and polls the main looper
 * until the empty text shows. It then stars a contact through a helper and polls until the list
 * holds one row. Finally it lays the list out and reads the name shown in that row.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.home.FavoriteContactsActivity;
import com.elvalio.itelmobiledialer.home.FavoriteContactsFragment;
import com.elvalio.itelmobiledialer.home.FavoriteContactsFragmentTest;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The favourites screen (FavoriteContactsActivity's contact list) lists a contact once it is starred on its card. */
@RunWith(RobolectricTestRunner.class)
public class ContactListFragmentTest {

    @Test
    public void favouriteAddedShowsInFavourites() throws Exception {
        // Both singletons are static; clearing them makes this test open its database anew, not
        // reuse one held from an earlier test.
        AppDatabase.database = null;
        DataHelper.instance = null;
        AppStart.launchPrepared();

        FavoriteContactsActivity activity = Robolectric.buildActivity(FavoriteContactsActivity.class).setup().get();
        Fragment favourites = activity.getSupportFragmentManager().findFragmentByTag(FavoriteContactsFragment.getFragmentTag());
        RecyclerView list = favourites.getView().findViewById(R.id.rv);
        // the first load (no favourites yet) shows the empty text
        View empty = favourites.getView().findViewById(R.id.tvEmptyListDescription);
        // Waiting for the empty text ensures the first, empty load has finished. A late first load
        // can then no longer hide the new favourite.
        long end = System.currentTimeMillis() + 20000;
        while (empty.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        FavoriteContactsFragmentTest.addFavouriteOnTheCard("5550102", "lk2");
        end = System.currentTimeMillis() + 20000;
        // The loop stops at exactly one item or after 20 s; the assert below fails on any other
        // count.
        while (list.getAdapter().getItemCount() != 1 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, list.getAdapter().getItemCount());
        // Without measure and layout the list creates no view holder, and the lookup at position 0
        // would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        TextView name = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvNameOfQuotee);
        assertEquals("Bob Stone", name.getText().toString());
    }
}
