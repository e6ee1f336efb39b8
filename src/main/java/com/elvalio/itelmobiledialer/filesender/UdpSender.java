package com.elvalio.itelmobiledialer.filesender;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Base for UDP file senders, holding the file, the socket, data and acknowledgement packets and a
 * ChunkWindow. Its helpers size a file into 1024-byte chunks grouped into segments of at most
 * 32768 chunks, which matches the window's id range. stop clears the public running flag, and send
 * transmits one packet, logging failures instead of throwing.
 */
public abstract  class UdpSender {

    protected File file;
    protected ChunkWindow window;
    protected DatagramSocket socket;
    protected DatagramPacket dataPacket;
    protected DatagramPacket ackPacket;
    protected InetSocketAddress remoteAddress;
    protected String label;
    /** Port the transfer was set up with (logged; the socket itself is bound by the queue). */
    protected int port;
    protected int[] segmentSizes;
    public boolean running = true;

    // Number of 1024-byte chunks, at least one
    protected static double countKilobytes(long size) {
        // For example, 2049 bytes gives 3 chunks, and an empty file still counts as one chunk.
        double chunks = Math.ceil(size / 1024.0);
        return chunks == 0 ? 1 : chunks;
    }

    // Splits the chunks into segments of up to 32768 chunks each
    protected static int[] splitSegments(long fileSize) {
        double numberOfChunks;

        Log.d("Mkhan", "Length " + fileSize);
        numberOfChunks = countKilobytes(fileSize);
        Log.d("Mkhan", "Number of total chunks " + numberOfChunks);

        // For example, 40000 chunks gives 2 segments, sized 32768 and 7232.
        double numberOfSegments = Math.ceil(numberOfChunks / 32768.0);
        numberOfSegments = (numberOfSegments == 0) ? 1 : numberOfSegments;

        int[] segmentSizes = new int[(int) numberOfSegments];
        int i;

        for (i = 0; i < numberOfSegments; i++) {
            if (i == numberOfSegments - 1) {
                segmentSizes[i] = (int) (numberOfChunks % 32768.0);
                // A zero remainder means the last segment is full; for example, exactly 65536
                // chunks gives two segments of 32768.
                if (segmentSizes[i] == 0) {
                    segmentSizes[i] = 32768;
                }
            } else {
                segmentSizes[i] = 32768;
            }

            Log.d("Mkhan", "segment number : " + i + "  segment size : " + segmentSizes[i]);
        }

        return segmentSizes;
    }

    /**
     * Index into segmentSizes of the segment being sent.
     */
    protected int currentSegment = 0;


    public void stop() {
        running = false;
    }

    protected void send(DatagramPacket packet) {
        // A missing packet or socket is logged and skipped, so the caller gets no error.
        if (packet == null || socket == null) {
            Log.w("Mkhan", "sendData: packet is null || mSocket is null");
            return;
        }
        try {
            Log.i("Mkhan", "Local Socket:" + socket.getLocalSocketAddress() + "" +
                    " & Remote Address: " + packet.getSocketAddress().toString() +
                    " PacketLength: " + packet.getLength());
            if (socket != null) {
                socket.send(packet);
            } else {
                Log.e("Mkhan", "Socket  null");
            }
        } catch (IOException e) {
            Log.e("Mkhan", "Exeption in sendData " + e);
            e.printStackTrace();
        }
    }
}
