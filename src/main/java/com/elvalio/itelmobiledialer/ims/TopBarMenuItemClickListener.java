package com.elvalio.itelmobiledialer.ims;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.az.teleport.R;

/**
 * Routes each top-bar popup item to its fragment action. Ids that match none of them do nothing.
 */
final class TopBarMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final MessageFragment finalX;

    TopBarMenuItemClickListener(MessageFragment finalX) {
        this.finalX = finalX;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id != R.id.action_Search) {
            if (id != R.id.action_block) {
                if (id != R.id.action_call) {
                    if (id != R.id.action_clear_chat) {
                        if (id != R.id.action_video_call) {
                            if (id == R.id.action_view_contacts) {
                                MessageFragment.viewContacts(finalX);
                            }
                        } else {
                            MessageFragment.startCall(finalX, "video");
                        }
                    } else {
                        MessageFragment.clearChat(finalX);
                    }
                } else {
                    // Only the audio call hides the top bar first; the video call does not.
                    if (finalX.topBar.getVisibility() == View.VISIBLE) {
                        finalX.hideTopBar();
                    }
                    MessageFragment.startCall(finalX, "audio");
                }
            } else {
                MessageFragment.blockContact(finalX);
            }
        } else {
            MessageFragment.openSearch(finalX);
        }
        // Always reports the click as handled, even for ids that matched nothing.
        return true;
    }
}
