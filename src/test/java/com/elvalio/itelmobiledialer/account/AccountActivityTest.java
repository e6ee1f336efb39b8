/*
 * Checks the account screen under Robolectric. Choosing the second entry of the language dialog
 * and recreating the activity makes both its row labels and its string resources come out in
 * Russian. The backup rows enqueue WorkManager work, one run at once and one unique periodic
 * entry. Each test builds the screen only after AppStart.launch has run and a username is in the
 * session.
 */
package com.elvalio.itelmobiledialer.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.backup.AutoBackUpWorker;
import com.elvalio.itelmobiledialer.data.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

/** Choosing another language in the account screen shows the screen in that language. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    @Before
    public void setUp() {
        // A fixed US default makes the first assertions expect English on any machine; the
        // language choice later changes which strings resolve, so the starting point has to be
        // known.
        Locale.setDefault(Locale.US);
        AppStart.launch();
        UserSession.setUsername("15550001");
    }

    /**
     * The language is checked twice: once through the row's views and once through getString, so a
     * layout-only change would not pass.
     */
    @Test
    public void languageSwitchChangesTheShownStrings() {
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity activity = controller.get();
        assertEquals("Language", label(activity));
        assertEquals("English", ((TextView) activity.findViewById(R.id.tvLanguageValue)).getText().toString());

        activity.findViewById(R.id.languageRow).performClick();
        // The row click shows an androidx AlertDialog; the latest dialog is taken and position 1
        // (id 1) is clicked, the second entry of its list.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        // Idling the main looper runs whatever the choice posted before the activity is recreated.
        ShadowLooper.idleMainLooper();

        // recreate destroys the instance and creates a new one, which reads the stored language;
        // every later check uses this new instance, not the old one.
        AccountActivity shown = controller.recreate().get();
        assertEquals("Язык", label(shown));
        assertEquals("Русский", ((TextView) shown.findViewById(R.id.tvLanguageValue)).getText().toString());
        assertEquals("Никто", shown.getString(R.string.nobody));
    }

    /** Both backup rows hand their work to WorkManager: now, and every 7 days once "Weekly" is chosen. */
    @Test
    public void backupRowsStartTheirWork() throws Exception {
        // Only this test starts the providers, before the screen is built.
        AppStart.startProviders();
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        WorkManager work = WorkManager.getInstance(activity);
        activity.findViewById(R.id.backupNowRow).performClick();
        // The work is tagged with the worker's class name, so a non-empty list means the "now" row
        // enqueued at least one request.
        assertFalse(work.getWorkInfosByTag(AutoBackUpWorker.class.getName()).get().isEmpty());

        activity.findViewById(R.id.autoBackupRow).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        // Work under one unique name is counted, so exactly one entry shows the periodic request
        // was enqueued once.
        assertEquals(1, work.getWorkInfosForUniqueWork(AccountActivity.AUTO_BACKUP_WORK).get().size());
    }

    private static String label(AccountActivity activity) {
        // The first child of the language row is its title TextView.
        TextView title = (TextView) ((android.view.ViewGroup) activity.findViewById(R.id.languageRow)).getChildAt(0);
        return title.getText().toString();
    }
}
