/*
 * Mutable holder for one message's details as handed to FailedMessageHandler, plus a retry
 * counter.
 */
package com.elvalio.itelmobiledialer.ims.messages;

import com.elvalio.itelmobiledialer.util.ByteArray;

public final class MessageInfo {

    public boolean isGroup;
    public String threadId;

    public int isEncrypted;
    public String callerId;
    public String filePath;
    public long date;
    public String groupId;
    public String number;
    public String label;
    public long timestamp;
    public String content;
    public ByteArray payload;
    /**
     * Package-private and never reset here, so the third allowRetry call returns false.
     */
    int attempts = 0;

    public int partCount;

    public int messageType;

    // Counts one more attempt; at most two are allowed.
    public boolean allowRetry() {

        attempts++;

        return attempts <= 2;
    }
}
