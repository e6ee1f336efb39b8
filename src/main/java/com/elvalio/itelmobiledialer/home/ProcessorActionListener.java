/*
 * Click handler for a call-log row that asks BlockContactManager to broadcast an unblock for the
 * row's number. It uses the activity of the fragment reached through holder.adapter.
 */
package com.elvalio.itelmobiledialer.home;

import android.view.View;

import com.elvalio.itelmobiledialer.home.CallLogFragment.CallLogAdapter.CallLogViewHolder;
import com.elvalio.itelmobiledialer.processor.contactblock.BlockContactManager;

final class ProcessorActionListener implements View.OnClickListener {

    final CallLogViewHolder holder;
    final String number;

    ProcessorActionListener(CallLogViewHolder holder, String number) {
        this.holder = holder;
        this.number = number;
    }

    @Override
    public void onClick(View v) {
        BlockContactManager.BlockActions.sendUnblockBroadcast(holder.adapter.fragment.getActivity(), number);
    }
}
