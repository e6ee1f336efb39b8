/*
 * Captures every argument of a quoted edit message in final fields at construction, so the send
 * can run later as a Runnable. run forwards them unchanged and in the same order to the static
 * IMMessageProcessor.sendQuotedEditMessage, with the stored processor first. Besides the quote
 * fields, it carries the edit details: the edit flag, the edit id, the edit timestamp, the edit
 * count and the call id.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.util.ByteArray;

public final class SendQuotedEditMessageTask implements Runnable {

    public final IMMessageProcessor processor;
    public final ByteArray content;
    public final String to;
    public final boolean isEdit;
    public final String from;
    public final String editId;
    public final int messageType;
    public final String callId;
    public final long timeStamp;
    public final long editTimeStamp;
    public final int editCount;
    public final String quotedFrom;
    public final String quotedData;
    public final String quotedFilePath;

    public SendQuotedEditMessageTask(IMMessageProcessor processor, ByteArray content, String to, boolean isEdit, String from, String editId, int messageType, String callId, long timeStamp, long editTimeStamp, int editCount, String quotedFrom, String quotedData, String quotedFilePath) {
        this.processor = processor;
        // The content reference is stored without a copy. Changing that ByteArray before run
        // executes changes what is sent.
        this.content = content;
        this.to = to;
        this.isEdit = isEdit;
        this.from = from;
        this.editId = editId;
        this.messageType = messageType;
        this.callId = callId;
        this.timeStamp = timeStamp;
        this.editTimeStamp = editTimeStamp;
        this.editCount = editCount;
        this.quotedFrom = quotedFrom;
        this.quotedData = quotedData;
        this.quotedFilePath = quotedFilePath;
    }

    @Override
    public final void run() {
        // Arguments follow constructor order. Adding a field means updating the field list, the
        // constructor and this call together.
        IMMessageProcessor.sendQuotedEditMessage(processor, content, to, isEdit, from, editId, messageType, callId, timeStamp, editTimeStamp, editCount, quotedFrom, quotedData, quotedFilePath);
    }
}
