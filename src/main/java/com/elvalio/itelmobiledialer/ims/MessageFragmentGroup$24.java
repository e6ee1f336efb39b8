package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Hides the whole overlay: its container and both the top and bottom parts.
 */
final class MessageFragmentGroup$24 implements Runnable
{
    final MessageFragmentGroup group;

    MessageFragmentGroup$24(MessageFragmentGroup this$0)
    {
        this.group = this$0;
    }

    @Override
    public final void run()
    {
        this.group.overlayContainer.setVisibility(View.GONE);
        this.group.overlayTop.setVisibility(View.GONE);
        this.group.overlayBottom.setVisibility(View.GONE);
    }
}
