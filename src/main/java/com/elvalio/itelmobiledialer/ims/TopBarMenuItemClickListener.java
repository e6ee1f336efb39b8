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
                                finalX.viewContacts();
                            }
                        } else {
                            finalX.startCall("video");
                        }
                    } else {
                        finalX.clearChat();
                    }
                } else {
                    // Only the audio call hides the top bar first; the video call does not.
                    if (finalX.emoticonPanel.getVisibility() == View.VISIBLE) {
                        finalX.toggleEmoticonPanel();
                    }
                    finalX.startCall("audio");
                }
            } else {
                finalX.blockContact();
            }
        } else {
            finalX.openSearch();
        }
        // Always reports the click as handled, even for ids that matched nothing.
        return true;
    }
}
