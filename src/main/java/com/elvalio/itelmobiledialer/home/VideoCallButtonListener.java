package com.elvalio.itelmobiledialer.home;

import android.view.View;

import com.elvalio.itelmobiledialer.home.CallLogFragment.CallLogAdapter.CallLogViewHolder;
import com.elvalio.itelmobiledialer.util.IntentUtil;

/**
 * Starts a video call to this row's number through IntentUtil, using the owning fragment's
 * activity.
 */
final class VideoCallButtonListener implements View.OnClickListener {

    final CallLogViewHolder holder;
    final String number;

    VideoCallButtonListener(CallLogViewHolder holder, String number) {
        this.holder = holder;
        this.number = number;
    }

    @Override
    public void onClick(View v) {
        IntentUtil.sendStartVideoCall(holder.adapter.fragment.getActivity(), number);
    }
}
