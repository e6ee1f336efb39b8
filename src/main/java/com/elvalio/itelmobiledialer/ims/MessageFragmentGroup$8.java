package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.AppLog;

/**
 * Click handler that starts quoting the first selected message.
 */
final class MessageFragmentGroup$8 implements  View.OnClickListener
{
    final MessageFragmentGroup group;

    MessageFragmentGroup$8(MessageFragmentGroup this$0)
    {
        this.group = this$0;
    }

    @Override
    public final void onClick(View v)
    {
        // An empty selection stops here. The toast reuses the delete-prompt string.
        if (this.group.selectedMessageIds.size() == 0)
        {
            AppLog.showToast(this.group.getString(R.string.pleaseSelectAtLeastOneMessageToDelete));
            return;
        }
        // The quote state lives in static fields, so every instance of the fragment shares it.
        MessageFragmentGroup.isQuoting = true;
        // Only the first selected id is quoted, even when more are selected.
        MessageFragmentGroup.quotedMessageId = this.group.selectedMessageIds.get(0);
        this.group.quoteHolder.setVisibility(View.VISIBLE);
        this.group.getActivity()
                .getSupportFragmentManager()
                .a()
                .b(R.id.messageQuoteHolder, QuoteFragments.newInstance(MessageFragmentGroup.quotedMessageId), QuoteFragments.getFragmentTag())
                .b();
        this.group.exitSelectionMode();
    }
}
