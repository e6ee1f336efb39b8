/*
 * Fills the block table with two numbers, opens the block list screen, and checks that its
 * RecyclerView follows the table when one number is removed. waitForRows polls the adapter count
 * because the list fills asynchronously, and the last row is read from a laid-out view holder.
 */
package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.home.blocklist.BlockedContactActivity;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;
import com.elvalio.itelmobiledialer.xdatabase.BlockContactDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** The block list follows the block table: a blocked number shows, an unblocked one goes. */
@RunWith(RobolectricTestRunner.class)
public class BlockedContactActivityTest {

    /**
     * Polls for up to 20 s. Each pass idles the main looper so posted updates reach the adapter,
     * then sleeps 20 ms so background work can run. The last assert reports the count actually
     * reached.
     */
    static void waitForRows(RecyclerView list, int rows) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter().getItemCount() != rows && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    @Test
    public void blockedNumberShowsAndGoesWhenUnblocked() throws Exception {
        // Both static handles are cleared so this test does not reuse a database left open by
        // another test in the same process.
        AppDatabase.database = null;
        DataHelper.instance = null;
        AppStart.launchPrepared();
        BlockContactDb.addBlocked(new ArrayList<>(Arrays.asList("5550199", "5550200")));

        BlockedContactActivity activity = Robolectric.buildActivity(BlockedContactActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv);
        waitForRows(list, 2);

        // what BlockContactManager does with the switch's block list: only the numbers it still
        // holds stay
        BlockContactDb.removeUnblocked(new HashSet<>(Arrays.asList("5550200")));
        // No reload is requested here, so reaching one row shows the list refreshes itself from
        // the table change.
        waitForRows(list, 1);
        // View holders exist only after a layout pass, so the list is measured and laid out before
        // the holder lookup.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        TextView number = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvPhoneNumber);
        assertEquals("5550200", number.getText().toString());
    }
}
