package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Hides the tooltip background and the first tooltip.
 */
final class MessageFragmentGroup$43 implements Runnable
{
    final MessageFragmentGroup group;

    MessageFragmentGroup$43(MessageFragmentGroup this$0)
    {
        this.group = this$0;
    }

    @Override
    public final void run()
    {
        this.group.tooltipBackground.setVisibility(View.GONE);
        this.group.firstTooltip.setVisibility(View.GONE);
    }
}
