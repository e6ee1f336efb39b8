package com.elvalio.itelmobiledialer.util;

import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * What the HTTP API requests share: the connection set-up before a request and the
 * form-encoded body ("a=1&b=2") that the callers write to their HttpURLConnection.
 */
public final class RequestUtil {
    private RequestUtil() {
    }

    /**
     * Readies HttpURLConnection for a request: before Froyo a reused keep-alive connection
     * could hand back a broken stream, so connection reuse is turned off there.
     */
    public static void prepare() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /** Same as {@link #prepare()}; the name the sign-up uploads call. */
    public static void prepareRequest() {
        prepare();
    }

    /** Same as {@link #prepare()}; the name the rate look-up calls. */
    public static void initialize() {
        prepare();
    }

    /** Same as {@link #prepare()}; the name the bundle requests call. */
    public static void init() {
        prepare();
    }

    /** Same as {@link #prepare()}; the name the recharge requests call. */
    public static void getInstance() {
        prepare();
    }

    /**
     * The parameters as a UTF-8 form body, logged under {@code tag}.
     */
    public static String buildQuery(Map<String, String> params, String tag) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always there
            throw new IllegalStateException(e);
        }
        Log.d(tag, "request " + sb);
        return sb.toString();
    }

    /** Same as {@link #buildQuery}; the name the rate look-up calls. */
    public static String buildRequestBody(Map<String, String> params, String tag) {
        return buildQuery(params, tag);
    }

    /** Same as {@link #buildQuery}; the name the bundle requests call. */
    public static String encodeParams(Map<String, String> params, String tag) {
        return buildQuery(params, tag);
    }
}
