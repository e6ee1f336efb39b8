/*
 * Posts form-encoded parameters to the rate list endpoint under DialerService.baseUrl on a worker
 * thread, and hands the trimmed reply body or a failure message to the callback on the main
 * thread. getInstance lazily makes one shared client, so all rate requests queue on the same
 * single-thread executor. A non-200 status, an exception or a good reply each end in one post to
 * the main handler.
 */
package com.elvalio.itelmobiledialer.network;

import android.os.Handler;
import android.os.Looper;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.RequestUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asks the HTTP API server for call rates. The request runs on a worker thread; the answer comes
 * back on the main thread.
 */
public final class RateApiClient {
    private static RateApiClient instance;
    /**
     * One thread runs requests in order, so a slow one (up to 20 s to connect plus 20 s to read)
     * delays the next.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private RateApiClient() {
    }

    /**
     * Synchronized so two first callers cannot each make an instance.
     */
    public static synchronized RateApiClient getInstance() {
        if (instance == null) {
            instance = new RateApiClient();
        }
        return instance;
    }

    /** Posts the parameters (e.g. "country") to the rate list; the body is the server's rate text. */
    public void requestRates(HashMap<String, String> params, PaymentCallback callback) {
        executor.execute(() -> {
            try {
                RequestUtil.prepare();
                HttpURLConnection connection = (HttpURLConnection) new URL(DialerService.baseUrl + "/api/rateListApi.jsp").openConnection();
                // A timeout throws and reaches the catch, ending in onFailure with the exception's
                // message.
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                byte[] body = RequestUtil.buildQuery(params, "RateApiClient").getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                // Any status other than 200, for example 500, gives "HTTP 500" and no body is
                // read.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    mainHandler.post(() -> callback.onFailure("HTTP " + code));
                    return;
                }
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // Reads until read returns -1 at the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        reply.write(buffer, 0, n);
                    }
                }
                connection.disconnect();
                // Trimmed, so a trailing newline from the server is not passed on.
                String text = reply.toString("UTF-8").trim();
                mainHandler.post(() -> callback.onSuccess(text));
            } catch (Exception e) {
                // String.valueOf turns a null message into "null", so onFailure never receives
                // null.
                mainHandler.post(() -> callback.onFailure(String.valueOf(e.getMessage())));
            }
        });
    }
}
