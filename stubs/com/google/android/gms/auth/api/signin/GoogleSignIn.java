/*
 * Stand-in for play-services-auth's GoogleSignIn (left out of the build, pom.xml): the members the
 * app calls, answered by the Google sign-in stand-in (com.elvalio.standin.GoogleSignInStandIn).
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvalio.standin.GoogleSignInStandIn;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.HashSet;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    /** The account of the last sign-in of this install, or null before one. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences store = GoogleSignInStandIn.store(context);
        return account(store.getString(GoogleSignInStandIn.EXTRA_ACCOUNT, null),
                store.getString(GoogleSignInStandIn.EXTRA_SCOPES, ""));
    }

    /** Whether the account was granted every one of the scopes. */
    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        for (Scope scope : scopes) {
            if (account == null || !account.grantedScopes.contains(scope.getScopeUri())) {
                return false;
            }
        }
        return true;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** The account that the sign-in screen answered with; fails when it was cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = data == null ? null : account(data.getStringExtra(GoogleSignInStandIn.EXTRA_ACCOUNT),
                data.getStringExtra(GoogleSignInStandIn.EXTRA_SCOPES));
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        return Tasks.forResult(account);
    }

    private static GoogleSignInAccount account(String name, String scopes) {
        if (name == null) {
            return null;
        }
        return new GoogleSignInAccount(new Account(name, "com.google"),
                new HashSet<>(Arrays.asList(scopes == null ? new String[0] : scopes.split(" "))));
    }
}
