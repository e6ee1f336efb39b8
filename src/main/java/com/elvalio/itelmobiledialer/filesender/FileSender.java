/*
 * Sends one file over UDP in 1024-byte chunks grouped into segments of up to 32768 chunks, using
 * two threads that share this object's fields. SenderThread makes repeated passes over the current
 * segment's window, reading and sending chunks. PacketReceiver marks chunks acknowledged from
 * ACK_DATA packets. On a CONFIRMATION for the current segment it advances currentSegment and sets
 * ackReceived, so the sender moves to the next segment. The receiver stops at once if socket is
 * null or closed, so socket must be bound before the threads start. The transfer ends with onSent
 * once finished is set, or with onFailed after 30 seconds without any incoming packet.
 */
package com.elvalio.itelmobiledialer.filesender;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.security.MessageDigest;

public final class FileSender extends UdpSender {

    /**
     * Set by the receiver thread when the current segment is confirmed. The sender thread checks
     * it after each chunk to end its pass, and clears it when it moves its window to the next
     * segment.
     */
    boolean ackReceived = false;
    String fileHash;
    /**
     * Counts newly acknowledged chunk ids, one per id, not bytes. Acknowledgements for a chunk
     * already marked in the window do not add to it.
     */
    double bytesSent = 0;
    public boolean finished = false;
    /**
     * Last logged percentage, so progress is logged in steps rather than on every acknowledgement.
     */
    private int lastPercent = 0;
    SendCallback listener = null;
    /**
     * Backing array for ackPacket until the sender thread replaces the packet's data with each
     * built data packet.
     */
    private byte[] buffer = new byte[1400];
    /**
     * Time of the last received packet. The sender thread aborts when more than 30000 ms pass
     * without one, and it seeds this value when it starts.
     */
    long lastReceiveTime = 0;
    Thread receiverThread = null;

