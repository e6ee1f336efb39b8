package com.elvalio.itelmobiledialer.remote;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.ims.messages.MessageInfo;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper;
import com.elvalio.itelmobiledialer.util.AppContext;

import com.elvalio.api.fileApi.FileApi;
import com.elvalio.api.fileApi.callbacks.StatusCallback;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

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
     * Uploads {@code file} and hands the server's name for it to {@code callback.onProfileUpdated},
     * which sends the file message to the chat of {@code callerId}'s message or, on a failure,
     * marks it failed; {@code onError} hears the progress under the caller id.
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
        // The retry loop asks again every few seconds while the row stays failed: one retry per
        // message and recipient is pending at a time, or the message would arrive once per ask.
        String key = callerId + "/" + recipient;
        if (!pendingRetries.add(key)) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> new Thread(() -> upload(metaData, new File(filePath),
                callerId, recipient, isGroup, messageType, info, (a, b, c, d, e, f, ok, g, h) -> {
                    pendingRetries.remove(key);
                    callback.onProfileUpdated(a, b, c, d, e, f, ok, g, h);
                }, onError)).start(), RETRY_DELAY_MS);
    }

    /** Retries waiting or under way, as "caller id/recipient". */
    private static final java.util.Set<String> pendingRetries = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Uploads now, on a thread of its own, the file of a message to a number or a group. */
    public static void sendFile(String number, String groupId, String filePath, String metaData, String callerId,
                                int messageType, ProfileImageHelper.ProfileUpdateCallback callback,
                                ProfileImageHelper.ErrorPairCallback onError) {
        boolean isGroup = groupId != null && groupId.length() > 0;
        String recipient = isGroup ? groupId : number;
        new Thread(() -> upload(metaData, new File(filePath), callerId, recipient, isGroup, messageType, null,
                callback, onError)).start();
    }

    /**
     * Uploads through the file API (nonce-signed multipart to {@code /UploadDownloadFile.do}, the
     * session's current credentials), then tells the callback: the 7th argument of
     * onProfileUpdated is whether the upload succeeded, so DialerService either sends the file
     * message or marks the message failed and, when its MessageInfo allows, retries. The progress
     * goes to {@code onProgress} as (caller id, percent).
     */
    private static void upload(String metaData, File file, String callerId, String recipient, boolean isGroup,
                               int messageType, MessageInfo info, ProfileImageHelper.ProfileUpdateCallback callback,
                               ProfileImageHelper.ErrorPairCallback onProgress) {
        ImageUploader.start(AppContext.context);
        Map<String, File> files = new HashMap<>();
        files.put("file", file);
        FileApi.Uploader.upload("/UploadDownloadFile.do", new HashMap<>(), files, new StatusCallback() {
            @Override
            public void onResult(String response) {
                String serverName = "";
                try {
                    JSONObject json = new JSONObject(response);
                    serverName = "0".equals(json.optString("status")) ? json.optString("fileName") : "";
                } catch (Exception e) {
                    Log.w(TAG, "upload of " + file + " answered " + response);
                }
                done(serverName);
            }

            @Override
            public void onComplete() {
                Log.w(TAG, "upload of " + file + " failed");
                done("");
            }

            @Override
            public void onProgress(int progress) {
                if (onProgress != null) {
                    onProgress.onError(callerId, String.valueOf(progress));
                }
            }

            private void done(String serverName) {
                callback.onProfileUpdated(recipient, isGroup ? recipient : "", serverName,
                        ProfileImageHelper.attachmentUrl + "?fileName=" + serverName, metaData, callerId,
                        serverName.length() > 0, messageType, info);
            }
        });
    }
}
