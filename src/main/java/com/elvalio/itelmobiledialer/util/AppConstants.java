package com.elvalio.itelmobiledialer.util;

/**
 * Constants shared by the chat screens.
 */
public final class AppConstants {
    /** Label of the text the chats put on the clipboard. */
    public static final String CLIP_LABEL = "teleport_message";
    /** Same label as {@link #CLIP_LABEL}; the group chat's name for it. */
    public static final String clipLabel = CLIP_LABEL;

    private AppConstants() {
    }
}
