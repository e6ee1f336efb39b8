/*
 * Prepares FileApi for the signed-in user. It initializes FileApi and builds video compression
 * options. It then wraps those options, the service base URL and the session credentials in an
 * ApiConfig and hands that config to both ApiConfigStore and FileApi. Username and password are
 * read at call time, so the config reflects the session current when start runs.
 */
package com.elvalio.itelmobiledialer.remote;

import android.content.Context;

import com.abedelazizshe.lightcompressorlibrary.VideoQuality;
import com.elvalio.api.fileApi.ApiConfig;
import com.elvalio.api.fileApi.ApiConfigStore;
import com.elvalio.api.fileApi.FileApi;
import com.elvalio.api.fileApi.VideoOptions;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper;
import com.elvalio.itelmobiledialer.service.DialerService;

public final class ImageUploader {
    public static void start(Context context) {
        FileApi.init(context.getApplicationContext());
        VideoOptions.Builder optionsBuilder = new VideoOptions.Builder();
        optionsBuilder.enabled = true;
        optionsBuilder.maxHeight = 1024;
        // Math.max(80, 50) evaluates to 80, so the bitrate cap is 80.
        optionsBuilder.maxBitrate = Math.max(80, 50);
        optionsBuilder.quality = VideoQuality.MEDIUM;
        // Compressed output goes to ProfileImageHelper's temporary directory for this context.
        optionsBuilder.outputPath = ProfileImageHelper.getTempDirectoryPath(context);

        // Options are copied field by field from the builder. maxWidth, keepOriginal and frameRate
        // are never set above, so they carry whatever values the builder starts with.
        VideoOptions opts = new VideoOptions();
        opts.maxWidth = optionsBuilder.maxWidth;
        opts.keepOriginal = optionsBuilder.keepOriginal;
        opts.frameRate = optionsBuilder.frameRate;
        opts.outputPath = optionsBuilder.outputPath;
        opts.enabled = optionsBuilder.enabled;
        opts.maxHeight = optionsBuilder.maxHeight;
        opts.maxBitrate = optionsBuilder.maxBitrate;
        opts.quality = optionsBuilder.quality;

        ApiConfig.Builder builder = new ApiConfig.Builder();
        builder.url = DialerService.baseUrl;
        builder.userName = UserSession.getUsername();
        builder.password = UserSession.getPassword();
        builder.videoOptions = opts;

        ApiConfig config = new ApiConfig(builder);
        // The same config object goes to ApiConfigStore and to FileApi.configure, both after
        // FileApi.init at the top has run.
        ApiConfigStore.apply(config);
        FileApi.configure(config);
    }
}
