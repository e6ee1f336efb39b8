/*
 * Holds the settings that FileApi.configure and ApiConfigStore.apply copy out: base URL, user
 * name, password, a middle URL, the secure flag, debug logging and video options. The constructor
 * takes every field from a Builder, so a config only ever reflects what the builder held at
 * construction time, and debugEnabled stays false unless the builder sets it.
 */
package com.elvalio.api.fileApi;

import androidx.annotation.NonNull;

public final class ApiConfig {

    String url;
    String userName;
    String password;
    String middleUrl;
    boolean secure;
    boolean debugEnabled = false;
    VideoOptions videoOptions;

    public ApiConfig(final Builder builder) {
        url = builder.url;
        userName = builder.userName;
        password = builder.password;
        middleUrl = builder.middleUrl;
        secure = builder.secure;
        videoOptions = builder.videoOptions;
        debugEnabled = builder.debugEnabled;
    }

    @NonNull
    @Override
    public String toString() {
        return "ApiConfig{" + "url='" + url + '\'' + ", userName='" + userName + '\'' + ", password='" + password + '\'' + ", middleUrl='" + middleUrl + '\'' + '}';
    }

    public static final class Builder {

        public String url;
        public String userName;
        public String password;
        String middleUrl;
        boolean secure;
        public VideoOptions videoOptions;
        boolean debugEnabled = false;
    }
}
