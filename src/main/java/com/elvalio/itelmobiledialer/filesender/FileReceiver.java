/*
 * Receives one file over UDP from a remote peer and writes it to local storage, chunk by chunk.
 * The constructor picks the destination path, builds the request and acknowledgement packets, and
 * prepares the chunk window for the first segment. ReceiverStarter later supplies the socket,
 * starts keepAliveThread and runs PacketReceiver on receiverThread. PacketReceiver writes each
 * data chunk at its offset, acknowledges offsets in batches, sends a confirmation when a segment's
 * window empties, and moves to the next segment when the peer confirms it. Fields such as
 * currentSegment, complete, timeoutCount and keepAliveRunning are shared between these threads,
 * and the listener is told of success or failure from the receive loop's finally block.
 */
package com.elvalio.itelmobiledialer.filesender;

import android.os.Environment;
import android.util.Log;

import com.elvalio.itelmobiledialer.profile.ProfileImageHelper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Timer;

/**
 * <code>FileReceiver</code> is the receiver end of the file transfer. It
 * creates a receiver thread and keeps receiving data until transfer is
 * complete.
 */
public final class FileReceiver extends UdpSender {
    /**
     * <code>FileReceiveListener</code> notifies the listeners about the
     * failed/successful end of file transfer.
     */
    public interface FileReceiveListener {
        /**
         * Called from PacketReceiver's finally block when the transfer did not complete and ended
         * with an exception, 30 consecutive receive timeouts, or no destination file.
         */
        void onFileTransferFailed();

        /**
         * Called once the transfer is marked complete. This happens from the finally block or,
         * when the destination file is null, also from inside the loop.
         */
        void onFileReceived();
    }

    private long fileSize;
    private FileReceiveListener listener;
    private static int packetSize = 1024 + 256; // receive buffer size
    public boolean complete = false;
    /**
     * Counts distinct chunks written, not bytes; a chunk already marked in the window is not
     * counted again.
     */
    private double bytesReceived = 0;
    private int lastPercent = 0;

    /**
     * Creates new file receiver
     *
     * @param descriptor the descriptor of the file incoming
     * @param port       the UDP port to receive the file
     * @param address    the address of the remote client
     * @param listener   object to notify the status of file transfer
     */
    public FileReceiver(final SdpFileDescriptor descriptor, final int port,
                        final InetSocketAddress address, final FileReceiveListener listener) {
        this.listener = listener;
        // Throws NumberFormatException if the descriptor's size is not a decimal number, in which
        // case no receiver is created.
        fileSize = Long.parseLong(descriptor.fileSize);
        label = descriptor.fileName;
        final File destFolder = ProfileImageHelper.getReceivedMediaDirectory();
        // getName keeps only the last path element of the sender's name, so a name like
        // "dir/a.jpg" is stored as "a.jpg" inside the chosen folder.
        final String destName = new File(String.valueOf(descriptor.fileName)).getName();
        // Falls back to the external storage root when the received-media directory does not exist
        // as a directory.
        if (destFolder.isDirectory()) {
            file = new File(destFolder, destName);
        } else {
            file = new File(Environment.getExternalStorageDirectory(), destName);
        }
        Log.d("MKhan", "Receiving file path: " + file.getAbsolutePath());

        this.port = port;
        remoteAddress = address;
        // Field initialisers run before this constructor body, so requestBuffer already holds its
        // two zero bytes. This packet is what the keep-alive thread and the timeout path send to
        // the remote address.
        dataPacket = new DatagramPacket(requestBuffer, requestBuffer.length);
        dataPacket.setSocketAddress(remoteAddress);
        // The 1400-byte buffer is only a starting value; every acknowledgement replaces the data
        // and length with a freshly built packet.
        ackPacket = new DatagramPacket(packetBuffer, packetBuffer.length);
        // segmentSizes[i] is used below as the number of chunks in segment i, both for the window
        // and for the last offset of that segment.
        segmentSizes = splitSegments(fileSize);
        window = new ChunkWindow(currentSegment, segmentSizes[currentSegment]);
        Log.d("Mkhan", "filereceiver bound port " + port + " dest address " + address);
    }

