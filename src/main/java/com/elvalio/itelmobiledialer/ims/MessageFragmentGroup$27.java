package com.elvalio.itelmobiledialer.ims;

import android.util.Log;
import android.view.View;

/**
 * Click handler for the top bar's more button.
 */
final class MessageFragmentGroup$27 implements  View.OnClickListener
{
    final MessageFragmentGroup group;
    MessageFragmentGroup$27(MessageFragmentGroup this$0)
    {
        this.group = this$0;
    }

    @Override
    public final void onClick(View view)
    {
        Log.d("MessageFragment", "topbar more button clicked");
        // The bottom panel is closed first if it is visible, and then the click is passed on.
        if (group.bottomPanel.getVisibility() == View.VISIBLE)
            group.toggleBottomPanel();
        MessageFragmentGroup.access$10600(group);
    }
}
