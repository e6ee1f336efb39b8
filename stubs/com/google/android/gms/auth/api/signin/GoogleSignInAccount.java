/*
 * Stand-in for play-services-base's GoogleSignInAccount (left out of the build, pom.xml): the
 * account a sign-in of the Google sign-in stand-in answered with, and the scopes it was granted.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import java.util.Set;

public class GoogleSignInAccount {

    private final Account account;
    final Set<String> grantedScopes;

    GoogleSignInAccount(Account account, Set<String> grantedScopes) {
        this.account = account;
        this.grantedScopes = grantedScopes;
    }

    public Account getAccount() {
        return account;
    }
}
