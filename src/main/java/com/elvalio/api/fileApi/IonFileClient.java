/*
 * Performs blocking HTTP requests with Ion for file transfers. Each upload or download first
 * fetches a fresh nonce through NonceFetcher and adds a digest of it, plus the nonce itself, to
 * the form. It then posts the form and reports progress and the outcome through the request's
 * ResponseCallback. Server replies are plain key=value text separated by commas or <br> tags,
 * which parseKeyValues turns into a JSON string before the status is read. Statuses 106, 109 and
 * 110, empty nonces and unparseable replies cause a retry after 500 ms, by calling the same method
 * again with retryNumber plus one. setContext must run before any request, because every Ion
 * builder is made from the stored context.
 */
package com.elvalio.api.fileApi;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.elvalio.itelmobiledialer.util.DebugLogger;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: getInstance returns one lazily made object, but every method is static.
 */
class IonFileClient {


    private static IonFileClient instance;
    /**
     * Set by setContext and cleared by clearContext; every Ion.with call in this class reads it.
     */
    private static Context appContext;

    /**
     * When true, the raw string replies of nonce requests and uploads are logged.
     */
    static boolean enableLogging = false;
    /** Set from ApiConfig by FileApi.configure; the url itself tells http from https. */
    static boolean secure;

    /**
     * Maps each download target to the byte length read from its content-length header, or -1 when
     * the header is absent or unparseable. onDownloadHeaders writes it and reportDownloadProgress
     * reads it; two downloads to the same File share one entry.
     */
    private static final Map<File, Long> contentLengths = new ConcurrentHashMap<>();

    /**
     * Creates the single instance on first call. A second null check inside the lock keeps two
     * racing threads from both constructing it.
     */
    static IonFileClient getInstance() {
        if (instance == null) {
            synchronized (IonFileClient.class) {
                if (instance == null) {
                    instance = new IonFileClient();
                }
            }
        }
        return instance;
    }

    private IonFileClient() {
    }

    static void setContext(Context context) {
        appContext = context;
    }

    static void clearContext() {
        appContext = null;
    }


    /**
     * Posts queryParams as form body parameters to url and returns the reply converted by
     * parseKeyValues to a JSON string; a null map sends no parameters. Caching is turned off so
     * that each call, such as each nonce fetch, reaches the server.
     */
    static String sendStringRequest(String url, Map<String, String> queryParams) throws InterruptedException, ExecutionException, JSONException {
        String tag = "IonRequest";
        Log.i(tag, "String req url : " + url);
        Builders.Any.B builderAll = Ion.with(appContext)
                .load(url).noCache();

        if (queryParams != null) {
            for (String key : queryParams.keySet()) {
                Log.i(tag, "String req param : " + key + " = " + queryParams.get(key));
                builderAll.setBodyParameter(key, queryParams.get(key));
            }
        }
        // get() blocks the calling thread until the whole reply has arrived.
        String response = builderAll.asString().get().trim();

        if (enableLogging) Log.i(tag, String.valueOf(response));

        return parseKeyValues(response);
    }

