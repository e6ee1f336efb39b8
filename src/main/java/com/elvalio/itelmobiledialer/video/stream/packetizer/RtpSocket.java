/*
 * Builds RTP packets in one reusable buffer. The constructor fills the fixed header: version 2,
 * payload type 99, and a random SSRC in bytes 8 to 11. A caller copies the payload after the
 * 12-byte header, sets the marker, timestamp and sequence number, then calls sendPacket with the
 * total length. The marker is cleared after each send, so it must be set again for each packet
 * that needs it.
 */
package com.elvalio.itelmobiledialer.video.stream.packetizer;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.session.RtpSession;
import com.elvalio.itelmobiledialer.video.VideoSettings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Random;

/**
 A basic implementation of an RTP socket.
 */
final public class RtpSocket {
    private final byte[] tagBytes = {'e','o','p'};
    private String logTag = "RTPSocket";
    // RTP header fields
	private byte payloadType;
	/**
	 * As a short this wraps past 32767, but writeSequenceNumber masks each byte, so the value on
	 * the wire cycles from 0 to 65535.
	 */
	private short sequenceNumber;
	int timestamp;
	private int ssrc;

	byte[] packetBuffer;
    DatagramSocket socket;


	public RtpSocket() throws SocketException {
        socket = new DatagramSocket();

		sequenceNumber = 0;

		packetBuffer = new byte[1120];
        // Set the version. Set padding, extension, and csrc to zero.
        packetBuffer[0] = (byte) 0x80;
        // Set payload type
        payloadType = 99;
        packetBuffer[1] = payloadType;

        ssrc = (new Random()).nextInt();
        // Byte 8,9,10,11 are the SSRC
        packetBuffer[8] = (byte) ((ssrc >> 24) & 0xFF);
        packetBuffer[9] = (byte) ((ssrc >> 16) & 0xFF);
        packetBuffer[10] = (byte) ((ssrc >> 8) & 0xFF);
        packetBuffer[11] = (byte) (ssrc & 0xFF);
    }

    public final void setMarker() {
        packetBuffer[1] |= 1 << 7;
    }

    public final void writeSequenceNumber() {
        packetBuffer[3] = (byte) (sequenceNumber & 0xFF);
        packetBuffer[2] = (byte)((sequenceNumber >> 8) & 0xFF);
        sequenceNumber++;
    }

    public final void setTimestamp(long timestamp) {
        // The cast keeps the low 32 bits; callers pass elapsed milliseconds times 90, so 10
        // seconds gives 900000.
        this.timestamp = (int)(timestamp & 0xFFFFFFFF);

        packetBuffer[4] = (byte) ((this.timestamp >> 24) & 0xFF);
        packetBuffer[5] = (byte) ((this.timestamp >> 16) & 0xFF);
        packetBuffer[6] = (byte) ((this.timestamp >> 8) & 0xFF);
        packetBuffer[7] = (byte) (this.timestamp & 0xFF);
    }

    /** Sends the RTP packet over the network and clears the marker bit. */
	public final void sendPacket(int length) {
        DatagramPacket packet;
        packet =  new DatagramPacket(packetBuffer, length);
        packet.setSocketAddress(RtpSession.sharedRemoteAddress);

        Log.d(logTag, "sendVideoData: " + VideoSettings.sendVideoData
                + " SIPProvider.videoSocket: " + RtpSession.sharedSocket
                + (RtpSession.sharedSocket!=null ? " SIPProvider.videoSocket.isClosed(): "+ RtpSession.sharedSocket.isClosed():""));

        // Sends through RtpSession's shared socket, not the one opened in the constructor; if it
        // is null or closed, or sendVideoData is false, the packet is dropped after its sequence
        // number was already used.
        try {
            if (RtpSession.sharedSocket != null && !RtpSession.sharedSocket.isClosed()
                    && VideoSettings.sendVideoData) {
                RtpSession.sharedSocket.send(packet);
                Log.d(logTag, "Rtp sent using LocalVideoSocket: " + RtpSession.sharedSocket.getLocalSocketAddress()+" to :"+RtpSession.sharedRemoteAddress );
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        packetBuffer[1] &= ~0x80;
	}
}
