/*
 * Stand-in for Google sign-in (Google Play services' account picker and its OAuth tokens), which
 * can't be had here. The sign-in intent of GoogleSignInClient opens this screen; it answers at once
 * with the one Google account of the setting "google_account" (SharedPreferences "SalamDialer"; the
 * run sets it from -Drun.google.account), granting the scopes that were asked for, or cancels when
 * no account is set. The signed-in account is kept in the app's own preferences, as the library
 * keeps it, for GoogleSignIn.getLastSignedInAccount. GoogleAuthUtil.getToken hands out a random
 * token for the signed-in account; DriveStandIn takes only tokens issued here.
 */
package com.elvalio.standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleSignInStandIn extends Activity {

    /** Extras of the sign-in intent (asked scopes) and of its result (account, granted scopes). */
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_ACCOUNT = "account";

    private static final String STORE = "google_sign_in";
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = getSharedPreferences("SalamDialer", MODE_PRIVATE).getString("google_account", "");
        if (TextUtils.isEmpty(account)) {
            setResult(RESULT_CANCELED);
        } else {
            ArrayList<String> scopes = getIntent().getStringArrayListExtra(EXTRA_SCOPES);
            String granted = scopes == null ? "" : TextUtils.join(" ", scopes);
            store(this).edit().putString(EXTRA_ACCOUNT, account).putString(EXTRA_SCOPES, granted).commit();
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, account).putExtra(EXTRA_SCOPES, granted));
        }
        finish();
    }

    /** The account and granted scopes of the last sign-in. */
    public static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences(STORE, MODE_PRIVATE);
    }

    /** A new token for the account, or null when that account is not the one signed in. */
    public static String issueToken(Context context, String account) {
        if (account == null || !account.equals(store(context).getString(EXTRA_ACCOUNT, null))) {
            return null;
        }
        String token = "ya29." + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return token;
    }

    public static void revokeToken(String token) {
        tokens.remove(token);
    }

    /** The account a token was issued for, or null for a token not issued (or revoked) here. */
    public static String accountOf(String token) {
        return token == null ? null : tokens.get(token);
    }
}
