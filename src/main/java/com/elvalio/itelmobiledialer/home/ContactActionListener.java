/*
 * Opens the contact for one call-log row through ContactActionHelper. It passes the row's
 * lookupKey and keyNumber, with the activity of the fragment reached through holder.adapter.
 */
package com.elvalio.itelmobiledialer.home;

import android.view.View;

import com.elvalio.itelmobiledialer.home.CallLogFragment.CallLogAdapter.CallLogViewHolder;
import com.elvalio.itelmobiledialer.model.CallLogSingleEntry;
import com.elvalio.itelmobiledialer.util.ContactActionHelper;

final class ContactActionListener implements View.OnClickListener {

    final CallLogViewHolder holder;
    final CallLogSingleEntry entry;

    ContactActionListener(CallLogViewHolder holder, CallLogSingleEntry entry) {
        this.holder = holder;
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        ContactActionHelper.openContact(holder.adapter.fragment.getActivity(), entry.lookUpKey, entry.keyNumber);
    }
}
