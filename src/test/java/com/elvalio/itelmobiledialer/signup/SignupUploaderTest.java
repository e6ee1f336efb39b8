package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.elvalio.itelmobiledialer.AppStart;
import com.elvalio.itelmobiledialer.data.PrefsStore;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.standin.ProfileApiStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The virtual-number request: documents go to the HTTP stand-in, then the number comes back. */
@RunWith(RobolectricTestRunner.class)
public class SignupUploaderTest {

    private final ProfileApiStandIn server = new ProfileApiStandIn();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void documentsThenNumber() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppStart.launch();
        String url = server.start() + "/UploadDownloadFile.do";
        server.addAccount("994501234567", "secret");
        UserSession.setUsername("994501234567");
        UserSession.setPassword("secret");
        File front = new File(app.getCacheDir(), "front.jpg");
        try (FileOutputStream out = new FileOutputStream(front)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SignupUploader uploader = new SignupUploader(app);
        // Room for two answers, one per task.
        BlockingQueue<Boolean> results = new ArrayBlockingQueue<>(2);

        // The arguments are positional, so their order must match what the task reads; the only
        // file passed is the front image's path.
        uploader.new ImageUploadTask(results::add).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url,
                "994501234567", "secret", "", "994501234567", "AZ", "passport", "C0123456", "2020-01-01",
                "ASAN", "1990-12-10", "lovelace", "1", "Baku", "Nasimi", "Baku", "Nizami 1", "1", "2",
                "994501234567", front.getPath(), "", "Ada Lovelace", "1");
        assertTrue(await(results));
        String requestId = PrefsStore.getString("virtual_number_request_id", "");
        assertEquals("994501234567", server.numberRequests.get(requestId));

        // Same endpoint, now with the request id from the upload.
        uploader.new VirtualNumberTask(results::add).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, requestId);
        assertTrue(await(results));
        assertTrue(UserSession.isSalamUser());
        // The virtual number handed back must begin with "99455".
        assertTrue(UserSession.getVirtualNumber().startsWith("99455"));
    }

    private static Boolean await(BlockingQueue<Boolean> queue) throws InterruptedException {
        // At most 200 rounds of 100 ms looper time and a 50 ms poll, about 10 s of wall time; the
        // first answer is returned, and none at all ends the test with "no answer".
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Boolean result = queue.poll(50, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError("no answer");
    }
}
