/*
 * Stand-in for play-services-auth's GoogleSignInClient (left out of the build, pom.xml): its
 * sign-in intent opens the Google sign-in stand-in, asking for the options' scopes.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.elvalio.standin.GoogleSignInStandIn;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : options.getScopes()) {
            scopes.add(scope.getScopeUri());
        }
        return new Intent(context, GoogleSignInStandIn.class).putStringArrayListExtra(GoogleSignInStandIn.EXTRA_SCOPES, scopes);
    }
}
