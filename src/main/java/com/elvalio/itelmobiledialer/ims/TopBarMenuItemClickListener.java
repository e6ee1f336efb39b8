/*
 * Routes top bar popup menu items to fragment actions: search, block, audio call, clear chat,
 * video call and view contacts. Every item, known or not, is reported as handled, because the
 * method returns true.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.az.teleport.R;

final class TopBarMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final MessageFragment fragment;

    TopBarMenuItemClickListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        // The nested negative checks act as a switch on the item id; an id that matches none of
        // the six falls through with no action.
        if (id != R.id.action_Search) {
            if (id != R.id.action_block) {
                if (id != R.id.action_call) {
                    if (id != R.id.action_clear_chat) {
                        if (id != R.id.action_video_call) {
                            if (id == R.id.action_view_contacts) {
                                fragment.viewContacts();
                            }
                        } else {
                            fragment.startCall("video");
                        }
                    } else {
                        fragment.clearChat();
                    }
                } else {
                    // The emoticon panel is closed only before an audio call, not before a video
                    // call.
                    if (fragment.emoticonPanel.getVisibility() == View.VISIBLE) {
                        fragment.toggleEmoticonPanel();
                    }
                    fragment.startCall("audio");
                }
            } else {
                fragment.blockContact();
            }
        } else {
            fragment.openSearch();
        }
        return true;
    }
}
