package com.elvalio.itelmobiledialer.home;

import android.view.View;

import com.elvalio.itelmobiledialer.home.CallLogFragment.CallLogAdapter.CallLogViewHolder;
import com.elvalio.itelmobiledialer.util.CallActionHelper;

/**
 * Starts a video call to this row's number through CallActionHelper, using the owning fragment's
 * activity.
 */
final class SecondActionListener implements View.OnClickListener {

    final CallLogViewHolder holder;
    final String number;

    SecondActionListener(CallLogViewHolder holder, String number) {
        this.holder = holder;
        this.number = number;
    }

    @Override
    public void onClick(View v) {
        CallActionHelper.startVideoCall(holder.adapter.fragment.getActivity(), number);
    }
}
