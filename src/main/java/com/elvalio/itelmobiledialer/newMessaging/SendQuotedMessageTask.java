/*
 * Stores the arguments of a quoted text message in final fields when constructed. This lets the
 * send be deferred and executed later through Runnable.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * Captures the arguments of a quoted text message. When run, it passes them unchanged to
 * IMMessageProcessor.sendQuotedMessage.
 */
public final class SendQuotedMessageTask implements Runnable {

    public final IMMessageProcessor processor;
    public final ByteArray content;
    public final String to;
    public final String from;
    /**
     * flag is passed on unchanged in the fifth position, and sendQuotedMessage decides what it
     * means.
     */
    public final boolean flag;
    public final long timeStamp;
    public final int messageType;
    public final String quotedFrom;
    public final String quotedData;
    public final long quotedTime;
    public final String quotedId;

    public SendQuotedMessageTask(IMMessageProcessor processor, ByteArray content, String to, String from, boolean flag, long timeStamp, int messageType, String quotedFrom, String quotedData, long quotedTime, String quotedId) {
        this.processor = processor;
        // The ByteArray is kept by reference, so edits made to it before run alter the sent
        // content.
        this.content = content;
        this.to = to;
        this.from = from;
        this.flag = flag;
        this.timeStamp = timeStamp;
        this.messageType = messageType;
        this.quotedFrom = quotedFrom;
        this.quotedData = quotedData;
        this.quotedTime = quotedTime;
        this.quotedId = quotedId;
    }

    @Override
    public final void run() {
        // The order here must stay aligned with the constructor and with sendQuotedMessage's
        // parameters.
        IMMessageProcessor.sendQuotedMessage(processor, content, to, from, flag, timeStamp, messageType, quotedFrom, quotedData, quotedTime, quotedId);
    }
}
