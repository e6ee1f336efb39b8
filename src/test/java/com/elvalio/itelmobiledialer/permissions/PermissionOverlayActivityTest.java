/*
 * Opens PermissionOverlayActivity twice with the STORAGE overlay type. The first screen shows a
 * dialog with the storage message and keeps running until the dialog's negative button is pressed.
 * The second screen creates no new dialog and is already finishing once set up.
 */
package com.elvalio.itelmobiledialer.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.permissions.extras.OverlayType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The storage overlay asks once; closing its dialog closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class PermissionOverlayActivityTest {

    @Test
    public void storageOverlayAsksOnceAndClosesWithItsDialog() {
        // The static flag is reset so the first build starts from the not-yet-shown state this
        // test assumes.
        PermissionUtil.dialogShown = false;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionOverlayActivity.class)
                .putExtra("permission_overlay_type", OverlayType.STORAGE);
        PermissionOverlayActivity first = Robolectric.buildActivity(PermissionOverlayActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(first.getString(R.string.need_to_enable_storage_perm_for_send_receive_file),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(first.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The main looper is drained so the finish the button triggers has run before it is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(first.isFinishing());

        PermissionOverlayActivity second = Robolectric.buildActivity(PermissionOverlayActivity.class, intent).setup().get();
        // An identity check: the latest dialog is still the first one, so the second screen made
        // none.
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
        assertTrue(second.isFinishing());
    }
}
