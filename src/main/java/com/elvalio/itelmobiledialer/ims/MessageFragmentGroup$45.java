package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Hides the top and bottom overlay parts but leaves the container as is.
 */
final class MessageFragmentGroup$45 implements Runnable
{
    final MessageFragmentGroup group;

    MessageFragmentGroup$45(MessageFragmentGroup this$0)
    {
        this.group = this$0;
    }

    @Override
    public final void run()
    {
        this.group.overlayBottom.setVisibility(View.GONE);
        this.group.overlayTop.setVisibility(View.GONE);
    }
}
