package com.elvalio.itelmobiledialer.rates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.CountryData;
import com.elvalio.standin.ProfileApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The rate list shows the countries, and an opened country shows the server's rates. */
@RunWith(RobolectricTestRunner.class)
public class RateListActivityTest {

    @Test
    public void openedCountryShowsTheServersRates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.launchPrepared();
        ProfileApiStandIn server = ProfileApiStandIn.shared();
        DialerService.baseUrl = ProfileApiStandIn.sharedUrl();
        server.addRate("Azerbaijan", "Azercell", "0.05");
        server.addRate("Azerbaijan", "Bakcell", "0.06");

        RateListActivity activity = Robolectric.buildActivity(RateListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv);
        assertEquals(CountryData.countries.size(), list.getAdapter().getCount());
        // The country is looked up by dial code, then by its index in the same ordered list the
        // adapter shows.
        int position = CountryData.countries.indexOf(CountryData.countriesByDialCode.get("994"));
        // setSelection scrolls the country into view, and idling the looper applies the scroll so
        // the row exists as a child.
        list.setSelection(position);
        ShadowLooper.idleMainLooper();
        // A ListView's children are only its visible rows, so the child index is the adapter
        // position minus the first visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertEquals("Azerbaijan", ((TextView) row.findViewById(R.id.countryName)).getText().toString());

        row.findViewById(R.id.countryInfoHolder).performClick();
        waitFor(() -> {
            // The row is fetched again on each poll, because the list may rebind its children when
            // the rates arrive.
            View open = list.getChildAt(position - list.getFirstVisiblePosition());
            // Each operator shows as "name: rate" on its own line, in the order the rates were
            // added.
            return open != null && "Azercell: 0.05\nBakcell: 0.06".equals(((TextView) open.findViewById(R.id.rate)).getText().toString());
        });
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Unlike the package test's waitFor, this one evaluates the condition again for the final
        // assert instead of keeping the last result.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
