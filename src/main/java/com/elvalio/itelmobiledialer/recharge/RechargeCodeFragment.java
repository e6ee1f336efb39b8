/*
 * Takes a voucher code and sends the trimmed, non-empty code through RechargeClient with the
 * session's username and password. The fragment passes itself as the RechargeListener, and
 * finishes the host activity once the recharge is reported complete.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.packageselection.bundle.PackageApi;
import com.elvalio.itelmobiledialer.packageselection.bundle.RechargeClient;

/**
 * Recharges the account with a voucher code; RechargeClient sends it and shows the server's
 * answer.
 */
public class RechargeCodeFragment extends Fragment implements RechargeListener {

    public static RechargeCodeFragment newInstance() {
        return new RechargeCodeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recharge_code, container, false);
        EditText code = view.findViewById(R.id.recharge_code);
        view.findViewById(R.id.recharge_code_button).setOnClickListener(v -> {
            String number = code.getText().toString().trim();
            // Blank or whitespace-only input stops here with a field error, and no request is
            // sent.
            if (TextUtils.isEmpty(number)) {
                code.setError(getString(R.string.enter_recharge_code));
                return;
            }
            new RechargeClient(getActivity(), this).executeCard(PackageApi.rechargeUrl,
                    UserSession.getUsername(), UserSession.getPassword(), number, null);
        });
        return view;
    }

    @Override
    public void onRechargeCompleted() {
        // The callback can come after the fragment has left its activity; then there is nothing to
        // finish.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
