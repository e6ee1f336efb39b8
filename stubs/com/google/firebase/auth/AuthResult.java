/*
 * Stand-in for firebase-auth's AuthResult (sign-in service not on the build).
 */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
