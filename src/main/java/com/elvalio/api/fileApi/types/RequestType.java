package com.elvalio.api.fileApi.types;

/**
 * Kind of a queued file request; UploadDownloadThread hands each kind to its own executor.
 */
public enum RequestType {
    UPLOAD,
    DOWNLOAD
}
