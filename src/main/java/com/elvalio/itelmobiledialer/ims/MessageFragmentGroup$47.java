package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import com.elvalio.itelmobiledialer.dialogues.MessageDialog;

/**
 * Cancel handler of the edit dialog. It leaves selection mode, then dismisses the dialog.
 */
final class MessageFragmentGroup$47 implements  View.OnClickListener
{

    final MessageFragmentGroup group;
    final MessageDialog dialog;

    MessageFragmentGroup$47(MessageFragmentGroup messagefragmentgroup, MessageDialog messagedialog)
    {
        this.group = messagefragmentgroup;
        this.dialog = messagedialog;
    }

    @Override
    public final void onClick(View view)
    {
        this.group.exitSelectionMode();
        this.dialog.dismiss();
    }
}
