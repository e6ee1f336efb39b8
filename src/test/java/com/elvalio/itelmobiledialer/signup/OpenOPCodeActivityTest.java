/*
 * Drives the operator-code screen's OK handler twice on one activity: first on a first start, then
 * after the database is marked ready, reading the stored code from the "SalamDialer" prefs, the
 * credentials from UserSession and each next screen from the activity's started intents.
 */
package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenOPCodeActivityTest {

    /**
     * The code and the credentials are kept, and the task is replaced: on the first start by the
     * database preparation (the dashboard's lists need the database), once it is ready by the dashboard.
     */
    @Test
    public void okStoresOperatorCodeAndLoginThenOpensDashboard() {
        AppStart.launch();
        OpenOPCodeActivity activity = Robolectric.buildActivity(OpenOPCodeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.opcode)).setText("77");
        ((EditText) activity.findViewById(R.id.username)).setText("1001");
        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        activity.onOk(null);

        // The code typed in the field is stored under "op_code".
        assertEquals("77", RuntimeEnvironment.getApplication().getSharedPreferences("SalamDialer", 0).getString("op_code", ""));
        assertEquals("1001", UserSession.getUsername());
        assertEquals("secret", UserSession.getPassword());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrepareDatabaseActivity.class.getName(), next.getComponent().getClassName());
        // The flags must equal exactly these two, so any extra flag fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        // The second OK press runs with the same field values; only the database flag differs, and
        // that alone changes the next screen.
        PrefsStore.markDbReady();
        activity.onOk(null);
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
