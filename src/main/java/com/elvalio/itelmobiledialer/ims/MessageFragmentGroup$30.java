package com.elvalio.itelmobiledialer.ims;

import android.view.MenuItem;

import androidx.appcompat.widget.v;

import com.az.teleport.R;

/**
 * Menu item handler for the search and delete actions.
 */
final class MessageFragmentGroup$30 implements v.a_2
{
    final MessageFragmentGroup group;

    MessageFragmentGroup$30(MessageFragmentGroup this$0)
    {
        this.group = this$0;
    }

    @Override
    public final boolean a(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_Search)
        {
            MessageFragmentGroup.access$11000(this.group);
        }
        else if (itemId == R.id.action_delete)
        {
            MessageFragmentGroup.access$10900(this.group);
        }
        // Returns true for every item, including ids it doesn't handle, so each click counts as
        // consumed.
        return true;
    }
}
