/*
 * Opens CallLogDetailActivity for one call-log row, putting the row's contact and call fields into
 * the intent extras. The activity is started from the fragment reached through holder.adapter.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvalio.itelmobiledialer.home.CallLogFragment.CallLogAdapter.CallLogViewHolder;
import com.elvalio.itelmobiledialer.model.CallLogSingleEntry;

final class CallLogItemClickListener implements View.OnClickListener {

    final CallLogViewHolder holder;
    final CallLogSingleEntry entry;
    final String imagePath;

    CallLogItemClickListener(CallLogViewHolder holder, CallLogSingleEntry entry, String imagePath) {
        this.holder = holder;
        this.entry = entry;
        this.imagePath = imagePath;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(holder.adapter.fragment.getActivity(), CallLogDetailActivity.class);
        Bundle extras = new Bundle();
        // A row with no saved name uses its number as the displayed name. For example, a null name
        // with number 12345 gives CONTACT_NAME "12345".
        if (entry.name != null) {
            extras.putString("CONTACT_NAME", entry.name);
        } else {
            extras.putString("CONTACT_NAME", entry.number);
        }
        extras.putString("KEY_NUMBER", entry.number);
        intent.putExtra("CONTACT_IMAGE_PATH", imagePath);
        intent.putExtra("KEY_LOOKUP_KEY", entry.lookUpKey);
        intent.putExtra("CALL_TIME", entry.time);
        intent.putExtra("CALL_TYPE", entry.callLogType);
        // IS_VIDEO_CALL is added only when callType is 0 and isVideoCall is true; in every other
        // case the extra is absent.
        if (entry.callType == 0 && entry.isVideoCall) {
            intent.putExtra("IS_VIDEO_CALL", entry.isVideoCall);
        }
        // The bundle's string extras are merged into the intent alongside the extras put on it
        // directly.
        intent.putExtras(extras);
        holder.adapter.fragment.startActivity(intent);
    }
}
