package com.elvalio.itelmobiledialer.ims;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the message input. Only the on-change callback does any work.
 */
final class MessageFragmentGroup$41 implements TextWatcher
{

    final MessageFragmentGroup group;

    MessageFragmentGroup$41(MessageFragmentGroup messagefragmentgroup)
    {
        this.group = messagefragmentgroup;
    }

    @Override
    public final void afterTextChanged(Editable editable)
    {
    }

    @Override
    public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }

    @Override
    public final void onTextChanged(CharSequence charsequence, int i, int j, int k)
    {
        // The latest text is stored before the two fragment calls, so both of them see the current
        // text.
        this.group.typedText = charsequence.toString();
        MessageFragmentGroup.access$11300(this.group);
        MessageFragmentGroup.access$11400(this.group);
    }
}
