/*
 * Stand-in for play-services-auth-base's GoogleAuthUtil (left out of the build, pom.xml): the two
 * calls of GoogleAccountCredential. Tokens come from the Google sign-in stand-in, for the account
 * signed in there only.
 */
package com.google.android.gms.auth;

import android.content.Context;

import com.elvalio.standin.GoogleSignInStandIn;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /** An OAuth token for the scope; the account must be the one signed in. */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        String token = GoogleSignInStandIn.issueToken(context, accountName);
        if (token == null) {
            throw new GoogleAuthException("BadUsername");
        }
        return token;
    }

    /** A token refused by the server is dropped, so the next getToken makes a new one. */
    public static void clearToken(Context context, String token) {
        GoogleSignInStandIn.revokeToken(token);
    }
}
