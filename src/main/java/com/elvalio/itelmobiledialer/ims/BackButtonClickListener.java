package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.DashboardActivity;

final class BackButtonClickListener implements View.OnClickListener {
    final MessageFragment fragment;

    BackButtonClickListener(MessageFragment finalX) {
        fragment = finalX;
    }

    @Override
    public final void onClick(View v) {
        MessageFragment finalX = fragment;
        // Back unwinds one level at a time: a non-normal toolbar first, then selection mode, and
        // only then does the conversation close.
        if (finalX.toolBarType != MessageFragment.ToolBarType.Normal) {
            finalX.exitSelectionMode();
        } else if (finalX.selectionMode) {
            finalX.exitSelectionMode();
        } else {
            // The draft is saved under the current caller number before closing, so typed text
            // survives leaving.
            if (finalX.messageInput != null) {
                String input = finalX.messageInput.getText().toString();
                DraftStore.saveDraft(MessageFragment.currentNumber, input);
            }

            finalX.closeConversation();

            // The dashboard is opened when this screen came from a notification and no dashboard
            // lies below it.
            if (finalX.openDashboardOnExit && !finalX.isDashboardOpen) {
                Intent dashboardIntent = new Intent(finalX.getActivity(), DashboardActivity.class);
                finalX.startActivity(dashboardIntent);
            }
            finalX.getActivity().finish();
        }
    }
}
