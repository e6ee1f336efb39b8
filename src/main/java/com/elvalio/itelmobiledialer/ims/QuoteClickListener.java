/*
 * Starts quoting the first selected message. It stores the message in MessageFragment's static
 * quote fields, shows the quote container with a MessageBubbleFragment for that message, and then
 * leaves selection mode.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.xdatabase.MessageStore;

final class QuoteClickListener implements View.OnClickListener {
    final MessageFragment fragment;

    QuoteClickListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // With nothing selected, only a toast is shown.
        if (fragment.selectedMessages.size() == 0) {
            AppLog.showToast(fragment.getString(R.string.pleaseSelectAtLeastOneMessageToDelete));
        } else {
            MessageStore.MessageQuery.getMessagesByCaller(fragment.selectedMessages.get(0));
            MessageFragment.quoteActive = true;
            // Only the message at index 0 is quoted; any other selected messages are ignored.
            MessageFragment.selectedMessage = fragment.selectedMessages.get(0);
            // The container is shown before the quote fragment is placed into messageQuoteHolder
            // under MessageBubbleFragment's tag.
            fragment.quoteContainer.setVisibility(View.VISIBLE);
            fragment.getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.messageQuoteHolder, MessageBubbleFragment.newInstance(MessageFragment.selectedMessage),
                            MessageBubbleFragment.getFragmentTag()).commit();
            // Selection mode is exited only after selectedMessages.get(0) has been read for the
            // quote.
            fragment.exitSelectionMode();
        }
    }
}
