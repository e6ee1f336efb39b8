/*
 * Declares one callback that receives a signup's password, mobile number and uid.
 */
package com.elvalio.itelmobiledialer.signup;

public interface SignupCallback {
    void onSignupResult(String password, String mobileNumber, String uid);
}
