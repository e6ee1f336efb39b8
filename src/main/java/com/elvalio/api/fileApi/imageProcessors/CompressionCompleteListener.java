package com.elvalio.api.fileApi.imageProcessors;

import java.io.File;

/**
 * Receives the file to upload once compression ends: the compressed copy, or the original when
 * nothing was written.
 */
public interface CompressionCompleteListener {
    void onCompressionCompleted(File file);
}
