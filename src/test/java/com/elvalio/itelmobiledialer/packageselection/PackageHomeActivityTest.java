package com.elvalio.itelmobiledialer.packageselection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;

import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.standin.ProfileApiStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The package screen against the HTTP API stand-in: its catalogue, and subscribing from the balance. */
@RunWith(RobolectricTestRunner.class)
public class PackageHomeActivityTest {
    /**
     * Static because JUnit makes a new test instance per test; the counter keeps rising, so the
     * first test uses user 994501001, the second 994501002, and so on.
     */
    private static int accounts;
    private ProfileApiStandIn server;
    private String user;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.launchPrepared();
        server = ProfileApiStandIn.shared();
        DialerService.baseUrl = ProfileApiStandIn.sharedUrl();
        user = "99450100" + (++accounts);
        UserSession.setUsername(user);
        // The "pw" + user form matches the password each test passes to addAccount.
        UserSession.setPassword("pw" + user);
    }

    @Test
    public void listShowsTheServersPackages() throws Exception {
        server.addAccount(user, "pw" + user, "0");
        server.addOffer(new ProfileApiStandIn.Offer("501", "Baku Talk 300", "5.00", "USD", "30", "300", "7", "Baku plans", "Minutes"));
        Activity activity = Robolectric.buildActivity(PackageHomeActivity.class).setup().get();
        waitFor(() -> shown(activity, "Baku Talk 300") != null);
    }

    @Test
    public void subscribingTakesThePriceOffTheBalanceAndListsThePackage() throws Exception {
        // 12.50 minus the offer's 4.50 gives the 8.00 asserted below.
        server.addAccount(user, "pw" + user, "12.50");
        server.addOffer(new ProfileApiStandIn.Offer("502", "Ganja Talk 100", "4.50", "USD", "30", "100", "8", "Ganja plans", "Minutes"));
        buy("Ganja Talk 100");
        // The toast is waited for first, so the balance is read only after the purchase round has
        // finished.
        waitFor(() -> "Package subscription successful".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("8.00", server.balance(user));

        // A fresh screen is built so that its load writes the subscription into the local
        // subscribed_packages table.
        Robolectric.buildActivity(PackageHomeActivity.class).setup();
        DataHelper data = DataHelper.getInstance(RuntimeEnvironment.getApplication());
        waitFor(() -> {
            // The query runs on each poll, and try-with-resources closes each cursor before the
            // next round.
            try (Cursor c = data.readableDatabase.rawQuery("select package_name from subscribed_packages where package_id = ?",
                    new String[]{"502"})) {
                return c.moveToFirst() && "Ganja Talk 100".equals(c.getString(0));
            }
        });
    }

    @Test
    public void tooLittleBalanceIsRefused() throws Exception {
        // 1.00 is below the 9.00 price, so the balance must stay at 1.00.
        server.addAccount(user, "pw" + user, "1.00");
        server.addOffer(new ProfileApiStandIn.Offer("503", "Sumqayit Talk 900", "9.00", "USD", "30", "900", "9", "Sumqayit plans", "Minutes"));
        buy("Sumqayit Talk 900");
        // The dialog must be an AlertDialog, be showing, and hold the message somewhere in its
        // decor view.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Please contact support(Insufficient balance)") != null);
        assertEquals("1.00", server.balance(user));
    }

    @Test
    public void aRefusedPackageRequestHidesTheDashboardsLoader() throws Exception {
        // the server knows no such account: the first round answers 103 and the request ends there
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Only the extras' key names are kept; they tell the show signal from the hide signal.
        final ArrayList<String> loaderSignals = new ArrayList<>();
        LocalBroadcastManager.getInstance(dashboard).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaderSignals.addAll(intent.getExtras().keySet());
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent"));
        shadowOf(dashboard).clickMenuItem(R.id.menuPackages);
        // The intent the dashboard's menu click started is used to build the package screen, as
        // the real navigation would.
        Robolectric.buildActivity(PackageHomeActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        waitFor(() -> loaderSignals.contains("TYPE_SHOW_LOADER_IN_PACKAGE"));
        waitFor(() -> loaderSignals.contains("TYPE_HIDE_LOADER_IN_PACKAGE"));
        assertEquals(View.GONE, dashboard.findViewById(R.id.packageLoader).getVisibility());
    }

    /** Opens the package screen, taps the package and confirms. */
    private static void buy(String name) throws Exception {
        Activity activity = Robolectric.buildActivity(PackageHomeActivity.class).setup().get();
        waitFor(() -> shown(activity, name) != null);
        // The click goes to the text view's parent, the whole row, not to the label.
        View row = (View) shown(activity, name).getParent();
        row.performClick();
        // The confirmation must be the newest dialog; another dialog type would fail this cast.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The catalogue's row of the package: the server's packages come after the built-in ones, at the end. */
    private static TextView shown(Activity activity, String name) {
        // The catalogue's RecyclerView is taken as the first child of containerTwo.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.containerTwo)).getChildAt(0);
        // Scrolling to the last position makes the server's rows, placed at the end, among the
        // list's children that find walks.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        return find(list, name);
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose text content equals
     * text, or null. contentEquals also matches styled CharSequence text.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Passes once the condition has held; the screens' loaders may rewrite a table right after. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean held = false;
        // The condition is checked up to 100 times. Each miss idles the main looper by 100 ms and
        // sleeps 50 ms, about 5 s of real time in all. The assignment records the last result, so
        // the final assert uses that result and does not ask again.
        for (int i = 0; i < 100 && !(held = done.getAsBoolean()); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(held);
    }
}
