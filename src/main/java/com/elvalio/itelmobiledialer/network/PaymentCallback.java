package com.elvalio.itelmobiledialer.network;

/**
 * The answer of an HTTP request made in the background: the body of a reply, or why there was
 * none.
 */
public interface PaymentCallback {
    void onSuccess(String response);

    void onFailure(String errorMessage);
}
