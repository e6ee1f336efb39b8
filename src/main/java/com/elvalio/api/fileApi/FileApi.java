/*
 * Runs authenticated file uploads and downloads over static state that init and configure set up.
 * init builds two bounded queues and starts a compressor thread and an upload/download thread over
 * them. Uploader puts each upload request on the compress queue and lets only one run at a time: a
 * lock, a condition and the uploadInProgress flag hold the next upload until the previous
 * request's callback reports success or error. Downloader runs up to five at once, skips a file
 * already being fetched, and hands requests straight to IonFileClient. Results are posted to
 * callers on the main thread.
 */
package com.elvalio.api.fileApi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elvalio.api.fileApi.callbacks.ErrorCallback;
import com.elvalio.api.fileApi.callbacks.StatusCallback;
import com.elvalio.api.fileApi.types.RequestType;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class FileApi {

    protected static String userName;
    /**
     * Gates the verbose upload logging; configure overwrites it with the config's flag, which
     * ApiConfig leaves false unless set.
     */
    public static boolean debugEnabled = true;
    private static String url;
    private static String password;
    /**
     * Shared by all upload and download threads; buildPasswordDigest reads it, so whatever was
     * assigned just before the call is what gets digested.
     */
    private static volatile String nonce = "";
    /**
     * Makes repeated init or shutdown calls do nothing; both re-check it inside the class lock
     * before acting.
     */
    private static boolean initialized;

    private static CompressorThread compressor;
    private static UploadDownloadThread uploadThread;

    private static volatile ArrayBlockingQueue<FileRequest> uploadQueue;
    private static volatile ArrayBlockingQueue<FileRequest> compressQueue;

    public static void init(Context context) {
        if (initialized) return;
        synchronized (FileApi.class) {
            if (initialized) return;
            initialized = true;
            IonFileClient.setContext(context);

            // Each queue holds at most 1000 requests; Uploader uses the non-blocking offer, so a
            // full compress queue fails that upload with an error instead of blocking.
            compressQueue = new ArrayBlockingQueue<>(1000);
            uploadQueue = new ArrayBlockingQueue<>(1000);

            // The compressor gets both queues and the upload thread only uploadQueue, so uploads
            // reach the upload thread by way of the compressor.
            compressor = new CompressorThread(context, compressQueue, uploadQueue);
            compressor.start();

            uploadThread = new UploadDownloadThread(context, uploadQueue);
            uploadThread.start();
        }
    }

    /**
     * Clears the workers' context and running flags and shuts down the upload thread's two
     * executors; resetting initialized lets a later init build fresh queues and threads.
     */
    public static void shutdown() {
        if (!initialized) return;
        synchronized (FileApi.class) {
            if (!initialized) return;
            IonFileClient.clearContext();
            compressor.context = null;
            compressor.running = false;
            uploadThread.context = null;
            uploadThread.running = false;
            uploadThread.downloadExecutor.shutdown();
            uploadThread.uploadExecutor.shutdown();
            initialized = false;
        }
    }

    public static final class Uploader {

        /**
         * These three form a one-at-a-time gate: doUpload waits while the flag is set, and the
         * request's success or error callback clears it and signals under the same lock.
         */
        public static final ReentrantLock lock = new ReentrantLock();
        public static final Condition uploadDone = lock.newCondition();
        public static volatile boolean uploadInProgress = false;
        /**
         * A single thread means a doUpload blocked in await also holds back every later upload
         * call, which sits in the executor's queue.
         */
        private static ExecutorService executor = Executors.newSingleThreadExecutor();

        static Handler mainHandler = new Handler(Looper.getMainLooper());

        public static void upload(final String service_name, final Map<String, String> post_params, final Map<String, File> fileParams, final StatusCallback callback) {
            executor.execute(() -> doUpload(service_name, post_params, fileParams, null, callback));
        }

        private static void notifyError(StatusCallback callback, Exception e) {
            FileApiError error = new FileApiError(e.getMessage());
            callback.onComplete();
        }

        /**
         * post_params is the caller's own map and gets user, username, nonce and password written
         * into it; a map that rejects put ends in the catch and is reported through the callback.
         */
        private static void doUpload(final String service_name, final Map post_params, final Map fileParams, final Map compressedFileParams, final StatusCallback callback) {
            // Records whether this call took the gate, so the catch only releases a gate it set
            // itself.
            boolean acquired = false;
            lock.lock();
            if (FileApi.debugEnabled)
                Log.i("FileApi", "upload: Acquired Lock");
            try {
                // A loop rather than one wait, because await may return without a signal or after
                // another waiter already took the gate.
                while (uploadInProgress) {
                    if (FileApi.debugEnabled)
                        Log.w("FileApi", "upload: File Uploading going to wait");
                    uploadDone.await();
                }
                uploadInProgress = true;
                acquired = true;
                if (FileApi.debugEnabled)
                    Log.i("FileApi", "upload: isCurrentlyUploading: true");

                // Plain concatenation, so url must end where service_name begins: "base/" plus
                // "upload" gives "base/upload".
                String requestUrl = url + service_name;

                // Generate digest of Password
                nonce = "";
                post_params.put("user", FileApi.userName);
                post_params.put("username", FileApi.userName);
                post_params.put("nonce", nonce);
                post_params.put("password", buildPasswordDigest());

                // The gate stays closed until this callback fires; both outcome paths reopen it
                // before posting to the main thread, so the next upload can start while the
                // caller's callback is still pending.
                ResponseCallback responseCallback = new ResponseCallback() {
                    @Override
                    public void onProgress(int progress) {
                        mainHandler.post(() -> callback.onProgress(progress));
                    }

                    @Override
                    void onSuccess(String response) {
                        lock.lock();
                        FileApi.Uploader.uploadInProgress = false;
                        FileApi.Uploader.uploadDone.signal();
                        lock.unlock();
                        if (FileApi.debugEnabled)
                            Log.i("FileApi", "upload: onResponse(): sending signal to release lock");
                        mainHandler.post(() -> callback.onResult(response));
                    }

                    @Override
                    void onError(Exception error) {
                        lock.lock();
                        FileApi.Uploader.uploadInProgress = false;
                        FileApi.Uploader.uploadDone.signal();
                        lock.unlock();
                        if (FileApi.debugEnabled)
                            Log.e("FileApi", "upload: onErrorResponse(): sending signal to release lock", error);
                        mainHandler.post(() -> notifyError(callback, error));
                    }
                };

                FileRequest.Builder fileRequestBuilder = new FileRequest.Builder();
                fileRequestBuilder.type = RequestType.UPLOAD;
                fileRequestBuilder.url = requestUrl;
                fileRequestBuilder.formData = post_params;
                fileRequestBuilder.uploadFiles = fileParams;
                fileRequestBuilder.callback = responseCallback;
                fileRequestBuilder.compressed = false;

                if (!compressQueue.offer(fileRequestBuilder.build()))
                    throw new IllegalStateException("Compress queue is full");

                if (FileApi.debugEnabled)
                    Log.i("FileApi", "upload: new upload request added to compressor queue");
            } catch (Exception e) {
                // The lock is still held here, since finally releases it afterwards, so resetting
                // the flag and signalling happen under it as Condition requires.
                if (acquired) {
                    uploadInProgress = false;
                    uploadDone.signal();
                }
                mainHandler.post(() -> notifyError(callback, e));
                Log.e("FileApi", "upload: Exception", e);
            } finally {
                lock.unlock();
            }
        }
    }

    public static final class Downloader {

        private static ExecutorService executor = Executors.newFixedThreadPool(5);

        static Handler mainHandler = new Handler(Looper.getMainLooper());

        /**
         * addIfAbsent checks and adds in one step, so a second request for an equal File returns
         * without any callback until the first one's success or error removes it.
         */
        static final CopyOnWriteArrayList<File> activeDownloads = new CopyOnWriteArrayList<>();

        public static void download(final String service_name, final File file, final Map<String, String> formData, final Map<String, String> queryParam, final ErrorCallback callback) {
            executor.execute(() -> doDownload(service_name, file, formData, queryParam, callback));
        }

        private static void doDownload(final String service_name, final File file, final Map formData, final Map queryParam, final ErrorCallback callback) {
            if (!activeDownloads.addIfAbsent(file)) {
                return;
            }
            String requestUrl = url + service_name;

            try {
                // Every download waits half a second before building its request; an interrupt is
                // only printed and the download goes on.
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Generate digest of Password
            nonce = "";
            formData.put("user", FileApi.userName);
            formData.put("username", FileApi.userName);
            formData.put("nonce", nonce);
            formData.put("password", buildPasswordDigest());

            // Both outcome paths remove the file from activeDownloads before posting, so it can be
            // requested again; progress values go to onCode.
            ResponseCallback responseCallback = new ResponseCallback() {
                @Override
                public void onProgress(int progress) {
                    mainHandler.post(() -> callback.onCode(progress));
                }

                @Override
                void onSuccess(String response) {
                    activeDownloads.remove(file);
                    mainHandler.post(() -> callback.onMessage(response));
                }

                @Override
                void onError(Exception error) {
                    activeDownloads.remove(file);
                    mainHandler.post(() -> callback.onError(new FileApiError(error.getMessage())));
                }
            };
            FileRequest.Builder fileRequestBuilder = new FileRequest.Builder();
            fileRequestBuilder.type = RequestType.DOWNLOAD;
            fileRequestBuilder.url = requestUrl;
            fileRequestBuilder.formData = formData;
            fileRequestBuilder.downloadFile = file;
            fileRequestBuilder.callback = responseCallback;
            IonFileClient.downloadWithRetry(fileRequestBuilder.build(), 0);
        }
    }

    /**
     * Hashes nonce, userName and password, concatenated, with MD5 over UTF-8 bytes and returns 32
     * lowercase hex characters, or an empty string if hashing throws.
     */
    private static String buildPasswordDigest() {

        String new_str = nonce + userName + password;
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(new_str.getBytes("UTF-8"));
            byte s[] = m.digest();
            StringBuilder hex = new StringBuilder();
            for (byte digest : s) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // keeping the zero pad: byte 0x0a gives 10 + 256 = 266 = "10a", then "0a"; byte -1
                // gives 255 + 256 = 511 = "1ff", then "ff".
                hex.append(Integer.toString((digest & 0xff) + 0x100, 16).substring(1));
            }
            return hex.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Same MD5 hex digest, but over a nonce the caller passes in, so it does not depend on what
     * uploads or downloads last wrote to the shared field.
     */
    static String buildDigest(String aniNonce) {
        String new_str = aniNonce + userName + password;
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(new_str.getBytes("UTF-8"));
            byte s[] = m.digest();
            StringBuilder hex = new StringBuilder();
            for (byte digest : s) {
                hex.append(Integer.toString((digest & 0xff) + 0x100, 16).substring(1));
            }
            return hex.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    static Map<String, String> nonceRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("requesttype", "getNonce");
        params.put("user", userName);
        params.put("username", userName);
        return params;
    }

    /**
     * compressor and uploadThread are only created by init, so configure must follow init; the
     * url, userName and password set here are what the upload, download and digest methods read.
     */
    public static void configure(ApiConfig config) {
        FileApi.url = config.url;
        FileApi.userName = config.userName;
        FileApi.password = config.password;
        FileApi.debugEnabled = config.debugEnabled;
        IonFileClient.getInstance();
        IonFileClient.secure = config.secure;
        compressor.videoOptions = config.videoOptions;
        uploadThread.config = config.videoOptions;
    }
}
