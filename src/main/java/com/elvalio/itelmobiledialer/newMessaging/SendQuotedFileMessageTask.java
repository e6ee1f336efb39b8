/*
 * Holds the arguments of a quoted file message in final fields, so the send can be deferred and
 * run later through Runnable.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * The same as SendQuotedMessageTask, plus quotedFilePath. run passes everything to
 * IMMessageProcessor.sendQuotedFileMessage.
 */
public final class SendQuotedFileMessageTask implements Runnable {

    public final IMMessageProcessor processor;
    public final ByteArray content;
    public final String to;
    public final String from;
    /**
     * flag is forwarded as-is in the fifth position. Its meaning is left to sendQuotedFileMessage.
     */
    public final boolean flag;
    public final long timeStamp;
    public final int messageType;
    public final String quotedFrom;
    public final String quotedData;
    public final long quotedTime;
    public final String quotedId;
    public final String quotedFilePath;

    public SendQuotedFileMessageTask(IMMessageProcessor processor, ByteArray content, String to, String from, boolean flag, long timeStamp, int messageType, String quotedFrom, String quotedData, long quotedTime, String quotedId, String quotedFilePath) {
        this.processor = processor;
        // content is kept as the caller's own ByteArray. Changes made to it before run are what
        // gets sent.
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
        this.quotedFilePath = quotedFilePath;
    }

    @Override
    public final void run() {
        // Arguments follow constructor order, so any new field needs matching edits here, in the
        // constructor and in the field list.
        IMMessageProcessor.sendQuotedFileMessage(processor, content, to, from, flag, timeStamp, messageType, quotedFrom, quotedData, quotedTime, quotedId, quotedFilePath);
    }
}
