package com.elvalio.itelmobiledialer.remote;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.network.PaymentCallback;
import com.elvalio.itelmobiledialer.util.AppContext;

import java.util.UUID;

/**
 * Client for sending payment requests.
 */
public final class PaymentClient {

    private static String paymentsUrl = "https://payments.example/v2/payments";

    /**
     * Sends a payment request to the server with the given amount and a random reference number.
     * Invokes the provided callback on success or failure.
     *
     * @param amount   The amount to pay.
     * @param callback Callback invoked for success or failure.
     */
    public static void requestPayment(String amount, PaymentCallback callback) {
        // The gateway is a setting, so a run or a test points it at this machine.
        paymentsUrl = AppContext.context.getSharedPreferences("SalamDialer", 0).getString("payments_url", paymentsUrl);
        JsonObject payload = new JsonObject();
        // A new random reference is made on every call, so a retry sends a different ref_no.
        String refNo = UUID.randomUUID().toString();

        // The amount is sent exactly as given, as a JSON string.
        payload.addProperty("amount", amount);
        payload.addProperty("ref_no", refNo);
        payload.addProperty("customer_id", UserSession.getUsername());

        // Ion delivers the callback asynchronously, so requestPayment returns before any result
        // arrives.
        Ion.with(AppContext.context).load(paymentsUrl).setJsonObjectBody(payload).asString().setCallback((e, result) -> {
            handleResponse(callback, e, result);
        });
    }

    /**
     * Handles the response from the server and forwards it to the callback.
     *
     * @param callback Callback to invoke
     * @param e        Exception, if any
     * @param result   Response body
     */
    private static void handleResponse(PaymentCallback callback, Exception e, String result) {
        // Any body Ion returns without an exception goes to onSuccess. On failure the message
        // passed on may be null if the exception has none.
        if (e == null) {
            callback.onSuccess(result);
        } else {
            callback.onFailure(e.getMessage());
        }
    }
}
