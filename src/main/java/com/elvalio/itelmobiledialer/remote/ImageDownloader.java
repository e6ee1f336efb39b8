/*
 * Asks the profile-picture endpoint for another user's picture and has FileApi write it to the
 * file ProfileImageHelper assigns to that number. AvatarFiles later looks for the picture in that
 * file.
 */
package com.elvalio.itelmobiledialer.remote;

import android.content.Context;

import com.elvalio.api.fileApi.FileApi;
import com.elvalio.api.fileApi.callbacks.ErrorCallback;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.profile.ProfileImageHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class ImageDownloader {
    private static final String endpoint = ProfileImageHelper.profilePicturePath;

    public static void downloadImage(Context context, String number, ErrorCallback cb) {
        File output = ProfileImageHelper.getProfilePictureFile(context, number);

        Map<String, String> params = new HashMap<>();
        params.put("requesttype", "downloadImage");
        params.put("targetUsername", number);

        // The two requesttype values differ. The body names the download action and its target,
        // while the headers carry the caller's username and getNonce.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("username", UserSession.getUsername());
        headers.put("requesttype", "getNonce");

        // The outcome is reported only through cb; nothing is returned here.
        FileApi.Downloader.download(endpoint, output, params, headers, cb);
    }
}
