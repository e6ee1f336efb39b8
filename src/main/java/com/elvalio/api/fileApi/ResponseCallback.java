/*
 * Receives a request's outcome: subclasses must handle success and error, while progress by
 * default only logs the percentage.
 */
package com.elvalio.api.fileApi;

import android.util.Log;

abstract class ResponseCallback {
    private String tag = "FileApi";

    abstract void onSuccess(String response);

    abstract void onError(Exception exception);

    public void onProgress(int percentage) {
        Log.i(tag, String.valueOf(percentage));
    }
}
