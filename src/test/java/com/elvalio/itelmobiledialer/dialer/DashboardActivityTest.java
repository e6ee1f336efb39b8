/*
 * Builds a DashboardActivity over a fresh database and drives its tab badges with store calls and
 * local broadcasts. The main looper is idled after each step so the activity's receiver has run
 * before the views are checked. All steps share one activity, so their order matters. The calls
 * badge is cleared by selecting its tab before the chat message arrives, and the update_tabs
 * broadcast comes last because it hides the chats tab.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.data.MissedCallStore;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /**
     * Each tab carries a custom view that holds a tabBadge text view; tab is a position such as
     * TAB_CALLS or TAB_CHATS.
     */
    private static TextView badge(TabLayout tabs, int tab) {
        return tabs.getTabAt(tab).getCustomView().findViewById(R.id.tabBadge);
    }

    /**
     * A missed call raises the calls badge and opening the call log clears it; an unseen chat
     * raises the chats badge; the chats tab goes when sign-up reports IM off.
     */
    @Test
    public void badgesAndTabsFollowTheBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        // The stores are static: bound to this test's application and a fresh database.
        AppDatabase.database = null;
        DataHelper.instance = null;
        // Rebuilds the cleared helper and database for this application before the activity reads
        // them.
        AppStart.launchPrepared();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TabLayout tabs = dashboard.findViewById(R.id.tabs);

        MissedCallStore.incrementMissedCalls();
        MissedCallStore.broadcastMissedCalls();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, badge(tabs, DashboardActivity.TAB_CALLS).getVisibility());
        assertEquals("1", badge(tabs, DashboardActivity.TAB_CALLS).getText().toString());
        // Selecting the calls tab clears both the badge and the stored count, as the two asserts
        // after it show.
        tabs.selectTab(tabs.getTabAt(DashboardActivity.TAB_CALLS));
        assertEquals(View.GONE, badge(tabs, DashboardActivity.TAB_CALLS).getVisibility());
        assertEquals(0, MissedCallStore.getMissedCallCount());

        MessageEntry message = new MessageEntry();
        message.name = "5550101";
        message.groupId = "call-1";
        message.lookupKey = "hello";
        message.timeStamp = 1000;
        // The chats badge rises from this insert alone, once the main looper is idled.
        DataHelper.getInstance(app).insertMessage(message);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", badge(tabs, DashboardActivity.TAB_CHATS).getText().toString());

        // Nothing here turns IM on, so when the tabs are re-evaluated the chats tab's own view is
        // hidden.
        LocalBroadcastManager.getInstance(dashboard).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dashboardintent").putExtra("update_tabs", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, tabs.getTabAt(DashboardActivity.TAB_CHATS).view.getVisibility());
    }
}
