/*
 * Stand-in for firebase-auth's AuthCredential (Firebase Authentication is an outside sign-in
 * service and its library is not on the build): what FirebaseAuth.signInWithCredential takes.
 */
package com.google.firebase.auth;

public abstract class AuthCredential {
    public abstract String getProvider();
}
