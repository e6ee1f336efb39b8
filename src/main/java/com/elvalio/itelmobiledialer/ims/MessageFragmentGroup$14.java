package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.AppLog;

/**
 * Click handler that sends the selected message ids to the forward screen, flagged as group
 * messages.
 */
final class MessageFragmentGroup$14 implements  View.OnClickListener
{
    final MessageFragmentGroup group;

    MessageFragmentGroup$14(MessageFragmentGroup this$0)
    {
        this.group = this$0;
    }

    @Override
    public final void onClick(View view)
    {
        if (this.group.selectedMessageIds.size() == 0)
        {
            AppLog.showToast(this.group.getString(R.string.nothingToCopy));
            return;
        }
        Intent intent = new Intent(group.getActivity(), ForwardMessageActivity.class);
        // The ids go out as a String array copied from the selection list, so clearing the
        // selection afterwards does not affect them.
        intent.putExtra("KEY_FORWARDED_MESSAGES", (String[])this.group.selectedMessageIds.toArray(new String[this.group.selectedMessageIds.size()]));
        intent.putExtra("KEY_IS_GROUP_MESSAGE", true);
        this.group.startActivity(intent);
        this.group.exitSelectionMode();
    }
}
