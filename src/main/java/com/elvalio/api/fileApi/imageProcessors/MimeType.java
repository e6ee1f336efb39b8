package com.elvalio.api.fileApi.imageProcessors;

/**
 * What MimeTypeDetector makes of a file name: only images and videos get compressed.
 */
public enum MimeType {
    Image,
    Video,
    Other
}