    /**
     * Returns the path of file being received.
     *
     * @return the path, or <code>null</code> if there is no destination file
     */
    public final String getFilePath() {
        if (file != null) {
            return file.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * Updates local progress of the file transfer.
     */
    public final void updateProgress() {
        // Example: if countKilobytes(fileSize) gives 640 and 32 new chunks have arrived, 32 / 640
        // * 100 = 5 and ceil gives 5. Since 5 - 0 is not above 5, lastPercent stays 0 until the
        // figure reaches 6 or 100.
        double currentPercent = Math.ceil(bytesReceived / countKilobytes(fileSize) * 100.0);
        Log.d("Mkhan", "progress percentage " + currentPercent);
        if (currentPercent - lastPercent > 5 || currentPercent == 100) {
            lastPercent = (int) currentPercent;
        }
    }

    /**
     * Set by ReceiverStarter; stop() interrupts it only if it has been set.
     */
    Thread receiverThread = null;

    private byte[] requestBuffer = {0, 0};
    private byte[] packetBuffer = new byte[1400];

    /**
     * <code>ChunkData</code> contains the payload of an incoming 'Data'
     * packet.
     */
    public static final class ChunkData {
        /**
         * relative <code>offset</code> of the current data chunk
         */
        public int offset = 0;
        /**
         * data buffer containing the chunk (only 'Data' payload, headers
         * excluded)
         */
        public byte[] data;
        public String text = null;
    }

    /**
     * Continuously receives new data chunks and writes them to the
     * destination file.
     */
    final class PacketReceiver implements Runnable {

        private File destination;
        private RandomAccessFile mRandDestFile;
        /**
         * Slot in mReceivedChunks where the next offset is stored; it wraps from 9 back to 0.
         */
        private int mChunkIndex = 0;
        /**
         * Holds up to ten recent chunk offsets for the next acknowledgement.
         */
        private int[] mReceivedChunks = new int[10];

        public PacketReceiver(File destination) {
            this.destination = destination;
            try {
                // "rw" creates the file if it is absent, and setLength(0) drops any older contents
                // of a file with the same name, so stale bytes past the new end do not remain.
                mRandDestFile = new RandomAccessFile(destination, "rw");
                mRandDestFile.setLength(0);

            } catch (Exception e) {
                // On failure mRandDestFile stays null, so run() stops on its first iteration and
                // reports failure from the finally block.
                Log.w("MKhan", "Could not create destination file : " + e.getMessage());
                e.printStackTrace();
            }
        }

        // receives packets until the transfer completes, stops or times out
        @Override
        public final void run() {

            ChunkData dataChunk;
            byte[] buffer = new byte[packetSize];
            final DatagramPacket packet = new DatagramPacket(buffer, packetSize);
            // Segment the window was last set up for; the window is reset only after
            // currentSegment has moved beyond it following a confirmation.
            int currenTransid = 0;
            boolean failed = false;

            try {
                // The loop ends when running is cleared, either by a final confirmation or by
                // stop(). It also ends after 30 consecutive one-second receive timeouts, about 30
                // seconds of silence.
                while (running && timeoutCount < 30) {

                    // Reached only when the destination file could not be opened; the branch stops
                    // keep-alive traffic and leaves the loop.
                    if (mRandDestFile == null) {

                        if (complete) {
                            listener.onFileReceived();
                        }
                        keepAliveRunning = false;
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        Log.d("MKhan", "mRandDestFile is null. Stopping file receiving.");
                        break;
                    }

                    // initialize the new ChunkWindow //
                    if (currenTransid < currentSegment
                            && currentSegment < segmentSizes.length) {
                        window.reset(currentSegment, segmentSizes[currentSegment]);
                        currenTransid = currentSegment;
                    }
                    // wait for receiving the data

                    try {
                        Log.d("MKhan", "Waiting for receiving data");
                        socket.receive(packet);
                        // The first packet from the peer stops the keep-alive thread and cancels
                        // the 5-second timer, and every received packet clears the timeout count.
                        keepAliveRunning = false;
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        timeoutCount = 0;
                    } catch (SocketTimeoutException timeEx) {
                        try {
                            // Each timeout counts toward the 30-timeout limit, and the two-byte
                            // request packet is resent before waiting again.
                            timeoutCount++;
                            send(dataPacket);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        Log.e("Mkhan37", "FileReceiver sending dummy data - " + timeEx.getMessage());
                        continue;
                    } catch (IOException e) {
                        // Other I/O errors do not count toward the limit; the loop simply waits
                        // again.
                        e.printStackTrace();
                        Log.e("Mkhan37", "FileReceiver PacketReceiver Socket receive function - " + e.getMessage());
                        continue;
                    }

                    int payloadType = PayloadParser.getPayloadType(packet.getData());
                    int payloadLen = PayloadParser.getPayloadLength(packet.getData());

                    switch (payloadType) {
                        case 1: // data packet
                            // Data that arrives after the last segment has been confirmed is
                            // ignored.
                            if (currentSegment < segmentSizes.length) {
                                dataChunk = PayloadParser.parseDataPacket(payloadLen, packet.getData());

                                // each segment spans 32768 chunk offsets
                                if (currentSegment == dataChunk.offset / 32768) {
                                    // Example: offset 32770 / 32768 = 1, so that chunk is accepted
                                    // only while currentSegment is 1. Chunks belonging to other
                                    // segments are neither stored nor acknowledged, and the
                                    // accepted offset joins the batch for the next
                                    // acknowledgement.
                                    mReceivedChunks[mChunkIndex] = dataChunk.offset;
                                    // The tenth offset completes a batch, so all ten are
                                    // acknowledged together.
                                    if (mChunkIndex == 9) {
                                        try {
                                            byte[] buf = PacketBuilder.buildAckPacket(
                                                    mReceivedChunks, 10);
                                            ackPacket.setData(buf);
                                            ackPacket.setLength(buf.length);
                                            ackPacket.setSocketAddress(remoteAddress);
                                            send(ackPacket);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // Before the batch is full, a partial acknowledgement of
                                        // the offsets gathered so far is sent once
                                        // window.getCount() is no larger than that number. The
                                        // last chunks of a segment therefore do not wait for a
                                        // full batch of ten.
                                        if (window.getCount() <= mChunkIndex + 1) {
                                            try {
                                                byte[] buf = PacketBuilder.buildAckPacket(
                                                        mReceivedChunks, mChunkIndex + 1);
                                                ackPacket.setData(buf);
                                                ackPacket.setLength(buf.length);
                                                ackPacket.setSocketAddress(remoteAddress);
                                                send(ackPacket);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // Advances around the ten-slot ring, so 9 wraps to 0 after a
                                    // full batch.
                                    mChunkIndex++;
                                    mChunkIndex = mChunkIndex % 10;
                                    // A repeated offset is written to the file again but does not
                                    // count twice toward progress.
                                    if (!window.isReceived(dataChunk.offset)) {
                                        window.markReceived(dataChunk.offset);
                                        bytesReceived++;
                                        updateProgress();
                                    }

                                    try {
                                        if (mRandDestFile != null) {
                                            // Each offset maps to a 1024-byte slot; for example,
                                            // offset 32770 is written starting at byte 33,556,480.
                                            mRandDestFile.seek((long) dataChunk.offset * 1024);
                                            mRandDestFile.write(dataChunk.data);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.e("Mkhan", "Unable to write file " + e.getMessage());
                                        // Rethrown so the outer catch marks the transfer as
                                        // failed.
                                        throw e;
                                    }
                                }
                                // if window is empty, send confirmation packet
                                if (window.getCount() == 0) {
                                    // x - 1 is the last chunk offset of the segment: for segment 1
                                    // with 100 chunks, 1 * 32768 + 100 - 1 = 32867.
                                    int x = currentSegment * 32768 + segmentSizes[currentSegment];
                                    try {
                                        byte buf[] = PacketBuilder.buildConfirmationPacket(x - 1);
                                        ackPacket.setData(buf);
                                        ackPacket.setLength(buf.length);
                                        ackPacket.setSocketAddress(remoteAddress);
                                        send(ackPacket);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }

                                    // For the last segment, the transfer is marked complete here
                                    // and the same confirmation is sent three more times after
                                    // pauses of 20, 40 and 80 ms, so one lost datagram does not
                                    // leave the peer waiting. The loop still runs until the peer's
                                    // confirmation arrives or the timeout limit is hit.
                                    if (currentSegment == segmentSizes.length - 1) {

                                        try {
                                            complete = true;
                                            Thread.sleep(20);
                                            send(ackPacket);
                                            Thread.sleep(40);
                                            send(ackPacket);
                                            Thread.sleep(80);
                                            send(ackPacket);
                                        } catch (Exception exc) {
                                            exc.printStackTrace();
                                        }

                                    }
                                }
                            }
                            break;
                        case 6: // confirmation packet
                            int offset = PayloadParser.parseAckConfirmationPacket(payloadLen,
                                    packet.getData());

                            // A confirmation whose offset falls in the current segment moves on to
                            // the next one. For example, offset 32867 / 32768 = 1 advances segment
                            // 1 to 2, and the window is reset at the top of the loop.
                            if (offset / 32768 == currentSegment) {

                                currentSegment++;
                                // Past the last segment, running is cleared so the loop exits and
                                // the finally block reports success.
                                if (currentSegment > segmentSizes.length - 1) {
                                    Log.d("Mkhan37", "File receive complete");
                                    complete = true;
                                    running = false;

                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception ex) {
                Log.e("Mkhan", "Exception inside while loop of receive : " + ex.getMessage());
                ex.printStackTrace();
                failed = true;
            } finally {
                try {
                    // Completion takes precedence, so a transfer whose last segment emptied is
                    // reported as received even if the loop then ended by timeouts. A stop() with
                    // no completion, exception, timeout limit or missing file reports nothing.
                    if (complete) {
                        listener.onFileReceived();
                    } else if (failed || timeoutCount >= 30 || mRandDestFile == null) {
                        listener.onFileTransferFailed();
                    }
                    if (mRandDestFile != null)
                        mRandDestFile.close();

                    // The socket is closed and cleared here, so this thread owns the socket
                    // ReceiverStarter created once the loop ends.
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }

                    Log.i("MKhan", "File receiver thread stopped");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Cleared by the first received packet, by the 5-second timer, or when the destination file is
     * missing; the keep-alive loop checks it before each send.
     */
    boolean keepAliveRunning = true;
    Timer timer = null;
    /**
     * Consecutive receive timeouts; every received packet resets it to 0.
     */
    private int timeoutCount = 0;
    /**
     * A Thread object can be started only once, so each FileReceiver supports a single
     * ReceiverStarter run.
     */
    Thread keepAliveThread = new Thread(new Runnable() {

        @Override
        public void run() {
            // Sends the request packet every 50 ms while the flag is set; send errors are logged
            // and the loop continues.
            while (keepAliveRunning) {
                try {
                    send(dataPacket);
                    Thread.sleep(50);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    });

    /**
     * Clears running and interrupts the receiver thread. The loop sees the cleared flag at the
     * latest when the current receive returns or hits its one-second timeout.
     */
    @Override
    public final void stop() {
        super.stop();
        running = false;
        if (receiverThread != null)

            receiverThread.interrupt();

    }
}
