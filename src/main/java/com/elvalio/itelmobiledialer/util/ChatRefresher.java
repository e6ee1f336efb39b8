package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.xdatabase.UriConstants;

/**
 * Tells the chat list to reload: its loaders observe the messages URI. Called after message
 * rows change and when the missed-call or unseen-message counts move (missed calls are mirrored
 * into the chats).
 */
public final class ChatRefresher {
    private ChatRefresher() {
    }

    public static void refresh() {
        if (AppContext.context != null) {
            AppContext.context.getContentResolver().notifyChange(UriConstants.messagesUri, null);
        }
    }
}
