/*
 * Classifies a file name as image, video or other by matching its lowercased last extension
 * against two fixed lists.
 */
package com.elvalio.api.fileApi.imageProcessors;

import java.util.Locale;

public final class MimeTypeDetector {
    private static final String[] IMAGE_EXTENSIONS = new String[]{"jpg", "jpeg", "png", "bmp", "tiff", "jfif", "webp"};
    private static final String[] VIDEO_EXTENSIONS = new String[]{"mp4", "mov", "avi", "wmv", "flv", "asf", "avchd", "swf", "webm", "mpeg"};

    public static MimeType getMimeType(String fileName) {
        // A name with no dot is Other; a trailing dot gives an empty extension, which matches
        // neither list and is also Other.
        if (!fileName.contains("."))
            return MimeType.Other;
        // Only the text after the last dot counts, e.g. "Clip.Final.MP4" yields "mp4", hence
        // Video; a null name throws NullPointerException here.
        String extension = fileName.substring(fileName.lastIndexOf('.')).replace(".", "").toLowerCase(Locale.ROOT);
        if (contains(IMAGE_EXTENSIONS, extension))
            return MimeType.Image;
        if (contains(VIDEO_EXTENSIONS, extension))
            return MimeType.Video;
        return MimeType.Other;
    }

    private static boolean contains(String[] array, String str) {
        for (String item : array) {
            if (item.equals(str))
                return true;
        }
        return false;
    }
}
