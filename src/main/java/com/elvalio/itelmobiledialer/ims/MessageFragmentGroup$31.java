package com.elvalio.itelmobiledialer.ims;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handler for the message input. It focuses the input, closes the bottom panel and asks for
 * the keyboard.
 */
final class MessageFragmentGroup$31 implements View.OnTouchListener
{

    final MessageFragmentGroup group;

    MessageFragmentGroup$31(MessageFragmentGroup messagefragmentgroup)
    {
        this.group = messagefragmentgroup;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent)
    {
        this.group.messageInput.requestFocus();
        MessageFragmentGroup.access$7700(this.group);
        if (this.group.bottomPanel.getVisibility() == 0)
            this.group.toggleBottomPanel();
        group.inputMethodManager.showSoftInput(this.group.messageInput, 0, new MessageFragmentGroup$31$1(this, this.group.handler));
        // Returning false lets the input also handle the touch normally.
        return false;
    }
}
