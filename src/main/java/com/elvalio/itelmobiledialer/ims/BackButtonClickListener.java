/*
 * Handles the back button. In a non-normal toolbar or in selection mode, it only leaves selection
 * mode. Otherwise it saves the typed text as the current number's draft, closes the conversation
 * and finishes the activity.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.DashboardActivity;

final class BackButtonClickListener implements View.OnClickListener {
    final MessageFragment fragment;

    BackButtonClickListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (fragment.toolBarType != MessageFragment.ToolBarType.Normal) {
            fragment.exitSelectionMode();
        } else if (fragment.selectionMode) {
            fragment.exitSelectionMode();
        } else {
            // The draft is saved before closeConversation runs, so the typed text is stored first;
            // this step is skipped when the input view is null.
            if (fragment.messageInput != null) {
                String input = fragment.messageInput.getText().toString();
                DraftStore.saveDraft(MessageFragment.currentNumber, input);
            }

            fragment.closeConversation();

            // The dashboard is opened when this screen came from a notification and no dashboard
            // lies below it.
            if (fragment.openDashboardOnExit && !fragment.isDashboardOpen) {
                Intent dashboardIntent = new Intent(fragment.getActivity(), DashboardActivity.class);
                fragment.startActivity(dashboardIntent);
            }
            // Finishing happens in both cases, after the dashboard has been started if one was
            // needed.
            fragment.getActivity().finish();
        }
    }
}
