/*
 * Fetches a nonce by posting data to url through IonFileClient.sendStringRequest and returns the
 * reply's nonce value; any failure, including a reply without one, is logged and gives null.
 */
package com.elvalio.api.fileApi;

import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

final class NonceFetcher {

    private static String logTag = "NONCE";

    static String fetchNonce(String url, Map<String, String> data) {
        try {
            String response = IonFileClient.getInstance().sendStringRequest(url, data);

            JSONObject obj;
            obj = new JSONObject(response);

            return obj.getString("nonce");
        } catch (Exception e) {
            Log.i(logTag, "Exception", e);
        }

        return null;
    }
}
