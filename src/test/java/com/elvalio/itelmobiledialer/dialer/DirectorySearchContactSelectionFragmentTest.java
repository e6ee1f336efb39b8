/*
 * Hosts DirectorySearchContactSelectionFragment in a bare FragmentActivity and checks both
 * directions of a directory search over local broadcasts. A submitted query goes out as
 * GET_CONTACT_SEARCH_LIST_ACTION carrying the trimmed text. A DIRECTORY_SEARCH_INTENT_FILTER
 * broadcast makes the fragment list what sits in its static searchResults. The reply side is
 * played by hand, so no service takes part.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.processor.contactsearch.ContactEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The search text goes to the service as a directory query; the switch's users come back listed. */
@RunWith(RobolectricTestRunner.class)
public class DirectorySearchContactSelectionFragmentTest {

    @Test
    public void searchAsksTheServiceAndListsTheResults() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<String> queries = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                queries.add(intent.getStringExtra("CONTACT_SEARCH_QUERY_NAME"));
            }
        }, new IntentFilter("GET_CONTACT_SEARCH_LIST_ACTION"));

        // The initial text is padded with spaces, and the query sent out is trimmed to ali.
        DirectorySearchContactSelectionFragment fragment = DirectorySearchContactSelectionFragment.newInstance(" ali ");
        // commitNow attaches the fragment synchronously, so its search view exists on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // the host submits the filled-in query, as DirectorySearchActivity does when it resumes
        fragment.searchView.setQuery(fragment.searchView.getQuery(), true);
        // Idling delivers the query broadcast to the receiver before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ali", queries.get(0));

        // what SignupManager does with the switch's reply
        DirectorySearchContactSelectionFragment.searchResults.clear();
        // searchResults is static, hence the clear before adding the single entry; ContactEntry's
        // second argument is the number shown in tvPhoneNumber.
        DirectorySearchContactSelectionFragment.searchResults.add(new ContactEntry("", "99455501", "Ali Veli", "", "", "", "", ""));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("DIRECTORY_SEARCH_INTENT_FILTER"));
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = fragment.rootView.findViewById(R.id.rv);
        // Laid out so the first row's view holder is bound and can be read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        TextView number = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvPhoneNumber);
        assertEquals("99455501", number.getText().toString());
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
