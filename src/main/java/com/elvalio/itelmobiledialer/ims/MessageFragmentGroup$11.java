package com.elvalio.itelmobiledialer.ims;

import android.app.AlertDialog;
import android.view.View;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.xdatabase.MessageQueries;

/**
 * Click handler that asks whether to delete the selected messages for this user only or for
 * everyone.
 */
final class MessageFragmentGroup$11 implements View.OnClickListener {
    final MessageFragmentGroup group;

    MessageFragmentGroup$11(MessageFragmentGroup this$0) {
        this.group = this$0;
    }

    @Override
    public final void onClick(View v) {
        if (this.group.selectedMessageIds.size() == 0) {
            AppLog.showToast(this.group.getString(R.string.pleaseSelectAtLeastOneMessageToDelete));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.group.getActivity());
        builder.setTitle(this.group.getString(R.string.deleteFor));
        // If any selected message has type 1, only the delete-for-me item is offered. Index 0
        // therefore always means delete for me.
        builder.setItems(MessageQueries.hasTypeOneMessage(this.group.selectedMessageIds) ?
                        new String[]{this.group.getString(R.string.deleteForMe)} :
                        new String[]{this.group.getString(R.string.deleteForMe), this.group.getString(R.string.deleteForEveryone)},
                        new MessageFragmentGroup$49(this.group));
        builder.create().show();
    }
}
