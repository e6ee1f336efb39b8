package com.elvalio.itelmobiledialer.did;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.az.teleport.R;

/**
 * One DID, from the arguments its list row put in: its number, where its calls go and until when
 * it is rented; the forwarding button opens the screen that changes the forwarding number.
 */
public class DIDNumberSettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_did_number_settings, container, false);
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        ((TextView) view.findViewById(R.id.did_number)).setText(args.getString("did_number", ""));
        ((TextView) view.findViewById(R.id.did_forwarded_number)).setText(args.getString("forwarded_number", ""));
        ((TextView) view.findViewById(R.id.did_expire_date)).setText(args.getString("expire_date", ""));
        view.findViewById(R.id.did_forwarding_button).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), ForwardingNumberSettingsActivity.class).putExtras(args)));
        return view;
    }
}
