package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Hides the tooltip background and the second tooltip.
 */
final class MessageFragmentGroup$44 implements Runnable
{
    final MessageFragmentGroup group;

    MessageFragmentGroup$44(MessageFragmentGroup this$0)
    {
        this.group = this$0;
    }

    @Override
    public final void run()
    {
        this.group.tooltipBackground.setVisibility(View.GONE);
        this.group.secondTooltip.setVisibility(View.GONE);
    }
}
