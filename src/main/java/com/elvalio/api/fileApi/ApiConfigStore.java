/*
 * Copies the URL, user name, password and middle URL of an ApiConfig into static fields,
 * overwriting all four on each apply call.
 */
package com.elvalio.api.fileApi;

public final class ApiConfigStore {

    private static String url;
    private static String userName;
    private static String password;
    private static String middleUrl;
    private static String token = "";

    public static void apply(final ApiConfig config) {
        ApiConfigStore.url = config.url;
        ApiConfigStore.userName = config.userName;
        ApiConfigStore.password = config.password;
        ApiConfigStore.middleUrl = config.middleUrl;
    }
}
