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
        MessageFragment finalX = fragment;
        // An empty selection shows a toast and keeps selection mode on.
        if (finalX.selectedMessages.size() == 0) {
            AppLog.showToast(finalX.getString(R.string.pleaseSelectAtLeastOneMessageToDelete));
        } else {
            MessageStore.MessageQuery.getMessagesByCaller(finalX.selectedMessages.get(0));
            // Only the first selected message is quoted. The flag and id are static, so they are
            // shared across fragment instances.
            MessageFragment.quoteActive = true;
            MessageFragment.selectedMessage = finalX.selectedMessages.get(0);
            // The container is shown before the quote fragment is placed into messageQuoteHolder
            // under MessageBubbleFragment's tag.
            finalX.quoteContainer.setVisibility(View.VISIBLE);
            finalX.getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.messageQuoteHolder, MessageBubbleFragment.newInstance(MessageFragment.selectedMessage),
                            MessageBubbleFragment.getFragmentTag()).commit();
            finalX.exitSelectionMode();
        }
    }
}
