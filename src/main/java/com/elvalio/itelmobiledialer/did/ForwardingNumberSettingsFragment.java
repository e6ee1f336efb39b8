/*
 * Lets the user change the number a DID forwards to. The DID and its current forwarding number
 * arrive as fragment arguments. The typed number goes to DidRequest.setForwarding, with this
 * fragment as the listener. DidRequest answers through the DidListener callbacks, and only
 * updateNumbers acts: it confirms and closes the activity.
 */
package com.elvalio.itelmobiledialer.did;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.UserSession;

import java.util.ArrayList;

/**
 * Changes the number a DID's calls are forwarded to: the server is asked (DidRequest), and the
 * screen closes once it has taken the number.
 */
public class ForwardingNumberSettingsFragment extends Fragment implements DidListener {
    /**
     * Created anew with each view and cancelled in onDestroyView, so it lives only as long as the
     * view.
     */
    private DidRequest request;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forwarding_number_settings, container, false);
        // An empty Bundle stands in for missing arguments, so the getString calls below return
        // their defaults instead of failing on a null Bundle.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final EditText number = view.findViewById(R.id.forwarding_number);
        // Prefills the field with the current forwarding number, or leaves it empty when none was
        // passed.
        number.setText(args.getString("forwarded_number", ""));
        request = new DidRequest(getActivity(), UserSession.getUsername(), UserSession.getPassword(), this);
        view.findViewById(R.id.forwarding_save).setOnClickListener(v -> {
            // The input is trimmed, so a field holding only spaces counts as empty and is refused.
            String typed = number.getText().toString().trim();
            if (TextUtils.isEmpty(typed)) {
                number.setError(getString(R.string.enter_valid_number));
                return;
            }
            // Only the typed number is new; the DID is rebuilt from the same arguments the screen
            // was opened with.
            request.setForwarding(new DID(args.getString("did_id"), args.getString("did_owner"),
                    args.getString("did_number"), args.getString("forwarded_number"), args.getString("expire_date")), typed);
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelled before the view goes away, so no answer for this request arrives after the
        // screen is gone.
        request.cancel();
        super.onDestroyView();
    }

    @Override
    public void updateNumbers(String[] oldNumbers, String[] newNumbers) {
        // Both arrays are ignored; any call here counts as the number having been taken.
        Toast.makeText(getActivity(), R.string.call_forwarding_saved, Toast.LENGTH_SHORT).show();
        getActivity().finish();
    }

    /**
     * The remaining DidListener callbacks have nothing to do on this screen and are left empty.
     */
    @Override
    public void setDids(ArrayList<DID> dids) {
    }

    @Override
    public void setDidsFor(ArrayList<DID> dids, String account) {
    }

    @Override
    public void addDid(DID did) {
    }

    @Override
    public void updateStatus(String[] numbers, int[] status, boolean[] isDefault) {
    }

    @Override
    public void removeDid(DID did) {
    }

    @Override
    public void storeNumbers(String[] descriptions, String[] numbers) {
    }

    @Override
    public void deleteDid(String number) {
    }
}
