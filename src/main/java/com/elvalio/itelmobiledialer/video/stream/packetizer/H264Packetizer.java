package com.elvalio.itelmobiledialer.video.stream.packetizer;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ForegroundTracker;
import com.elvalio.itelmobiledialer.video.VideoSettings;
import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;

import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

/**
 * H.264 RTP packetizer.
 * A packetizer which send back sps and pps when and only when sends video key frame
 */
final public class H264Packetizer extends VideoPacketizer {
    private final String logTag = "H264Packetizer";

    /**
     * frameLength is set in run before each send and read by the send helpers, so they copy this
     * many bytes rather than buffer.length.
     */
    private int frameLength;
    public byte[] sps = null;
    public byte[] pps = null;
    private byte[] startCode = {0, 0, 0, 1};
    private int maxPayloadSize;

    public H264Packetizer(BlockingQueue<EncodedFrame> encodedH264Frames) throws SocketException {
        super(encodedH264Frames);

        // Leaves room for the two FU-A bytes: 1100 - 12 - 2 = 1086 payload bytes per packet.
        maxPayloadSize = maxPacketSize - headerLength - 2;
    }

    @Override
    public final synchronized void run() {
        try {
            // A positive shared start timestamp takes precedence over the clock; every RTP
            // timestamp is an offset from this value.
            startTime = VideoSettings.startTimestamp > 0L ? VideoSettings.startTimestamp : System.currentTimeMillis();

            Log.i(logTag, "setting startTime starting packetizer with new timetamp: " + startTime);

            ForegroundTracker.videoStartTime = startTime;

            running = true;
            // running is checked only after take() returns, so after stop() the loop ends once one
            // more frame arrives.
            while (running) {
                final EncodedFrame frame = frameQueue.take();
                if (frame.data != null) {

                    if((frameLength = frame.data.length) > 0){
                    if(frame.fromFfmpeg){
                        // ffmpeg data
                        Log.i("FFMPEG_ENCODER", "sending frame type: "+(frame.data[0] & 0x1F) + " isPacketMarked: "+frame.isPacketMarked);
                        // ffmpeg frames skip the SPS/PPS and fragmentation steps and carry their
                        // own marker flag.
                        sendNALUnitFFMPEGSingle(frame.data, frame.pts, frame.isPacketMarked);
                        continue;
                    }

                    int frameType = frame.data[0] & 0x1F;

                    // IDR frame: send SPS and PPS before it
                    if (frameType == 0x05) {
                        long pts = frame.pts;
                        if (sps != null && pps != null) {

                            // pts and startTime are milliseconds; times 90 gives the 90 kHz RTP
                            // clock, e.g. 40 ms after start becomes 3600.
                            rtpSocket.setTimestamp((pts - this.startTime) * 90);
                            // Offset 4 skips the 00 00 00 01 start code in front of each parameter
                            // set; SPS and PPS share the IDR timestamp and carry no marker.
                            System.arraycopy(sps, 4, packetBuffer, this.headerLength, sps.length - 4);
                            rtpSocket.writeSequenceNumber();
                            rtpSocket.sendPacket(this.headerLength + sps.length - 4);

                            System.arraycopy(pps, 4, packetBuffer, this.headerLength, pps.length - 4);
                            rtpSocket.writeSequenceNumber();
                            rtpSocket.sendPacket(this.headerLength + pps.length - 4);

                            Log.d(logTag,"SPS-PPS sending SPS: "+ String.format("%02X ", sps[0])+" PPS: "+String.format("%02X ", pps[0]));
                        }
                    }

                    // Frames under 1086 bytes fit one packet of at most 12 + 1085 = 1097 bytes;
                    // larger ones are split into FU-A fragments.
                    if (frameLength < maxPayloadSize) {
                        sendNALUnit(frame.data, frame.pts);
                    } else {
                        sendFragmentedNALUnit(frame.data, frame.pts);
                    }
                }
                }
            }

        } catch (Exception ex) {
            // Any exception ends the loop, so the packetizer thread stops for good.
            ex.printStackTrace();
        }
    }

    /**
     * Sends a NAL unit contained in the byte array buffer as a single marked RTP packet.
     *
     * @param buffer The byte array
     * @param pts    The presentation timestamp of the frame
     */
    private void sendNALUnit(byte[] buffer, long pts) {
        Log.d(logTag, "Sending single NALU " + String.format("%02X ", buffer[0]) + " length: " + buffer.length);
        System.arraycopy(buffer, 0, packetBuffer, this.headerLength, frameLength);
        rtpSocket.setMarker();
        rtpSocket.setTimestamp((pts - this.startTime) * 90);
        rtpSocket.writeSequenceNumber();
        rtpSocket.sendPacket(this.headerLength + frameLength);
    }

    /**
     * Sends a NAL unit contained in the byte array buffer.
     * <p>
     * The NAL unit is split into FU-A fragments (type 28).
     *
     * @param buffer The byte array
     * @param pts    The presentation timestamp of the frame
     */
    private void sendFragmentedNALUnit(byte[] buffer, long pts) {
        Log.d(logTag, "Sending single FragmentedNALU " + String.format("%02X ", buffer[0]) + " length: " + buffer.length);
        // The NAL header byte is not sent; "length - 1" bytes of data are split into chunks of at most "stepMax"
        int header = buffer[0];

        // Example: a 3000-byte NAL unit leaves 2999 bytes, so times = (2999 + 1085) / 1086 = 3,
        // with chunks of 1086, 1086 and 827.
        int length = frameLength - 1;

        int stepMax = maxPayloadSize;
        // Number of packets needed
        int times = (length + stepMax - 1) / stepMax;

        rtpSocket.setTimestamp((pts - startTime) * 90);
        // Set FU-A indicator
        packetBuffer[headerLength] = (byte) ((header & 0xE0) | 28);

        // The FU indicator keeps the F and NRI bits of the original header; it is written once
        // because the loop only rewrites bytes from headerLength + 1 on.
        for (int i = 0; i < times; i++) {

            int sum = (i == times - 1) ? length - i * stepMax : stepMax;
            // FU header: start bit, end bit and NAL unit type
            packetBuffer[headerLength + 1] = (byte) ((i != 0 ? 0 : 0x80) | (i != times - 1 ? 0 : 0x40) | (header & 0x1F));
            // Copy the data into the buffer
            System.arraycopy(buffer, stepMax * i + 1, packetBuffer, this.headerLength + 2, sum);
            // Only the last fragment is marked; sendPacket clears the marker again after every
            // packet.
            if (i == times - 1) rtpSocket.setMarker();

            // Write sequenceNumber
            rtpSocket.writeSequenceNumber();
            rtpSocket.sendPacket(2 + this.headerLength + sum);
        }
    }

    private void sendNALUnitFFMPEGSingle(byte[] buffer, long pts, boolean isPacketMarked) {
        Log.d(logTag, "Sending single FFMPEGSingleNALU " + String.format("%02X ", buffer[0]) + " length: " + buffer.length);
        System.arraycopy(buffer, 0, packetBuffer, this.headerLength, frameLength);
        if(isPacketMarked) rtpSocket.setMarker();
        rtpSocket.setTimestamp((pts - this.startTime) * 90L);
        rtpSocket.writeSequenceNumber();
        rtpSocket.sendPacket(this.headerLength + frameLength);

    }
}
