package com.elvalio.api.fileApi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elvalio.api.fileApi.callbacks.ErrorCallback;
import com.elvalio.api.fileApi.callbacks.StatusCallback;
import com.elvalio.standin.ProfileApiStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A profile picture goes through the file API (compressed, nonce-signed, sent with Ion) to the
 * HTTP stand-in, and comes back by download.
 */
@RunWith(RobolectricTestRunner.class)
public class FileApiTest {

    private final ProfileApiStandIn server = new ProfileApiStandIn();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pictureIsUploadedScaledAndDownloadedBack() throws Exception {
        ApiConfig.Builder builder = new ApiConfig.Builder();
        // The address that start returns becomes the API URL.
        builder.url = server.start();
        builder.userName = "15550001";
        builder.password = "secret";
        builder.videoOptions = new VideoOptions();
        builder.videoOptions.enabled = true;
        builder.videoOptions.outputPath = context.getCacheDir().getAbsolutePath() + "/compressed";
        // Registers the same user name and password that the config carries.
        server.addAccount("15550001", "secret");
        FileApi.init(context);
        FileApi.configure(new ApiConfig(builder));

        File picture = new File(context.getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A blank 1440 by 960 picture written as JPEG at quality 90, so the 720 checked below
            // is half its width.
            Bitmap.createBitmap(1440, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Map<String, String> form = new HashMap<>();
        form.put("requesttype", "uploadImage");
        Map<String, File> files = new HashMap<>();
        files.put("imageFile", picture);
        BlockingQueue<String> uploads = new ArrayBlockingQueue<>(1);
        FileApi.Uploader.upload("/profilePictureHandler.do", form, files, new StatusCallback() {
            public void onResult(String str) { uploads.add(str); }
            // onComplete puts "failed" in the queue, so a finish without a result ends the wait;
            // that text is not JSON and fails the parse below.
            public void onComplete() { uploads.add("failed"); }
            public void onProgress(int progress) { }
        });
        assertEquals("0", new JSONObject(await(uploads)).getString("status"));
        byte[] stored = server.account("15550001").picture;
        assertNotNull(stored);
        assertEquals(720, BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());

        File downloaded = new File(context.getCacheDir(), "propic.jpg");
        Map<String, String> query = new HashMap<>();
        query.put("requesttype", "downloadImage");
        query.put("targetUsername", "15550001");
        BlockingQueue<String> downloads = new ArrayBlockingQueue<>(1);
        FileApi.Downloader.download("/profilePictureHandler.do", downloaded, query, new HashMap<>(), new ErrorCallback() {
            public void onMessage(String path) { downloads.add(path); }
            public void onError(FileApiError error) { downloads.add("error " + error.getMessage()); }
            public void onCode(int code) { }
        });
        // onMessage gets the path of the saved file, which must be the target given to download.
        assertEquals(downloaded.getAbsolutePath(), await(downloads));
        assertArrayEquals(stored, Files.readAllBytes(downloaded.toPath()));
    }

    /** Callbacks come on the main looper, which the test runs while it waits. */
    private static String await(BlockingQueue<String> queue) throws InterruptedException {
        // 300 rounds of a 100 ms poll wait about 30 seconds at most; idling the main looper first
        // runs the callbacks posted there.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            String result = queue.poll(100, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError("no answer from the file API");
    }
}
