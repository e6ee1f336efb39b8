/*
 * Video settings that FileApi.configure passes to the compressor and upload threads. Unset numbers
 * default to zero and flags to false, while maxHeight starts at 480, maxBitrate at 100 and quality
 * at the compressor library's MEDIUM. The nested Builder repeats the same public fields and
 * defaults.
 */
package com.elvalio.api.fileApi;

import com.abedelazizshe.lightcompressorlibrary.VideoQuality;

public final class VideoOptions {

    public boolean enabled;
    public int width;
    public int height;
    public int rotation;
    public int maxHeight = 480;
    public int maxBitrate = 100;
    public VideoQuality quality = VideoQuality.MEDIUM;
    public String outputPath;
    public int maxWidth;
    public boolean keepOriginal;
    public int frameRate;

    public static final class Builder {

        public boolean enabled;
        public int width;
        public int height;
        public int rotation;
        public int maxHeight = 480;
        public int maxBitrate = 100;
        public VideoQuality quality = VideoQuality.MEDIUM;
        public String outputPath;
        public int maxWidth;
        public boolean keepOriginal;
        public int frameRate;
    }
}
