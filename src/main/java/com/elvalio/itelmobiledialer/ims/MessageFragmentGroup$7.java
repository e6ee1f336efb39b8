package com.elvalio.itelmobiledialer.ims;

import android.content.DialogInterface;

import com.az.teleport.R;

/**
 * Handles the burn timer choice for this group.
 */
final class MessageFragmentGroup$7 implements  DialogInterface.OnClickListener
{
    final MessageFragmentGroup group;

    MessageFragmentGroup$7(MessageFragmentGroup this$0)
    {
        this.group = this$0;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Indexes 0, 1 and 2 store 5, 30 and 60 and tint the button red. Index 3 disables the
        // timer. Any other index only dismisses the dialog.
        if (which == 0)
        {
            this.group.burnTimerButton.setImageTintList(this.group.getContext().getResources().getColorStateList(R.color.red));
            Burner.getInstance(this.group.getActivity()).putScheduledTime(MessageFragmentGroup.groupId, 5L);
        }
        else if (which == 1)
        {
            this.group.burnTimerButton.setImageTintList(this.group.getContext().getResources().getColorStateList(R.color.red));
            Burner.getInstance(this.group.getActivity()).putScheduledTime(MessageFragmentGroup.groupId, 30L);
        }
        else if (which == 2)
        {
            this.group.burnTimerButton.setImageTintList(this.group.getContext().getResources().getColorStateList(R.color.red));
            Burner.getInstance(this.group.getActivity()).putScheduledTime(MessageFragmentGroup.groupId, 60L);
        }
        else if (which == 3)
        {
            this.group.disableBurnTimer();
        }
        dialog.dismiss();
    }
}
