/*
 * Callback reporting a text result, integer progress and completion.
 */
package com.elvalio.api.fileApi.callbacks;

public interface StatusCallback {
    void onResult(String str);

    void onComplete();

    void onProgress(int progress);
}