    /**
     * Throws FileNotFoundException when the path does not exist. Otherwise it splits the file
     * length into segment sizes and opens a chunk window on the current segment.
     */
    public FileSender(String filePath, int port, InetSocketAddress remoteAddress, SendCallback listener) throws FileNotFoundException {
        this.label = filePath;
        this.port = port;
        this.remoteAddress = remoteAddress;
        file = new File(this.label);
        this.listener = listener;
        if (!file.exists()) {
            throw new FileNotFoundException();
        }
        segmentSizes = splitSegments(file.length());
        this.window = new ChunkWindow(currentSegment, segmentSizes[currentSegment]);
        // MD5 of a fixed text, sent as the hash field of the first data packet
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update("yeah sure data".getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] resultByte = messageDigest.digest();

        Log.d("FileTransferS", "filesender bound port " + port + " dest address " + remoteAddress);
        ackPacket = new DatagramPacket(buffer, buffer.length);

        // Adding 0x100 before converting forces three hex digits, and substring(1) drops the
        // leading 1, so each byte gives exactly two digits: 0x0a becomes 0x10a, then "10a", then
        // "0a". A 16-byte MD5 digest thus yields 32 characters, the hash field length that
        // buildDataPacket writes.
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < resultByte.length; i++) {
            hexString.append(Integer.toString((resultByte[i] & 0xff) + 0x100, 16).substring(1));
        }
        fileHash = hexString.toString();
    }

    /**
     * The percentage is acknowledged chunks over countKilobytes(file.length()), rounded up. It is
     * logged only when it rose by more than 5 points or reached 100: with lastPercent at 10, 16 is
     * logged but 15 is not.
     */
    public final void updateProgress() {
        double i = Math.ceil((bytesSent / countKilobytes(file.length())) * 100.0);
        if (i - lastPercent > 5 || i == 100) {
            Log.d("FileTransfer", "progress percentage " + i);
            lastPercent = (int) i;
        }
    }

    public interface SendCallback {
        void onSent();

        void onFailed();
    }

    /**
     * Runs on receiverThread until finished is set or running is cleared, then calls onSent if the
     * loop ended with finished set.
     */
    final class PacketReceiver implements Runnable {

        PacketReceiver() {

        }

        @Override
        public final void run() {
            byte[] sendBuf = new byte[1024];
            DatagramPacket incomingPacket = new DatagramPacket(sendBuf, sendBuf.length);

            // The 1000 ms socket timeout makes receive throw about once a second, and the continue
            // below brings the loop back here to recheck running and finished.
            while (running && !finished) {
                try {
                    if (socket == null || socket.isClosed()) {
                        Log.e("FileTransfer37", "File sender PacketReceiver socket closed");
                        break;
                    }
                    socket.receive(incomingPacket);
                    // Any received packet counts as activity, not only acknowledgements, which
                    // keeps the sender's 30-second timeout from firing.
                    lastReceiveTime = System.currentTimeMillis();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("FileTransfer37", "PacketReceiver ACK - " + e.getMessage());
                    continue;
                }
                int payloadType = PayloadParser.getPayloadType(incomingPacket.getData());
                int payloadLength = PayloadParser.getPayloadLength(incomingPacket.getData());

                switch (payloadType) {
                    case PacketBuilder.ACK_DATA:
                        int[] buf = PayloadParser.parseAckDataPackets(payloadLength, incomingPacket.getData());
                        for (int x = 0; x < buf.length; x++) {
                            try {
                                // isReceived filters duplicates, so a chunk acknowledged twice is
                                // counted once. An exception for one id is logged and the
                                // remaining ids are still processed.
                                if (!window.isReceived(buf[x])) {
                                    window.markReceived(buf[x]);
                                    bytesSent++;
                                    updateProgress();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("FileTransfer", "The culprit acksequenceID " + buf[x]);
                            }
                        }
                        break;
                    case PacketBuilder.END_ACK:
                        break;
                    case PacketBuilder.ASK:
                        PayloadParser.parseAskPacket(payloadLength, incomingPacket.getData());
                        break;
                    case PacketBuilder.CONFIRMATION:
                        int sequenceId = PayloadParser.parseConfirmationPacket(payloadLength, incomingPacket.getData());
                        // Each segment spans 32768 chunk ids, so integer division gives the
                        // segment: id 70000 gives segment 2.
                        int segmentIndex = sequenceId / 32768;
                        Log.d("FileTransfer37", "Confirmation Segment Index " + segmentIndex + " mCurrentSegmentIndex " + currentSegment);
                        // A confirmation for any other segment, such as a late repeat for one
                        // already passed, changes no state but is still answered below.
                        if (segmentIndex == currentSegment) {
                            ackReceived = true;
                            // Raising currentSegment makes the sender thread switch its window to the
                            // next segment. ackReceived ends the sender's current pass.
                            currentSegment++;
                            Log.d("FileTransfer37", "mCurrentSegmentIndex after increment " + currentSegment + " mSegmentSizeArray Length " + segmentSizes.length);
                            // Passing the last index means every segment is confirmed: for a file
                            // with 3 segments, currentSegment reaching 3 sets finished.
                            if (currentSegment > (segmentSizes.length - 1)) {
                                Log.i("FileTransfer37", "File sending complete");
                                finished = true;
                            }
                        }
                        try {
                            Log.i("FileTransferS", "Creating ACK Confirmation");
                            byte[] buf2 = PacketBuilder.buildAckConfirmationPacket(sequenceId);
                            // The receive packet is reused for the reply, pointed at the reply
                            // bytes and the remote address.
                            incomingPacket.setData(buf2);
                            incomingPacket.setLength(buf2.length);
                            incomingPacket.setSocketAddress(remoteAddress);
                            send(incomingPacket);
                            // The final reply goes out four times in all, 20 ms apart, because
                            // this loop stops right after and later confirmations from the peer
                            // would go unanswered.
                            if (finished) {
                                Thread.sleep(20);
                                send(incomingPacket);
                                Thread.sleep(20);
                                send(incomingPacket);
                                Thread.sleep(20);
                                send(incomingPacket);
                                Log.i("FileTransferS", "Ack Confirmation sent for 4 time");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }

            }
            // onSent runs on this receiver thread, not on the sender thread.
            if(listener != null && finished){
                listener.onSent();
            }
            Log.i("FileTransferS", "Packet receiver thread stopped");
        }
    }

    /**
     * Reads chunks through its own RandomAccessFile. If opening fails, file stays null and each
     * seek in run throws into the inner catch.
     */
    final class SenderThread implements Runnable {
        private RandomAccessFile file;
        private boolean aborted = false;

        public SenderThread(File file) {
            try {
                this.file = new RandomAccessFile(file, "r");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void run() {
            byte buf[] = new byte[1024];
            // Starting the inactivity clock here gives the peer 30 seconds from the first send to
            // reply.
            lastReceiveTime = System.currentTimeMillis();
            try {
                // Trails currentSegment, which the receiver thread moves ahead.
                int segmentIndex = 0;
                while (true) {
                    if ((finished || !running) || currentSegment > (segmentSizes.length - 1)) {
                        break;
                    }
                    // Only this timeout sets aborted, so only it leads to onFailed. Other
                    // exceptions end the thread without a callback.
                    if (System.currentTimeMillis() - lastReceiveTime > 30000) {
                        aborted = true;
                        break;
                    }
                    // A zero window count on the last segment also ends the transfer, without
                    // waiting for its confirmation. The loop exits at the next check.
                    if (window.getCount() == 0 && currentSegment == (segmentSizes.length - 1)) {
                        finished = true;
                    }
                    // When the receiver has advanced currentSegment, the window is reset to that
                    // segment's size. ackReceived is cleared so the new pass is not cut short at
                    // once.
                    if (segmentIndex < currentSegment) {
                        window.reset(currentSegment, segmentSizes[currentSegment]);
                        segmentIndex = currentSegment;
                        ackReceived = false;
                    }

                    Log.d("FileTransfer37", "Segment index " + segmentIndex + " segment size " + segmentSizes[segmentIndex]);

                    // Each pass restarts from the window head, so chunks still outstanding are
                    // sent again until the segment is confirmed.
                    window.rewind();
                    int currentChunkIndex = window.getHead();
                    // Chunk ids are global: the segment index times 32768 plus the position within
                    // the window.
                    int segmentStart = segmentIndex * 32768;

                    while (true) {
                        try {
                            int read;
                            int chunkIndex = segmentStart + currentChunkIndex;
                            // A chunk's byte offset is its id times 1024: segment 1, position 5 is
                            // id 32773 at byte 33559552. The long cast keeps offsets past 2 GiB
                            // from overflowing int.
                            file.seek((long) chunkIndex * 1024);
                            read = file.read(buf);
                            // read returns -1 at or past the end of the file, and then nothing is
                            // sent for that position.
                            if (read > 0) {
                                byte[] buf2;
                                try {
                                    buf2 = PacketBuilder.buildDataPacket(chunkIndex, read, fileHash, buf);
                                    ackPacket.setData(buf2);
                                    ackPacket.setLength(buf2.length);
                                    ackPacket.setSocketAddress(remoteAddress);
                                    send(ackPacket);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.d("FileTransfer", "the current position which caused read count negative: " + currentChunkIndex);
                            }
                            // The 10 ms pause after each chunk limits sending to at most about 100
                            // chunks a second.
                            Thread.sleep(10);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        currentChunkIndex = window.next();
                        Log.d("FileTransfer", "Current position " + currentChunkIndex);

                        if (currentChunkIndex == -2 || ackReceived) {
                            break; // segment done or waiting for the receiver's confirmation
                        }
                    }
                }

            } catch (Exception e) {
                Log.d("FileTransfer", "Exception inside while loop of send -" + e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    // A transfer that is finished is never reported as failed, even if aborted was
                    // also set.
                    if (aborted && !finished) {
                        listener.onFailed();
                    }
                    if (file != null) file.close();
                    // After a finished transfer, wait for the receiver to send its last
                    // confirmation replies before the socket is closed.
                    if (finished && receiverThread != null) {
                        try {
                            receiverThread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Closing the socket also makes the receiver loop exit at its null-or-closed
                    // check.
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                    Log.i("FileTransferS", "File sender thread stopped");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Besides the superclass stop, clears running for both threads' loop checks and interrupts the
     * receiver thread.
     */
    @Override
    public final void stop() {
        super.stop();
        running = false;
        if (receiverThread != null) {
            receiverThread.interrupt();
        }
    }

}
