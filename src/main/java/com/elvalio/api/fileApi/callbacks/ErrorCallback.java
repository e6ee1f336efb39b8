/*
 * Callback receiving an error as text, as a FileApiError, or as an integer code.
 */
package com.elvalio.api.fileApi.callbacks;

import com.elvalio.api.fileApi.FileApiError;

public interface ErrorCallback {
    void onMessage(String str);
    void onError(FileApiError fileApiError);
    void onCode(int code);
}
