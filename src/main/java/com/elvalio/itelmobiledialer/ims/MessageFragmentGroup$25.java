package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Click handler that only forwards to the enclosing fragment.
 */
final class MessageFragmentGroup$25 implements  View.OnClickListener
{
    final MessageFragmentGroup group;

    MessageFragmentGroup$25(MessageFragmentGroup this$0)
    {
        this.group = this$0;
    }

    @Override
    public final void onClick(View view)
    {
        MessageFragmentGroup.access$10500(this.group);
    }
}
