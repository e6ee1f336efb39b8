package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.backup.BackupInFirstRunActivity;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.standin.ProfileApiStandIn;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** A new user's name and cropped picture are saved on the HTTP stand-in and on the phone. */
@RunWith(RobolectricTestRunner.class)
public class ProfileInfoUpdateActivityTest {

    private final ProfileApiStandIn server = new ProfileApiStandIn();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void nameAndPictureAreSaved() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppStart.launch();
        String base = server.start();
        DialerService.baseUrl = base;
        ProfileImageHelper.uploadUrl = base + "/profilePictureHandler.do";
        ProfileApiStandIn.Account account = server.addAccount("15550001", "secret");
        UserSession.setUsername("15550001");
        UserSession.setPassword("secret");

        ProfileInfoUpdateActivity activity = Robolectric.buildActivity(ProfileInfoUpdateActivity.class).setup().get();
        File picked = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 1600 by 1200 source is not square, so the square picture checked later shows the
            // cropper's output was uploaded, not the original.
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A file URI stands in for the gallery result.
        activity.onActivityResult(52, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ShadowActivity shadow = shadowOf(activity);
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        // create() is enough for the cropper to set the result code and intent read back on the
        // next line.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).create().get();
        activity.onActivityResult(203, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        ((EditText) activity.findViewById(R.id.etName)).setText("Ada Lovelace");
        activity.findViewById(R.id.bConfirm).performClick();
        // Each condition is checked in turn, so the class name is only read after peek has shown a
        // started activity.
        waitFor(() -> "Ada Lovelace".equals(account.name) && account.picture != null
                && shadow.peekNextStartedActivity() != null
                && BackupInFirstRunActivity.class.getName().equals(shadow.peekNextStartedActivity().getComponent().getClassName()));

        Bitmap onServer = BitmapFactory.decodeByteArray(account.picture, 0, account.picture.length);
        assertNotNull(onServer);
        // Equal sides mean the cropped picture reached the server.
        assertEquals(onServer.getWidth(), onServer.getHeight());
        // The local profile picture file must exist with content as well as the server copy.
        assertTrue(ProfileImageHelper.getProfilePictureFile(app, null).length() > 0);
        assertEquals("Ada Lovelace", UserSession.getName());
    }

    /** Backing out of the crop leaves the picture picked in the gallery where it is. */
    @Test
    public void aCancelledCropKeepsThePickedPicture() {
        AppStart.launch();
        ProfileInfoUpdateActivity activity = Robolectric.buildActivity(ProfileInfoUpdateActivity.class).setup().get();
        // A media-store URI, which the activity does not own.
        activity.onActivityResult(52, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        activity.onActivityResult(203, Activity.RESULT_CANCELED, null);
        // No URI may be deleted when the crop is cancelled.
        assertTrue(shadowOf(activity.getContentResolver()).getDeletedUris().isEmpty());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 100 ms looper time and 100 ms real sleep, about 30 s; the final
        // assertion turns a timeout into a failure.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }
}
