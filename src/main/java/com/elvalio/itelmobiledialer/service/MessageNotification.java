package com.elvalio.itelmobiledialer.service;

/**
 * One unread chat message behind a notification: its text (what the notification line shows),
 * its message id, and the chat it belongs to (a number, or a group id with the sender).
 */
public final class MessageNotification {
    public String message;
    public final String callId;
    public final String chat;
    public final String sender;
    public final boolean isGroup;

    public MessageNotification(String message, String callId, String chat, String sender, boolean isGroup) {
        this.message = message;
        this.callId = callId;
        this.chat = chat;
        this.sender = sender;
        this.isGroup = isGroup;
    }

    @Override
    public String toString() {
        return message;
    }
}
