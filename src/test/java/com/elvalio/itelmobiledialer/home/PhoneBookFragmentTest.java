package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.SwitchTests;
import com.elvalio.itelmobiledialer.service.contact.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.service.contact.ContactManagerService;
import com.elvalio.itelmobiledialer.service.contact.ContactManagerServiceTest;
import com.elvalio.itelmobiledialer.service.contact.PhoneContactsProvider;
import com.elvalio.itelmobiledialer.signup.PrepareDatabaseActivity;
import com.elvalio.itelmobiledialer.signup.PrepareDialerActivity;
import com.elvalio.itelmobiledialer.xdatabase.AppDatabase;
import com.elvalio.stubs.SwitchStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The phone book lists the phone's contacts (invite row first), the app tab only the app users,
 * and a blocked app user's Unblock asks the switch to lift the block.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookFragmentTest {

    static void waitForRows(RecyclerView list, int rows) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter().getItemCount() != rows && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(rows, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
    }

    static String name(RecyclerView list, int row) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.tvNameOfQuotee)).getText().toString();
    }

    /** The contacts tab as the dashboard shows it. */
    static PhoneBookFragment showPhoneBook() {
        PhoneBookFragment fragment = new PhoneBookFragment();
        Bundle args = new Bundle();
        args.putBoolean("KEY_HAS_OPTION_MENU", false);
        fragment.setArguments(args);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /**
     * A new install whose phone book holds Alice and Bob, a user of the switch: once registered,
     * Bob is in the app tab and his row opens the app user's card; blocked there, his row offers
     * Unblock.
     */
    @Test
    public void listsContactsAndAppUsers() throws Exception {
        SwitchStandIn sw = new SwitchStandIn().addUser(new SwitchStandIn.User("5550100", "alpha", "Ann"))
                .addUser(new SwitchStandIn.User("5550102", "bravo", "Bob"));
        Application app = SwitchTests.start(sw.start(0), "username", "5550100", "password", "alpha");
        PhoneContactsProvider.rows.clear();
        PhoneContactsProvider.rows.add(ContactManagerServiceTest.phoneRow("1", "Alice Reed", "5550101"));
        PhoneContactsProvider.rows.add(ContactManagerServiceTest.phoneRow("2", "Bob Stone", "5550102"));
        Robolectric.buildContentProvider(PhoneContactsProvider.class).create(ContactsContract.AUTHORITY);
        // the services of the first start: the splash's, the first-run preparation's, the stores' cache
        ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create();
        Robolectric.buildService(ContactManagerService.class).create();
        Robolectric.buildService(CommonDataLoaderService.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            PhoneBookFragment fragment = showPhoneBook();
            RecyclerView list = fragment.getView().findViewById(R.id.rv);
            waitForRows(list, 3);
            assertEquals("Alice Reed", name(list, 1));
            // her row opens the letter's section
            View alice = list.findViewHolderForAdapterPosition(1).itemView;
            assertEquals(View.VISIBLE, alice.findViewById(R.id.phoneContactHeaderHolder).getVisibility());
            assertEquals("A", ((TextView) alice.findViewById(R.id.tvSectionLetter)).getText().toString());
            assertEquals("2 contacts", ((TextView) fragment.getView().findViewById(R.id.tvContactCount)).getText().toString());

            SwitchTests.await("Bob as an app user", () -> DataHelper.getInstance(app).hasSubscriberExact("5550102"));
            fragment.getView().findViewById(R.id.tvAppContact).performClick();
            waitForRows(list, 2);
            assertEquals("Bob Stone", name(list, 1));
            // the cache's reload asked within 3 s of its first load runs once they are over
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mainContent).performClick();
            Intent card = shadowOf(fragment.getActivity()).getNextStartedActivity();
            assertEquals(ContactDetailsActivity.class.getName(), card.getComponent().getClassName());

            Robolectric.buildActivity(ContactDetailsActivity.class, card).setup().get().findViewById(R.id.blockContact).performClick();
            SwitchTests.await("Unblock on Bob's row", () -> {
                list.measure(0, 0);
                list.layout(0, 0, 1080, 1920);
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
                return row != null && row.itemView.findViewById(R.id.bUnblock).getVisibility() == View.VISIBLE;
            });
            list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.bUnblock).performClick();
            SwitchTests.await("the block lifted", () -> !sw.user("5550100").blocked.contains("5550102"));
        } finally {
            service.destroy();
            SwitchTests.await("the provider closed", () -> DialerService.sipProvider == null);
            sw.stop();
        }
    }

    /**
     * A first start with a stored login and no database yet (what the sign-in screens leave): the
     * switch answers for Bob before the first-run preparation makes the database, and Bob is in the
     * app tab once it is made.
     */
    @Test
    public void aContactOfTheFirstStartIsAnAppUserOnceTheDatabaseIsMade() throws Exception {
        SwitchStandIn sw = new SwitchStandIn().addUser(new SwitchStandIn.User("5550100", "alpha", "Ann"))
                .addUser(new SwitchStandIn.User("5550102", "bravo", "Bob"));
        Application app = SwitchTests.settings(sw.start(0), "username", "5550100", "password", "alpha");
        PhoneContactsProvider.rows.clear();
        PhoneContactsProvider.rows.add(ContactManagerServiceTest.phoneRow("1", "Bob Stone", "5550102"));
        PhoneContactsProvider.rows.add(ContactManagerServiceTest.phoneRow("2", "Dan Reed", "5550103"));
        PhoneContactsProvider.rows.add(ContactManagerServiceTest.phoneRow("3", "Eve Hill", "5550104"));
        Robolectric.buildContentProvider(PhoneContactsProvider.class).create(ContactsContract.AUTHORITY);
        SplashScreenActivity splash;
        // in one step, so that no thread of the last test opens a database before the launcher binds this one's stores
        synchronized (DataHelper.class) {
            // a new process's broadcasts: screens earlier tests left open would read the database not made yet
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            AppDatabase.database = null;
            DataHelper.instance = null;
            splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        }
        ServiceController<DialerService> service = Robolectric.buildService(DialerService.class,
                shadowOf(app).getNextStartedService()).create();
        try {
            SwitchTests.await("Bob's presence, before the database", () -> ShadowLog.getLogsForTag("SIPProvider").stream()
                    .anyMatch(log -> log.msg.startsWith("presence not stored")));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            PrepareDatabaseActivity database = Robolectric.buildActivity(PrepareDatabaseActivity.class,
                    shadowOf(splash).getNextStartedActivity()).setup().get();
            Robolectric.buildActivity(PrepareDialerActivity.class, shadowOf(database).getNextStartedActivity()).setup();
            // the first-run preparation's service and the stores' cache
            Robolectric.buildService(ContactManagerService.class).create();
            Robolectric.buildService(CommonDataLoaderService.class).create();
            SwitchTests.await("Bob as an app user", () -> DataHelper.getInstance(app).hasSubscriberExact("5550102"));
            // the cache's reload asked within 3 s of its first load runs once they are over
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            PhoneBookFragment fragment = showPhoneBook();
            fragment.getView().findViewById(R.id.tvAppContact).performClick();
            RecyclerView list = fragment.getView().findViewById(R.id.rv);
            waitForRows(list, 2);
            assertEquals("Bob Stone", name(list, 1));
        } finally {
            service.destroy();
            SwitchTests.await("the provider closed", () -> DialerService.sipProvider == null);
            sw.stop();
        }
    }

    /** A touch on a letter of the side index scrolls the list to that letter's first contact. */
    @Test
    public void anIndexLetterScrollsTheList() throws Exception {
        AppDatabase.database = null;
        DataHelper.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        AppStart.launchPrepared();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        PhoneContactsProvider.rows.clear();
        for (int i = 0; i < 52; i++) {
            String name = (char) ('A' + i / 2) + " Reed " + i;
            PhoneContactsProvider.rows.add(ContactManagerServiceTest.phoneRow(String.valueOf(i + 1), name, String.valueOf(5550200 + i)));
        }
        Robolectric.buildContentProvider(PhoneContactsProvider.class).create(ContactsContract.AUTHORITY);
        Robolectric.buildService(ContactManagerService.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        PhoneBookFragment fragment = showPhoneBook();
        RecyclerView list = fragment.getView().findViewById(R.id.rv);
        waitForRows(list, 53);

        View index = fragment.indexFragment.getView();
        shadowOf(Looper.getMainLooper()).idle();
        // the middle of M's band, the 13th of 27
        float y = index.getHeight() * 12.5f / 27;
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        list.layout(0, 0, 1080, 480);
        // M's first row (after the invite row and A-L's 24) is on the screen now
        assertEquals("M Reed 24", name(list, 25));
    }
}
