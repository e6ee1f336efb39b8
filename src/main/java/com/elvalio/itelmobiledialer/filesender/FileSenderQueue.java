/*
 * Runs outgoing file transfers one at a time. enqueue saves a message record, appends it to queue
 * and wakes QueueWorker. The worker takes the head entry, sends a SIP file invite using the
 * entry's groupId as call id, and waits while sending is true. startSending, given the remote
 * address and port, builds a FileSender for that call id, binds a socket on a background thread
 * and starts the sender and receiver threads. The FileSender callbacks and handleSendError record
 * the outcome, remove the entry and call clearActiveCall, which wakes the worker for the next
 * file; this object's monitor guards queue and carries the wake-ups.
 */
package com.elvalio.itelmobiledialer.filesender;

import android.util.Log;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;

public final class FileSenderQueue {
    public SIPProvider sipProvider;
    /**
     * groupId of the entry whose invite was sent last, or empty when no transfer is active.
     */
    String activeCallId = "";
    /**
     * One FileSender per call id at most, removed when that sender reports success or failure.
     */
    HashMap<String, FileSender> activeSenders;
    final ArrayList<MessageEntry> queue;
    public QueueWorker queueWorker;
    /**
     * True from the invite until a result arrives; the worker polls it to hold back the next file.
     */
    volatile boolean sending = false;
    public volatile boolean running = false;

    public FileSenderQueue(SIPProvider sipProvider) {
        this.sipProvider = sipProvider;
        queue = new ArrayList<>();
        activeSenders = new HashMap<>();
        this.running = true;
        queueWorker = new QueueWorker();
        queueWorker.start();
    }

