package com.elvalio.itelmobiledialer.ims;

import android.text.TextUtils;
import android.view.View;

import com.elvalio.itelmobiledialer.dialogues.MessageDialog;

/**
 * OK handler of the edit dialog.
 */
final class MessageFragmentGroup$46 implements View.OnClickListener {
    final MessageFragmentGroup group;
    final String qcid;
    final MessageDialog dialog;
    final String callerId;
    final long date;
    final int editCount;
    final long burnTimer;
    final String quotePreviewContent;
    final String quoteFromUser;

    /**
     * Argument order: quote id, dialog, caller id, message date, edit count, burn timer, quote
     * preview, quote sender.
     */
    MessageFragmentGroup$46(MessageFragmentGroup this$0, String s, MessageDialog dialog,
                            String m_callerId, long date, int editCount, long time,
                            String m_quotePreview, String quotePreview) {
        this.group = this$0;
        this.qcid = s;
        this.dialog = dialog;
        this.callerId = m_callerId;
        this.date=date;
        this.editCount=editCount;
        this.burnTimer=time;
        this.quotePreviewContent = m_quotePreview;
        this.quoteFromUser = quotePreview;
    }

    @Override
    public final void onClick(View view) {
        // With no quote id the plain edit path is used. Otherwise the quoted path also passes the
        // quote fields. Both send the stored edit count plus one, so 2 becomes 3.
        if (TextUtils.isEmpty(this.qcid)) {
            MessageFragmentGroup.access$11500(this.group, MessageFragmentGroup.groupId, dialog.getText(),
                    callerId, date, editCount + 1, MessageFragmentGroup.groupInfo,
                    burnTimer);
        } else {
            MessageFragmentGroup.access$11600(this.group, MessageFragmentGroup.groupId,dialog.getText(),
                    callerId, date, editCount + 1, MessageFragmentGroup.groupInfo,
                    quotePreviewContent, quoteFromUser, qcid, burnTimer);
        }
        // Selection mode is left before the dialog is dismissed.
        this.group.exitSelectionMode();
        this.dialog.dismiss();
    }
}
