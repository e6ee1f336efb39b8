/*
 * Starts ForwardMessageActivity with the selected message ids as a string array, marked as not
 * coming from a group, and then leaves selection mode. With nothing selected, it shows the
 * nothing-to-copy toast instead.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.AppLog;

final class ForwardMessagesClickListener implements View.OnClickListener {
    final MessageFragment fragment;

    ForwardMessagesClickListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        Log.w("forward", "forwarding " + System.currentTimeMillis());
        if (fragment.selectedMessages.size() == 0) {
            AppLog.showToast(fragment.getString(R.string.nothingToCopy));
        } else {
            Intent forwardMessageintent = new Intent(fragment.getActivity(), ForwardMessageActivity.class);
            Log.w("forward", "forwarding1 " + System.currentTimeMillis());
            // The array is sized exactly to the selection so that toArray fills it in place; three
            // selected ids give an array of length 3 under KEY_FORWARDED_MESSAGES.
            String[] array = new String[fragment.selectedMessages.size()];
            fragment.selectedMessages.toArray(array);
            Log.w("forward", "forwarding2 " + System.currentTimeMillis());
            forwardMessageintent.putExtra("KEY_FORWARDED_MESSAGES", array);
            Log.w("forward", "forwarding3 " + System.currentTimeMillis());
            forwardMessageintent.putExtra("KEY_IS_GROUP_MESSAGE", false);
            Log.w("forward", "forwarding4 " + System.currentTimeMillis());
            fragment.startActivity(forwardMessageintent);
            Log.w("forward", "forwarding5 " + System.currentTimeMillis());
            // Selection mode is exited only after toArray has filled the array from
            // selectedMessages and the activity has been started.
            fragment.exitSelectionMode();
            Log.w("forward", "forwarding6 " + System.currentTimeMillis());
        }
    }
}