    /**
     * The record is saved through DataHelper before it is queued, so it exists with its sending
     * text before the worker sees it.
     */
    public final void enqueue(final String name, final String path) {
        MessageEntry messageEntry = new MessageEntry();
        messageEntry.groupName = path;
        messageEntry.timeStamp = System.currentTimeMillis();
        messageEntry.name = name;
        messageEntry.number = "";
        messageEntry.mode = 0;
        messageEntry.lookupKey = this.sipProvider.context.getString(R.string.sending_a_file);
        messageEntry.flags = 0;
        // The call id joins name, current time, a random number and the path's hash, so two
        // enqueues of the same file get different ids unless all parts match.
        messageEntry.groupId = name + String.valueOf(System.currentTimeMillis()) + NumberFormatter.getRandomNumber() + String.valueOf(path.hashCode());
        messageEntry.category = -1;

        DataHelper.getInstance(sipProvider.context).saveMessage(messageEntry);

        synchronized (FileSenderQueue.this) {
            queue.add(messageEntry);
        }
        Log.i("FileSenderQueue", "file added: " + messageEntry.name + " " + messageEntry.groupName + " " + messageEntry.groupId);

        try{
            // isAlive is false once a worker's run has returned, and a Thread cannot be started
            // twice, so a fresh QueueWorker is created instead.
            if(queueWorker == null || !queueWorker.isAlive()) {
                queueWorker = new QueueWorker();
                queueWorker.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // notify wakes the worker from its wait(5000) rather than leaving it to sit out the
        // timeout.
        synchronized (FileSenderQueue.this) {
            FileSenderQueue.this.notify();
        }
    }

    /**
     * Removes only the first entry whose groupId equals the id; an unknown id leaves the queue
     * unchanged.
     */
    final synchronized void removeFromQueue(String callID) {
        Log.i("FileSenderQueue", "removeFromFileQueue: " + callID);
        MessageEntry entry = null;
        for (MessageEntry message : this.queue) {
            if (message.groupId.equals(callID)) {
                entry = message;
                break;
            }
        }
        if (entry != null) {
            queue.remove(entry);
        }
    }

    public final String getActiveCallId() {
        Log.i("FileSenderQueue", "activeCallID : " + activeCallId);

        return activeCallId;
    }

    /**
     * Also the last step of each transfer: with sending false, the notify ends the worker's wait
     * on the current file so it moves on.
     */
    public final void clearActiveCall() {
        Log.i("FileSenderQueue", "processNextFile : ");
        sending = false;
        activeCallId = "";
        synchronized (FileSenderQueue.this) {
            FileSenderQueue.this.notify();
        }
    }

    /**
     * Does nothing when remoteAddress is null or a sender for callID already exists, so a repeated
     * call for the same id starts nothing. If the file is missing, the FileSender constructor
     * throws, which is caught below and no status is recorded.
     */
    public final void startSending(final int port, final InetSocketAddress remoteAddress, final String path, final String number, final String callID) {
        try {
            Log.i("FileSenderQueue", "startFileSending : callID: " + callID + " path: " + path);

            if (remoteAddress != null && activeSenders.get(callID) == null) {
                activeSenders.put(callID, new FileSender(path, port, remoteAddress, new FileSender.SendCallback() {
                    @Override
                    public final void onSent() {
                        Log.i("FileSenderQueue", "onFileSent : callID: " + callID);
                        try {
                            sending = false;

                            // The entry is removed before clearActiveCall wakes the worker, so the
                            // worker does not pick the same entry again.
                            FileSender fileSender = activeSenders.get(callID);
                            if (fileSender != null) {
                                fileSender.stop();
                                activeSenders.remove(callID);
                            }
                            DataHelper.getInstance(sipProvider.context).updateFileMessage(number, callID, 200, sipProvider.context.getString(R.string.file_sending_completed));
                            removeFromQueue(callID);
                            clearActiveCall();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public final void onFailed() {
                        Log.e("FileSenderQueue", "onFileSendingFailed : callID: " + callID);
                        try {
                            sending = false;
                            FileSender fileSender = activeSenders.get(callID);
                            if (fileSender != null) {
                                fileSender.stop();
                                activeSenders.remove(callID);
                                // endCall runs only while the sender is still registered, so a
                                // second failure report for the same id does not end the call
                                // again.
                                sipProvider.endCall(callID);
                            }
                            DataHelper.getInstance(sipProvider.context).updateFileMessage(number, callID, 404, sipProvider.context.getString(R.string.sorry_file_sending_failed));
                            removeFromQueue(callID);
                            clearActiveCall();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }));

                final FileSender fileSender = activeSenders.get(callID);

                // Socket binding and thread start run off the caller's thread, so status 100 is
                // recorded below, possibly before the socket exists.
                Thread filesender = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d("FileTransfer", "Creating and connecting socket");
                            // The base port is 30000 plus getRandomNumber() modulo 1000, and each
                            // failed bind tries the next port: with 123456 the tries are 30456,
                            // 30457 and onward.
                            int randPort = (NumberFormatter.getRandomNumber() % 1000) + 30000, counter = 0;
                            fileSender.socket = null;
                            // try successive ports until one can be bound
                            while (fileSender.socket == null) {
                                try {
                                    fileSender.socket = new DatagramSocket(counter++ + randPort);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            Log.i("FileTransfer", "Socket Created at : " + fileSender.socket.getLocalSocketAddress().toString());
                            // The 1000 ms timeout lets the receiver's blocking receive return each
                            // second so it can check its stop flags.
                            fileSender.socket.setSoTimeout(1000);

                            // The sender thread starts before receiverThread is assigned, and its
                            // cleanup checks receiverThread for null before joining.
                            Thread senderThread = new Thread(fileSender.new SenderThread(fileSender.file));
                            senderThread.start();

                            fileSender.receiverThread = new Thread(fileSender.new PacketReceiver());
                            fileSender.receiverThread.start();
                        } catch (Exception e) {
                            Log.e("FileTransfer37", "Socket exeption inside start sending function");
                            e.printStackTrace();
                        }
                    }
                });
                filesender.start();
                DataHelper.getInstance(sipProvider.context).updateFileMessage(number, callID, 100, sipProvider.context.getString(R.string.file_sending_started));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Failure path for errors reported outside a FileSender. It does not touch activeSenders.
     */
    public final void handleSendError(final String number, String reason, String callID) {
        Log.e("FileSenderQueue", "onFileSendingFailedForErrorMessage : callID: " + callID + " reason: " + reason);
        sending = false;
        removeFromQueue(callID);
        DataHelper.getInstance(sipProvider.context).updateFileMessage(number, callID, 404, sipProvider.context.getString(R.string.sorry_file_sending_failed));
        clearActiveCall();

    }

    /**
     * Handles one queue entry at a time and runs until running is cleared.
     */
    public final class QueueWorker extends Thread {
        QueueWorker() {
        }

        @Override
        public final void run() {

            while (FileSenderQueue.this.running) {
                synchronized (FileSenderQueue.this) {
                    // The 5-second timeout rechecks running even when no notify arrives.
                    while (FileSenderQueue.this.queue.size() == 0 && FileSenderQueue.this.running) {
                        try {
                            FileSenderQueue.this.wait(5000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if(!FileSenderQueue.this.running){
                    break;
                }

                if (FileSenderQueue.this.queue.size() > 0) {
                    // The head entry is read but not removed; only removeFromQueue takes it out.
                    // If a transfer ends without that removal, the same entry is invited again on
                    // the next round.
                    MessageEntry messageEntry = FileSenderQueue.this.queue.get(0);
                    FileSenderQueue.this.sending = true;
                    FileSenderQueue.this.activeCallId = messageEntry.groupId;

                    FileSenderQueue.this.sipProvider.sendFileInvite(new ByteArray(messageEntry.name), new SdpFileDescriptor(messageEntry.groupName), messageEntry.groupId, "");
                    Log.i("FileSenderQueue", "Sending invite message to: " + messageEntry.name + " " + messageEntry.groupName + " " + messageEntry.groupId);

                    // wait until the current file is finished or has failed
                    while (FileSenderQueue.this.sending && FileSenderQueue.this.running) {
                        synchronized (FileSenderQueue.this) {
                            try {
                                // The 1000 ms bound rechecks sending and running even if a notify
                                // is missed.
                                FileSenderQueue.this.wait(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

        }
    }
}
