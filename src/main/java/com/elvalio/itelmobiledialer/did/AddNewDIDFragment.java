/*
 * Lists the signed-in account's DIDs and opens a settings screen for the one tapped. A DidRequest
 * made with the stored credentials loads the list when the view is created and reports back
 * through the DidListener methods. Any change to forwarding or status triggers a full reload
 * instead of an edit in place. The request is cancelled when the view goes, so a late reply cannot
 * redraw a destroyed list.
 */
package com.elvalio.itelmobiledialer.did;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.UserSession;

import java.util.ArrayList;

/**
 * The account's DID numbers as the server has them (DidRequest), each with the number its calls
 * go to; a tap opens that DID's settings.
 */
public class AddNewDIDFragment extends Fragment implements DidListener {
    /**
     * Kept in the same order as the adapter's rows, which is what lets the click handler map a row
     * position straight to dids.get(position).
     */
    private final ArrayList<DID> dids = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView emptyView;
    private DidRequest request;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_new_did, container, false);
        ListView list = view.findViewById(R.id.did_list);
        emptyView = view.findViewById(R.id.did_empty);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, row, position, id) -> openSettings(dids.get(position)));
        // The request lives as long as the view and is the one that refresh calls go back to.
        request = new DidRequest(getActivity(), UserSession.getUsername(), UserSession.getPassword(), this);
        request.start();
        return view;
    }

    @Override
    public void onDestroyView() {
        request.cancel();
        super.onDestroyView();
    }

    private void openSettings(DID did) {
        // The DID's fields travel as extras under the same keys that DIDNumberSettingsFragment
        // reads from its arguments.
        Intent intent = new Intent(getActivity(), DIDNumberSettingsActivity.class);
        intent.putExtra("did_id", did.getDidID());
        intent.putExtra("did_owner", did.getDidOwner());
        intent.putExtra("did_number", did.getDidNumber());
        intent.putExtra("forwarded_number", did.getForwardedNumber());
        intent.putExtra("expire_date", did.getExpireDate());
        startActivity(intent);
    }

    /** Redraws the rows from dids. */
    private void show() {
        adapter.clear();
        for (DID did : dids) {
            // A DID with a null or empty forwarding number shows "-" in its place.
            adapter.add(getString(R.string.did_forwarded_to, did.getDidNumber(),
                    did.getForwardedNumber() == null || did.getForwardedNumber().isEmpty() ? "-" : did.getForwardedNumber()));
        }
        emptyView.setVisibility(dids.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setDids(ArrayList<DID> list) {
        dids.clear();
        dids.addAll(list);
        show();
    }

    /**
     * The account is ignored; whatever the request returns replaces the whole list.
     */
    @Override
    public void setDidsFor(ArrayList<DID> list, String account) {
        setDids(list);
    }

    @Override
    public void addDid(DID did) {
        dids.add(did);
        show();
    }

    /** A changed forwarding number: the list is fetched again. */
    @Override
    public void updateNumbers(String[] oldNumbers, String[] newNumbers) {
        // This and the other change callbacks do not edit rows in place; each one fetches the full
        // list again, and the reply replaces it through setDidsFor.
        request.refresh();
    }

    @Override
    public void updateStatus(String[] numbers, int[] status, boolean[] isDefault) {
        request.refresh();
    }

    @Override
    public void removeDid(DID did) {
        deleteDid(did.getDidNumber());
    }

    @Override
    public void storeNumbers(String[] descriptions, String[] numbers) {
        request.refresh();
    }

    @Override
    public void deleteDid(String number) {
        // Walks backwards so a removal does not shift the entries still to be checked; every DID
        // with that number goes, and a number not in the list changes nothing.
        for (int i = dids.size() - 1; i >= 0; i--) {
            if (dids.get(i).getDidNumber().equals(number)) {
                dids.remove(i);
            }
        }
        show();
    }
}
