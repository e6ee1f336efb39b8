package com.elvalio.itelmobiledialer.remote;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.ims.messages.MessageInfo;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper;
import com.elvalio.itelmobiledialer.util.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Moves the files of chat messages over the HTTP file server: a received file message is
 * downloaded into the received-media folder, and a file waiting to be sent is uploaded, after
 * which the service's upload callback sends the file message over SIP. A failed upload that its
 * message allows to retry is tried again later.
 */
public final class FailedMessageHandler {
    private static final String TAG = "FailedMessageHandler";

    /** Pause before a failed upload is tried again. */
    static final long RETRY_DELAY_MS = 30_000L;

    private FailedMessageHandler() {
    }

    /**
     * Downloads {@code serverPath} from the attachment URL into {@code file}; the callback hears
     * the outcome under {@code callerId}, the listener the progress. Type 3 is a long message's
     * zipped text: its outcome comes under "callerId::longMessage", which DialerService.onImageUpdated
     * hands to MessageFileHelper.applyDownloadedFile.
     */
    public static void download(String serverPath, File file, String callerId, boolean isGroup,
                                ProfileImageHelper.ImageUpdateCallback callback,
                                ProfileImageHelper.StringPairCallback listener, boolean callThrough, int type) {
        new ProfileImageHelper(AppContext.context).new FileDownloadTask(callback, file,
                type == 3 ? callerId + "::longMessage" : callerId, isGroup, listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ProfileImageHelper.attachmentUrl,
                        UserSession.getUserName(), UserSession.getAuthToken(), serverPath);
    }

    /**
     * Uploads {@code file} (multipart POST to the upload URL) and hands the server's name for it to
     * {@code callback.onProfileUpdated}, which sends the file message to the chat of
     * {@code callerId}'s message. A failure is reported to {@code onError} with the caller id.
     */
    public static void uploadFile(String fileInfo, File file, String callerId, boolean isGroup,
                                  ProfileImageHelper.ProfileUpdateCallback callback,
                                  ProfileImageHelper.ErrorPairCallback onError, boolean isFileMessage, int type) {
        upload(fileInfo, file, callerId, "", isGroup, type, null, callback, onError);
    }

    /**
     * Tries a failed upload of {@code filePath} again after {@link #RETRY_DELAY_MS}; the caller has
     * already asked {@link MessageInfo#allowRetry}, which ends the retries.
     */
    public static void scheduleRetry(String number, String groupId, String filePath, String metaData, String callerId,
                                     int messageType, MessageInfo info, ProfileImageHelper.ProfileUpdateCallback callback,
                                     ProfileImageHelper.ErrorPairCallback onError) {
        boolean isGroup = groupId != null && groupId.length() > 0;
        String recipient = isGroup ? groupId : number;
        new Handler(Looper.getMainLooper()).postDelayed(() -> new Thread(() -> upload(metaData, new File(filePath),
                callerId, recipient, isGroup, messageType, info, callback, onError)).start(), RETRY_DELAY_MS);
    }

    /** Uploads now, on a thread of its own, the file of a message to a number or a group. */
    public static void sendFile(String number, String groupId, String filePath, String metaData, String callerId,
                                int messageType, ProfileImageHelper.ProfileUpdateCallback callback,
                                ProfileImageHelper.ErrorPairCallback onError) {
        boolean isGroup = groupId != null && groupId.length() > 0;
        String recipient = isGroup ? groupId : number;
        new Thread(() -> upload(metaData, new File(filePath), callerId, recipient, isGroup, messageType, null,
                callback, onError)).start();
    }

    private static void upload(String metaData, File file, String callerId, String recipient, boolean isGroup,
                               int messageType, MessageInfo info, ProfileImageHelper.ProfileUpdateCallback callback,
                               ProfileImageHelper.ErrorPairCallback onError) {
        try {
            String serverName = post(ProfileImageHelper.profileUploadUrl, file);
            callback.onProfileUpdated(recipient, isGroup ? recipient : "", serverName,
                    ProfileImageHelper.attachmentUrl + "?file=" + serverName, metaData, callerId, isGroup, messageType, info);
        } catch (Exception e) {
            Log.w(TAG, "upload of " + file + " failed: " + e);
            if (onError != null) {
                onError.onError(e.toString(), callerId);
            }
        }
    }

    /** The body of a 200 answer is the name the server stored the file under. */
    static String post(String url, File file) throws Exception {
        String boundary = "----" + System.currentTimeMillis();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (DataOutputStream out = new DataOutputStream(c.getOutputStream());
             InputStream in = new FileInputStream(file)) {
            writeField(out, boundary, "user", UserSession.getUserName());
            writeField(out, boundary, "token", UserSession.getAuthToken());
            out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            out.writeBytes("\r\n--" + boundary + "--\r\n");
        }
        int code = c.getResponseCode();
        if (code != 200) {
            throw new java.io.IOException("upload answered " + code);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8).trim();
    }

    private static void writeField(DataOutputStream out, String boundary, String name, String value) throws java.io.IOException {
        out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        out.write((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        out.writeBytes("\r\n");
    }
}
