package com.elvalio.itelmobiledialer.home;

import android.view.View;

import com.elvalio.itelmobiledialer.home.CallLogFragment.CallLogAdapter.CallLogViewHolder;
import com.elvalio.itelmobiledialer.util.IntentUtil;

/**
 * Opens a chat with this row's number through IntentUtil, using the owning fragment's
 * activity.
 */
final class ChatButtonListener implements View.OnClickListener {

    final CallLogViewHolder holder;
    final String number;

    ChatButtonListener(CallLogViewHolder holder, String number) {
        this.holder = holder;
        this.number = number;
    }

    @Override
    public void onClick(View v) {
        IntentUtil.sendStartIms(holder.adapter.fragment.getActivity(), number);
    }
}
