package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import com.elvalio.itelmobiledialer.util.IntentUtil;

/**
 * Starts a call to MessageFragment.currentNumber from a call row's button. Any callType that
 * contains "audio", for example "audio_out", starts a voice call. Every other value, including
 * "video", starts a video call.
 */
final class CallButtonClickListener implements View.OnClickListener {
    final MessageFragment.MessageAdapter.CallViewHolder holder;
    final String callType;

    CallButtonClickListener(MessageFragment.MessageAdapter.CallViewHolder holder, String callType) {
        this.holder = holder;
        this.callType = callType;
    }

    @Override
    public final void onClick(View view) {
        if (callType.contains("audio")) {
            IntentUtil.sendStartCall(holder.adapter.fragment.getActivity(), MessageFragment.currentNumber);
        } else {
            IntentUtil.sendStartVideoCall(holder.adapter.fragment.getActivity(), MessageFragment.currentNumber);
        }
    }
}
