/*
 * Tracks incoming file transfers by call ID, with one FileReceiver per call. startReceiving
 * creates the receiver with a listener, starts it through ReceiverStarter on a new thread, and
 * saves a "receiving a file" message entry. The listener callbacks run on the receiver's thread.
 * They stop the receiver, update or delete the message rows, drop the map entry, and end the call
 * through the SIPProvider.
 */
package com.elvalio.itelmobiledialer.filesender;

import android.util.Log;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.ims.MessageFragment;
import com.elvalio.itelmobiledialer.ims.MessageFragmentGroup;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.InetSocketAddress;
import java.util.HashMap;

public final class FileReceiverQueue {

    public FileReceiverQueue(final SIPProvider mainService) {
        provider = mainService;
    }

    /**
     * Set to true when a transfer starts and to false in either callback.
     */
    boolean receiving = false;

    /**
     * An entry exists from startReceiving until a callback removes it, which is what hasReceiver
     * and the duplicate check report.
     */
    HashMap<String, FileReceiver> receivers
                                    = new HashMap<String, FileReceiver>();

    SIPProvider provider;

    public final boolean hasReceiver(String callID) {
        return receivers.containsKey(callID);
    }

    public final void startReceiving(final SdpFileDescriptor descriptor,
                                   final int port, final InetSocketAddress remoteAddress,
                                   final String number, final String callId) {
        // Without a remote address, no receiver is created and nothing is saved.
        if (remoteAddress != null) {
            // A second start for the same call ID is ignored while the first receiver is still in
            // the map.
            if (receivers.get(callId) != null) {
                return;
            }
            Log.i("FileReceiverQueue", "File receiving started :  CallID: " + callId);
            receiving = true;
            try {
                // If the FileReceiver constructor throws, put never happens and the outer catch
                // only logs the error.
                receivers.put(callId, new FileReceiver(descriptor, port,
                        remoteAddress, new FileReceiver.FileReceiveListener() {

                    @Override
                    public void onFileTransferFailed() {
                        Log.i("FileReceiverQueue", "onFileTransferFailed :  CallID: " + callId);
                        try {
                            receiving = false;
                            // The map lookup keeps the same call from being handled twice: once
                            // the entry is removed, later callbacks for this ID do nothing.
                            FileReceiver currentReceiver = receivers.get(callId);
                            if (currentReceiver != null) {
                                currentReceiver.stop();
                                // remove the message entry of the failed file
                                DataHelper dataHelper = DataHelper.getInstance(provider.context);
                                try {
                                    // Deletes message rows whose number and callerid columns match
                                    // this caller and call ID.
                                    int deleted = dataHelper.writableDatabase.delete("messages",
                                            "number=? and callerid = ?",
                                            new String[]{String.valueOf(number), String.valueOf(callId)});
                                    Log.d("DataHelper", "Deleted file entry for failed file for callid:" + callId);
                                    // Observers are notified only when at least one row was
                                    // removed.
                                    if (deleted > 0) {
                                        dataHelper.appContext.getContentResolver()
                                                .notifyChange(DataHelper.messagesUri, null);
                                        dataHelper.notifyDataChanged();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                receivers.remove(callId);
                                provider.endCall(callId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFileReceived() {
                        Log.i("FileReceiverQueue", "onFileReceived :  CallID: " + callId);
                        try {
                            receiving = false;
                            FileReceiver currentReceiver = receivers.get(callId);
                            if (currentReceiver != null) {
                                currentReceiver.stop();
                                // Marks the message for this number and call ID with status 200
                                // and the received-file text.
                                DataHelper.getInstance(provider.context).updateFileMessage(number,
                                        callId, 200, provider.context.getString(R.string.you_have_received_a_file));
                                receivers.remove(callId);
                                provider.endCall(callId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }));

                // ReceiverStarter binds the socket and starts the receiver's threads without
                // blocking the calling thread.
                final FileReceiver currentReceiver = receivers.get(callId);
                Thread starter = new Thread(new ReceiverStarter(currentReceiver));
                starter.start();
                MessageEntry mMessageEntry = new MessageEntry();
                // The message stores the local destination path, read back from the receiver just
                // created.
                mMessageEntry.groupName = receivers.get(callId).getFilePath();
                mMessageEntry.timeStamp = System.currentTimeMillis();
                mMessageEntry.name = number;
                // With number empty, the first test matches when the one-to-one view for this
                // caller is open. The second matches only when an open group view has an empty
                // current group ID.
                mMessageEntry.number = "";
                try {
                    if ((MessageFragment.isOpen && mMessageEntry.number.length() == 0
                            && mMessageEntry.name.equalsIgnoreCase(MessageFragment.currentNumber))
                            || (MessageFragmentGroup.isOpen && mMessageEntry.number
                            .equalsIgnoreCase(MessageFragmentGroup.currentGroupId))) {
                        // Mode 0 is used for a matching open view and 1 otherwise; any exception,
                        // such as a null caller number, falls back to 0.
                        mMessageEntry.mode = 0;
                    } else {
                        mMessageEntry.mode = 1;

                    }
                } catch (Exception ex) {
                    mMessageEntry.mode = 0;
                }
                mMessageEntry.lookupKey = provider.context.getString(R.string.receiving_a_file);
                mMessageEntry.flags = 1;
                mMessageEntry.groupId = callId;
                mMessageEntry.category = 2;
                DataHelper.getInstance(provider.context).saveMessage(mMessageEntry);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
