package com.elvalio.itelmobiledialer.account;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.AppStores;
import com.elvalio.itelmobiledialer.data.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

/** Choosing another language in the account screen shows the screen in that language. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    @Before
    public void setUp() {
        Locale.setDefault(Locale.US);
        Context app = RuntimeEnvironment.getApplication();
        AppStores.init(app);
        UserSession.setUsername("15550001");
    }

    @Test
    public void languageSwitchChangesTheShownStrings() {
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity activity = controller.get();
        assertEquals("Language", label(activity));
        assertEquals("English", ((TextView) activity.findViewById(R.id.tvLanguageValue)).getText().toString());

        activity.findViewById(R.id.languageRow).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();

        AccountActivity shown = controller.recreate().get();
        assertEquals("Язык", label(shown));
        assertEquals("Русский", ((TextView) shown.findViewById(R.id.tvLanguageValue)).getText().toString());
        assertEquals("Никто", shown.getString(R.string.nobody));
    }

    private static String label(AccountActivity activity) {
        TextView title = (TextView) ((android.view.ViewGroup) activity.findViewById(R.id.languageRow)).getChildAt(0);
        return title.getText().toString();
    }
}
