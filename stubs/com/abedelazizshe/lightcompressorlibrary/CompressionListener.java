/*
 * Stand-in for LightCompressor's CompressionListener (JitPack only, not served here): the
 * callbacks of one compression run.
 */
package com.abedelazizshe.lightcompressorlibrary;

public interface CompressionListener {
    void onStart();

    void onSuccess();

    void onFailure(String failureMessage);

    void onProgress(float percent);

    void onCancelled();
}
