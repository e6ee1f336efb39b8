package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends quoted and edited instant messages off the caller's thread: DialerService takes the
 * request on the main thread, where Android forbids socket writes, so each send is queued as a
 * SendQuoted*Task on one worker thread (which also keeps the messages in the order asked) and
 * goes out through SIPProvider's send methods.
 */
public final class IMMessageProcessor {

    private static IMMessageProcessor instance;

    final SIPProvider sipProvider;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private IMMessageProcessor(SIPProvider sipProvider) {
        this.sipProvider = sipProvider;
    }

    /** The processor of the provider in use; a new provider (after a restart) gets a new one. */
    public static synchronized IMMessageProcessor getInstance(SIPProvider sipProvider) {
        if (instance == null || instance.sipProvider != sipProvider) {
            if (instance != null) {
                instance.worker.shutdown();
            }
            instance = new IMMessageProcessor(sipProvider);
        }
        return instance;
    }

    /** Queues a text reply quoting another message; callId is the id the reply is stored under. */
    public void sendQuoted(ByteArray content, String to, String callId, boolean isGroup, long timeStamp, int type,
                           String quotedFrom, String quotedData, long quotedTime, String quotedId) {
        worker.execute(new SendQuotedMessageTask(this, content, to, callId, isGroup, timeStamp, type, quotedFrom,
                quotedData, quotedTime, quotedId));
    }

    /** Queues a file link quoting another message; burnSeconds rides in the task's quotedTime. */
    public void sendQuotedFile(ByteArray content, String to, String callerId, boolean isGroup, long timeStamp,
                               int kind, String quotedFrom, String quotedData, long burnSeconds, String quotedId,
                               String fileUrl) {
        worker.execute(new SendQuotedFileMessageTask(this, content, to, callerId, isGroup, timeStamp, kind, quotedFrom,
                quotedData, burnSeconds, quotedId, fileUrl));
    }

    /** Queues a new text for a sent message that quotes another (editId names the edited one). */
    public void sendQuotedEdit(ByteArray content, String to, boolean isGroup, String from, String editId, int type,
                               String callId, long timeStamp, int editCount, String quotedFrom, String quotedData,
                               String quotedId) {
        worker.execute(new SendQuotedEditMessageTask(this, content, to, isGroup, from, editId, type, callId, timeStamp,
                System.currentTimeMillis(), editCount, quotedFrom, quotedData, quotedId));
    }

    /** Body of SendQuotedMessageTask. */
    static void sendQuotedMessage(IMMessageProcessor p, ByteArray content, String to, String callId, boolean isGroup,
                                  long timeStamp, int type, String quotedFrom, String quotedData, long quotedTime,
                                  String quotedId) {
        p.sipProvider.sendQuotedMessage(to, content.toString(), isGroup, type, new ByteArray(quotedData), quotedFrom,
                quotedId, "", callId);
    }

    /** Body of SendQuotedFileMessageTask: the file link goes with the encryption type in use. */
    static void sendQuotedFileMessage(IMMessageProcessor p, ByteArray content, String to, String callerId,
                                      boolean isGroup, long timeStamp, int kind, String quotedFrom, String quotedData,
                                      long burnSeconds, String quotedId, String fileUrl) {
        p.sipProvider.sendQuotedFileMessage(to, content.toString(), callerId, timeStamp, kind, isGroup,
                com.elvalio.itelmobiledialer.util.NumberFormatter.getDefaultMessageType(), new ByteArray(quotedData),
                quotedFrom, quotedId, "", fileUrl, burnSeconds);
    }

    /** Body of SendQuotedEditMessageTask. */
    static void sendQuotedEditMessage(IMMessageProcessor p, ByteArray content, String to, boolean isGroup, String from,
                                      String editId, int type, String callId, long timeStamp, long editTimeStamp,
                                      int editCount, String quotedFrom, String quotedData, String quotedId) {
        p.sipProvider.editQuotedMessage(to, content.toString(), editId, timeStamp, editCount, isGroup, type,
                new ByteArray(quotedData), quotedFrom, quotedId, "", null, callId);
    }
}