    /**
     * Downloads params.url into params.downloadFile on the calling thread, blocking until done.
     * retryNumber counts prior attempts and callers start at 0, so attempts 0 to 5 run and a call
     * with retryNumber 6 reports an error without sending a request.
     */
    static void downloadWithRetry(FileRequest params, int retryNumber) {
        Map<String, String> form = params.formData;
        File outFile = params.downloadFile;
        ResponseCallback callback = params.callback;
        String tag = "IonRequest";
        if (retryNumber > 5) {
            callback.onError(new Exception("Maximum retry count exceeded for this file = " + retryNumber));
            return;
        }

        try {
            // A new nonce is fetched for each attempt. fetchNonce returns null on any failure,
            // which leads to the empty-nonce retry below.
            String nonce = NonceFetcher.fetchNonce(params.url, FileApi.nonceRequestParams());
            if (TextUtils.isEmpty(nonce)) {
                Log.e(tag, "Download nonce is empty.. retrying :");
                try {
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
                downloadWithRetry(params, retryNumber + 1);
                return;
            }

            // Writes into the caller's map, so each retry overwrites the previous attempt's
            // password and nonce.
            if (form != null) {
                form.put("password", FileApi.buildDigest(nonce));
                form.put("nonce", nonce);
            }

            Builders.Any.B builder = Ion.with(appContext)
                    .load(params.url).noCache();
            if (form != null) {
                for (String key : form.keySet()) {
                    builder.setBodyParameter(key, form.get(key));
                }
            }
            Log.i(tag, "makeSynchronizedFileDownloadRequest: \n" + params.toString());
            // Stores the header length so that reportDownloadProgress uses it as the total.
            builder.onHeaders((headers) -> onDownloadHeaders(outFile, headers));
            builder.progress((downloaded, total) -> reportDownloadProgress(outFile, callback, downloaded, total));

            Response<byte[]> response = builder.asByteArray().withResponse().get();
            // A reply without a content-type header yields null here; the trim call then throws,
            // and the outer catch reports that through onError.
            String contentType = response.getHeaders().getHeaders().get("content-type");

            // an HTML response carries a status instead of the file
            if (contentType.trim().contains("text/html")) {
                checkError(tag, params, callback, retryNumber, response);
                return;
            }

            try {
                String cookedResponse = new String(response.getResult());
                // Even a non-HTML body is rejected when its text contains "nonce" or "status",
                // since such a body is taken as a server reply rather than file data.
                if (cookedResponse.contains("nonce") || (cookedResponse.contains("status"))) {
                    callback.onError(new Exception("Invalid file downloaded"));
                } else {
                    String file = writeToFile(outFile, response.getResult());
                    callback.onSuccess(file);
                    Log.i(tag, "File saved to :" + file);
                }
            } catch (Exception e) {
                e.printStackTrace();
                callback.onError(new Exception("Invalid file downloaded"));
            }
        } catch (JSONException e) {
            Log.e(tag, "Download JSONException :", e);
            try {
                Thread.sleep(500);
            } catch (Exception ignored) {
            }
            downloadWithRetry(params, retryNumber + 1);
        } catch (Exception e) {
            Log.e(tag, "Download Exception :", e);
            callback.onError(e);
        }
    }

    /**
     * Keeps only the text before the first space of content-length, so "2048 bytes" stores 2048. A
     * missing or non-numeric value stores -1.
     */
    private static void onDownloadHeaders(File outFile, HeadersResponse response) {
        String tag = "IonRequest";
        try {
            String length = response.getHeaders().get("content-length");
            try {
                if (length != null) {
                    if (length.contains(" ")) {
                        length = length.substring(0, length.indexOf(" "));
                    }
                    long fileLength = Long.parseLong(length);
                    contentLengths.put(outFile, fileLength);
                } else {
                    contentLengths.put(outFile, -1L);
                }
            } catch (Exception e) {
                contentLengths.put(outFile, -1L);
                Log.i(tag, "Cannot parse content-length :" + length, e);
            }
        } catch (Exception e) {
            Log.e(tag, "Exception", e);
        }
    }

    /**
     * Prefers the stored header length over Ion's total. With a total of 2048 and 512 bytes
     * downloaded, progress is 51200 / 2048 = 25. When the total is -1, no progress is sent; the
     * multiplication is done in long before the cast.
     */
    private static void reportDownloadProgress(File outFile, ResponseCallback callback, long downloaded, long total) {
        String tag = "IonRequest";
        try {
            if (contentLengths.get(outFile) != null) {
                total = contentLengths.get(outFile);
            }

            int progress = 0;
            if (total != -1) {
                progress = (int) ((downloaded * 100) / total);
                callback.onProgress(progress);
            }

            if (FileApi.debugEnabled)
                Log.d(tag, "Total: " + total + " Downloaded: " + downloaded + " Progress: " + progress);
        } catch (Exception e) {
            Log.e(tag, "Exception", e);
        }
    }

    /**
     * Parses an HTML reply such as "status=109<br>" into {"status":"109"}, and getInt accepts that
     * numeric string. Statuses 106, 109 and 110 repeat the whole download, including a new nonce,
     * after 500 ms; any other status fails the request.
     */
    private static void checkError(String tag, FileRequest params, ResponseCallback callback, int retryNumber, Response<byte[]> response) throws JSONException {
        String contentDisposition = new String(response.getResult());
        Log.i(tag, "Download Response :" + contentDisposition);

        String downloadResponse = parseKeyValues(contentDisposition);
        JSONObject responseObj = new JSONObject(downloadResponse);
        int status = responseObj.getInt("status");


        if (status == 106 || status == 109 || status == 110) {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            downloadWithRetry(params, retryNumber + 1);
        } else {
            callback.onError(new Exception("Unknown exception with status code = " + status));
        }
    }

    /**
     * Returns the absolute path of the written file. Returns null when outFile is null, and the
     * caller passes that null to onSuccess. A failed write is thrown to the caller.
     */
    private static String writeToFile(File outFile, byte[] data) {
        String tag = "IonRequest";
        try {
            InputStream is = new ByteArrayInputStream(data);

            if (outFile != null) {
                // Opening the stream truncates any existing file, so a later successful attempt
                // replaces earlier content.
                FileOutputStream out = new FileOutputStream(outFile);
                try {
                    byte[] bytes = new byte[1024];
                    int read = 0;
                    // Copies in 1024-byte chunks until read returns -1.
                    while ((read = is.read(bytes)) != -1) {
                        out.write(bytes, 0, read);
                    }
                    out.flush();
                } finally {
                    out.close();
                }
                is.close();
                return outFile.getAbsolutePath();
            } else {
                return null;
            }
        } catch (Exception ex) {
            Log.e(tag, "writeToFile failed :", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Uploads params' files and form as a multipart POST, blocking on the calling thread.
     * videoOptionsEnabled picks uploadFilesCopy instead of uploadFiles. Retry counting and the 500
     * ms pause work as in downloadWithRetry.
     */
    static void uploadWithRetry(FileRequest params, boolean videoOptionsEnabled, int retryNumber) {
        DebugLogger.logger.log(params.toString());
        String tag = "IonRequest";
        Map<String, String> form = params.formData;
        File file = null;
        Map<String, File> multiPart = null;

        if (videoOptionsEnabled) {
            multiPart = params.uploadFilesCopy;
        } else {
            multiPart = params.uploadFiles;
        }

        ResponseCallback callback = params.callback;
        if (retryNumber > 5) {
            callback.onError(new Exception("Maximum retry count exceeded for this file = " + retryNumber));
            return;
        }

        try {
            String nonce = NonceFetcher.fetchNonce(params.url, FileApi.nonceRequestParams());

            if (TextUtils.isEmpty(nonce)) {
                Log.e(tag, "Upload nonce is empty.. retrying :");
                try {
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
                uploadWithRetry(params, videoOptionsEnabled, retryNumber + 1);
                return;
            }
            // Written into the caller's map, so a retry replaces the previous password and nonce.
            if (form != null) {
                form.put("password", FileApi.buildDigest(nonce));
                form.put("nonce", nonce);
            }

            Builders.Any.B builder = Ion.with(appContext)
                    .load(params.url).noCache();

            Log.i(tag, "makeSynchronizedFileUploadRequest: \n" + params.toString());
            Log.i(tag, "request Builder: \n" + builder.toString());

            if (form != null) {
                for (String key : form.keySet()) {
                    builder.setMultipartParameter(key, form.get(key));
                }
            }

            // Each entry becomes a file part named by its map key and typed by getMimeType.
            if (multiPart != null) {
                for (String key : multiPart.keySet()) {
                    file = multiPart.get(key);
                    builder.setMultipartFile(key, getMimeType(file), file);
                }
            }

            builder.uploadProgress((uploaded, total) -> reportUploadProgress(callback, uploaded, total));

            try {
                String response = builder.asString().get();
                if (enableLogging) {
                    Log.i(tag, String.valueOf(response));
                }
                String result = parseKeyValues(response);
                JSONObject resultObj = new JSONObject(result);
                // Statuses 106, 109 and 110 retry with a new nonce. Any other value is passed to
                // onSuccess as the parsed JSON string, so the callback has to inspect the status
                // itself.
                int status = resultObj.getInt("status");

                if (status == 106 || status == 109 || status == 110) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.w(tag, "Upload with response = " + result + " retrying again");
                    uploadWithRetry(params, videoOptionsEnabled, retryNumber + 1);
                } else {
                    callback.onSuccess(resultObj.toString());
                    Log.i(tag, "Uploaded successfully with response = " + result);
                }
            } catch (JSONException e) {
                Log.e(tag, "JSONException ", e);
                try {
                    Thread.sleep(500);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                uploadWithRetry(params, videoOptionsEnabled, retryNumber + 1);
            } catch (Exception e) {
                Log.e(tag, "Exception ", e);
                callback.onError(e);
            }
        } catch (Exception e) {
            Log.e(tag, "Upload Exception :", e);
            callback.onError(e);
        }
    }

    /**
     * With a known total, reports a percentage: 300 of 1200 bytes gives 25. With a total of -1, it
     * passes the raw count of uploaded bytes to onProgress instead.
     */
    private static void reportUploadProgress(ResponseCallback callback, long uploaded, long total) {
        String tag = "IonRequest";
        int progress = 0;
        try {
            if (total != -1) {
                progress = (int) ((uploaded * 100) / total);
                callback.onProgress(progress);
            } else {
                callback.onProgress((int) uploaded);
            }
            if (FileApi.debugEnabled) {
                Log.d(tag, "Total: " + total + " Uploaded: " + uploaded + " Progress: " + progress);
            }
        } catch (Exception e) {
            Log.e(tag, "Exception", e);
        }
    }

    /**
     * Takes the extension from the file's URL form, so "photo.jpg" gives "jpg", and looks it up in
     * Android's MIME table. Returns null when the extension is unknown or the conversion throws.
     */
    private static String getMimeType(File uri) {
        String type = null;
        try {
            String url = uri.toURI().toURL().toString();
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        return type;
    }

    /**
     * Turns a reply like "status=106<br>nonce=ab" into {"status":"106","nonce":"ab"}. Newlines are
     * removed, and <br> or <br/> become commas before splitting on commas. A piece must split into
     * exactly two parts on "=", so "key=" and a value containing "=" are skipped, and a value
     * containing a comma is cut at it. All values stay strings.
     */
    private static String parseKeyValues(String response) throws JSONException {
        response = response.trim();
        response = response.replaceAll("\n", "");
        response = response.replaceAll("<br>", ",");
        response = response.replaceAll("<br/>", ",");
        String[] responses = response.split(",");

        JSONObject m = new JSONObject();
        HashMap<String, Integer> repeat = new HashMap<String, Integer>();
        for (String parts : responses) {
            if (!(parts.trim().equals(""))) {
                String[] p = parts.trim().split("=");
                if (p.length == 2) {
                    String key = p[0].trim();
                    String value = p[1].trim();

                    // repeat counts occurrences per key. The second occurrence replaces the string
                    // with a JSON array of both values and later ones append, so "id=1,id=2,id=3"
                    // gives id: ["1","2","3"].
                    Integer i = repeat.get(key);

                    if (i == null) {
                        m.put(key, value);
                        repeat.put(key, 1);
                    } else if (i != null && i == 1) {
                        String old = m.getString(key);
                        JSONArray arr = new JSONArray();
                        arr.put(old);
                        arr.put(value);
                        m.put(key, arr);
                        repeat.put(key, i + 1);
                    } else {
                        JSONArray arr = m.getJSONArray(key);
                        arr.put(value);
                        m.put(key, arr);
                        repeat.put(key, i + 1);
                    }
                }
            }
        }
        response = m.toString();
        return response;
    }


}
