package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.MatrixCursor;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;
import com.elvalio.itelmobiledialer.xdatabase.ContactStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The favourites tab lists a contact once it is starred. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteContactsFragmentTest {

    @Test
    public void favouriteAddedShowsInTheTab() throws Exception {
        AppDatabase.database = null;
        DataHelper.instance = null;
        AppStart.launchPrepared();
        MatrixCursor phone = new MatrixCursor(new String[]{"data1", "display_name", "lookup", "contact_id", "starred", "photo_uri"});
        phone.addRow(new Object[]{"5550101", "Alice Reed", "lk1", "1", 0, null});
        phone.addRow(new Object[]{"5550102", "Bob Stone", "lk2", "2", 0, null});
        DataHelper.getInstance(RuntimeEnvironment.getApplication()).syncContacts(phone);
        ContactStore.FavouriteWriter.markFavourite("lk2");

        FavoriteContactsFragment fragment = new FavoriteContactsFragment();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.rv);
        long end = System.currentTimeMillis() + 5000;
        while (list.getAdapter().getItemCount() != 1 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        TextView name = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvNameOfQuotee);
        assertEquals("Bob Stone", name.getText().toString());
    }
}
