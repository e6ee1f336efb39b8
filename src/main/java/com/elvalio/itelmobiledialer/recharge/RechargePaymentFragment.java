/*
 * Takes an amount and asks PaymentClient for a payment. Only when the JSON answer's status is
 * "paid" does it pass the amount and the answer's ref_no to RechargeClient.executePayment, in USD
 * with the option from the arguments. statusView shows each stage: waiting, a failure text, or not
 * completed. The host forwards payment-screen results through handleActivityResult, and a
 * completed recharge finishes the host activity.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.network.PaymentCallback;
import com.elvalio.itelmobiledialer.packageselection.bundle.PackageApi;
import com.elvalio.itelmobiledialer.packageselection.bundle.RechargeClient;
import com.elvalio.itelmobiledialer.remote.PaymentClient;

import org.json.JSONObject;

/**
 * Adds credit by an online payment: the gateway (PaymentClient) must answer that the payment is
 * paid, and only then is the recharge sent to the HTTP API server, which checks the payment again
 * before it credits the account.
 */
public class RechargePaymentFragment extends Fragment implements RechargeListener {
    /**
     * Null when the fragment has no arguments; passed to executePayment as it is.
     */
    private String option;
    private TextView statusView;

    public static RechargePaymentFragment newInstance(String option) {
        RechargePaymentFragment fragment = new RechargePaymentFragment();
        Bundle args = new Bundle();
        args.putString("recharge_option", option);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        option = getArguments() != null ? getArguments().getString("recharge_option") : null;
        View view = inflater.inflate(R.layout.fragment_recharge_payment, container, false);
        EditText amount = view.findViewById(R.id.recharge_amount);
        statusView = view.findViewById(R.id.recharge_payment_status);
        view.findViewById(R.id.recharge_pay_button).setOnClickListener(v -> {
            String value = amount.getText().toString().trim();
            if (TextUtils.isEmpty(value)) {
                amount.setError(getString(R.string.enter_amount));
                return;
            }
            // Set before the payment request and again before the recharge, so both stages show
            // the waiting text.
            statusView.setText(R.string.please_wait);
            PaymentClient.requestPayment(value, new PaymentCallback() {
                @Override
                public void onSuccess(String response) {
                    onPaymentAnswer(value, response);
                }

                @Override
                public void onFailure(String errorMessage) {
                    // String.valueOf turns a null message into "null" for the format argument.
                    statusView.setText(getString(R.string.payment_failed, String.valueOf(errorMessage)));
                }
            });
        });
        return view;
    }

    private void onPaymentAnswer(String amount, String response) {
        try {
            JSONObject answer = new JSONObject(response);
            // optString returns "" when status is missing, so that answer counts as not completed
            // rather than as an error.
            if (!"paid".equals(answer.optString("status"))) {
                statusView.setText(R.string.payment_not_completed);
                return;
            }
            statusView.setText(R.string.please_wait);
            // getString throws when ref_no is missing, which lands in the catch below. The amount
            // is the trimmed text as typed.
            new RechargeClient(getActivity(), this).executePayment(PackageApi.rechargeUrl, UserSession.getUsername(),
                    UserSession.getPassword(), amount, answer.getString("ref_no"), "USD", null, option);
        } catch (Exception e) {
            // Both invalid JSON and a missing ref_no end here with the exception's message.
            statusView.setText(getString(R.string.payment_failed, String.valueOf(e.getMessage())));
        }
    }

    /** The result of a payment screen started for request code 1: a cancel leaves it unpaid. */
    public void handleActivityResult(int resultCode, Intent data) {
        // Only a non-OK result changes the text. Before the view exists statusView is null, so
        // nothing happens.
        if (resultCode != Activity.RESULT_OK && statusView != null) {
            statusView.setText(R.string.payment_not_completed);
        }
    }

    @Override
    public void onRechargeCompleted() {
        if (getActivity() != null) {
            // Closes the screen only while the fragment is still attached.
            getActivity().finish();
        }
    }
}
