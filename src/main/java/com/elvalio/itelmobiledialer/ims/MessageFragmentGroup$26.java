package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.DashboardActivity;

/**
 * Back-navigation click handler.
 */
final class MessageFragmentGroup$26 implements  View.OnClickListener
{
    final MessageFragmentGroup group;

    MessageFragmentGroup$26(MessageFragmentGroup this$0)
    {
        this.group = this$0;
    }

    @Override
    public final void onClick(View view)
    {
        Intent intent;
        // Order matters: selection mode is left first, then an open overlay is closed. Only after
        // both does the screen finish.
        if (group.toolBarType != MessageFragmentGroup.ToolBarType.Normal)
        {
            this.group.exitSelectionMode();
            return;
        }
        if (this.group.hasOverlayOpen)
        {
            this.group.closeOverlay();
            return;
        }
        // The typed text is saved as this group's draft before finishing.
        if (this.group.messageInput != null)
            DraftStore.saveDraft(MessageFragmentGroup.groupId, this.group.messageInput.getText().toString());
        this.group.prepareToFinish();
        // The dashboard opens only when requested and not already open.
        if (this.group.openDashboardOnExit && !this.group.isDashboardOpen)
        {
            intent = new Intent(group.getActivity(), DashboardActivity.class);
            this.group.startActivity(intent);
        }
        this.group.getActivity().finish();
    }
}
