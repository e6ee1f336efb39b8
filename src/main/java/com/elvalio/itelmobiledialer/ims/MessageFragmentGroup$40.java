package com.elvalio.itelmobiledialer.ims;

import android.content.DialogInterface;

/**
 * Cancel handler that only dismisses the dialog.
 */
final class MessageFragmentGroup$40 implements DialogInterface.OnClickListener
{
    final MessageFragmentGroup group;

    MessageFragmentGroup$40(MessageFragmentGroup this$0)
    {
        this.group = this$0;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
