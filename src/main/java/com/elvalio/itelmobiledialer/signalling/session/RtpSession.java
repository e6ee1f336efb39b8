/*
 * Handles the media side of one call. It picks a local audio port and a video port, binds the
 * audio UDP socket, writes the SDP body that advertises those ports and codecs, and sends
 * keep-alive datagrams to the remote media addresses. The constructor binds the socket and then
 * creates the audio and video streams, so close() has to run to free them. Keep-alive uses two
 * steps: onPacketFrom sets keepAliveState to 1 once a packet comes from a known remote address,
 * and keepAliveIfDue then waits much longer between sends. The static fields are shared by every
 * session, and each new session resets several of them.
 */
package com.elvalio.itelmobiledialer.signalling.session;

import android.util.Log;

import com.elvalio.itelmobiledialer.media.AudioStream;
import com.elvalio.itelmobiledialer.media.VideoStream;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.video.VideoConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class RtpSession {
    public static boolean videoEnabled = true;
    public static volatile int defaultBufferSize = 264;
    public static volatile DatagramSocket sharedSocket;
    public static volatile InetSocketAddress sharedRemoteAddress;
    public static int keepAliveCount;
    public static int pendingRequests;
    /**
     * Payload numbers used for Opus and PCMA; the SDP code below writes its literals directly.
     */
    public static int opusPayload = 120;
    public static int pcmaPayload = 8;

    public int callType = 0;
    public volatile boolean sending;
    public volatile boolean receiving;
    public volatile boolean established;
    public volatile boolean active;
    /** Set while this call is on hold: the next SDP offers it as sendonly. */
    public volatile boolean sendHoldFlag;
    public volatile int payloadType;
    public int sequenceNumber = 0;
    public int timestampOffset = 0;
    public int videoPort = 0;
    public int audioPort = 0;
    public ByteArray packetBuffer = new ByteArray(16);
    public volatile DatagramSocket socket = null;
    public List<InetSocketAddress> candidates = new ArrayList<>();
    public List<InetSocketAddress> remoteAddresses = new ArrayList<>();
    public ArrayList<Integer> offeredPayloadTypes = new ArrayList<>();

    public CallSession session;
    private SIPProvider sipProvider;
    public AudioStream audioStream;
    public VideoStream videoStream;
    public int telephoneEventPayload;
    public volatile int selectedCodec;

    public volatile InetSocketAddress remoteAddress;
    public volatile int keepAliveState;
    public int keepAliveTicks;
    public long lastKeepAliveTime;

    public RtpSession(SIPProvider provider, CallSession session) {
        this.sipProvider = provider;
        this.session = session;
        telephoneEventPayload = 101;
        // G.711 A-law (8) is the default, the other side's SDP may settle on µ-law (0): AudioStream
        // carries only G.711, as no G.729 or Opus codec runs here. writeSdp reads selectedCodec to
        // choose the codec lines.
        selectedCodec = 8;

        // Pick random audio and video ports that do not clash with the SIP port or each other.
        audioPort = 4000 + (NumberFormatter.randomNumber() % 1000);
        // The port is 4000 plus a remainder by 1000. For example, a random value of 12345 gives
        // 4345. A new port is drawn until it differs from the SIP port.
        while (audioPort == sipProvider.sipPort)
            audioPort = 4000 + (NumberFormatter.randomNumber() % 1000);

        videoPort = 20000 + (NumberFormatter.randomNumber() % 10000);
        // The video port is drawn the same way from 20000 plus a remainder by 10000, and is
        // redrawn until it differs from both the SIP port and the audio port.
        while (videoPort == sipProvider.sipPort || videoPort == audioPort)
            videoPort = 20000 + (NumberFormatter.randomNumber() % 10000);

        // Each bind failure moves audioPort up by one and tries again, and the loop ends only when
        // a bind succeeds. audioPort then holds the port actually bound, which is the port
        // writeSdp advertises.
        while (socket == null) {
            try {
                socket = new DatagramSocket(audioPort);
            } catch (SocketException e) {
                audioPort++;
            }
        }

        // These counters are static, so building any new session resets them for every session.
        keepAliveCount = 0;
        pendingRequests = 0;
        // Wildcard address with port 0, used as a placeholder until a real remote address is
        // known.
        remoteAddress = new InetSocketAddress(0);
        sharedRemoteAddress = new InetSocketAddress(0);
        keepAliveState = 0;
        keepAliveTicks = 0;
        lastKeepAliveTime = 0L;

        // The streams are created last, after the ports are chosen and the socket is bound, and
        // each one receives this session.
        audioStream = new AudioStream(this.sipProvider, this);
        videoStream = new VideoStream(this.sipProvider, this);
    }

    /**
     * Each resource is set to null after it is released, so a second call does nothing. The socket
     * is closed before the streams are stopped and released.
     */
    public final void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        if (audioStream != null) {
            audioStream.stop();
            audioStream.release();
            audioStream = null;
        }
        if (videoStream != null) {
            videoStream.stop();
            videoStream.release();
            videoStream = null;
        }
    }

    public final void writeSdp(ByteArray sdp, boolean isHold, boolean isInitOffer) {
        sdp.append("v=0\r\no=- 22469580 22469580 IN IP4 ");
        sdp.append(sipProvider.localAddress);
        sdp.append("\r\ns=").append(sipProvider.sessionName).append("\r\nc=IN IP4 ");

        if (isHold)
            sdp.append("0.0.0.0").append("\r\n");
        else
            sdp.append(sipProvider.localAddress).append("\r\n");

        sdp.append("t=0 0\r\nm=audio ");
        sdp.append(audioPort);

        // There are three ways to choose codecs. With authorization set, only selectedCodec is
        // written and nothing is recorded; for 120 the payloadType field is written in place of
        // 120. With video enabled and statusCode 1, all four codecs are offered. Otherwise only
        // selectedCodec is written, and it is recorded in offeredPayloadTypes.
        if (session.authorization != null) {
            if (selectedCodec == 120) {
                sdp.append(" RTP/AVP ").append(payloadType).append(" 101").append("\r\n");
                sdp.append("a=rtpmap:").append(payloadType).append(" opus/48000/2").append("\r\n");
            } else if (selectedCodec == 9818) {
                sdp.append(" RTP/AVP ").append(9818).append(" 101").append("\r\n");
                sdp.append("a=rtpmap:").append(9818).append(" PCMAG729/8000").append("\r\n");
            } else if (selectedCodec == 9018) {
                sdp.append(" RTP/AVP ").append(9018).append(" 101").append("\r\n");
                sdp.append("a=rtpmap:").append(9018).append(" PCMUG729/8000").append("\r\n");
            } else if (selectedCodec == 8) {
                sdp.append(" RTP/AVP ").append(8).append(" 101").append("\r\n");
                sdp.append("a=rtpmap:").append(8).append(" PCMA/8000").append("\r\n");
            } else if (selectedCodec == 0) {
                sdp.append(" RTP/AVP ").append(0).append(" 101").append("\r\n");
                sdp.append("a=rtpmap:").append(0).append(" PCMU/8000").append("\r\n");
            } else if (selectedCodec == 18) {
                sdp.append(" RTP/AVP ").append(18).append(" 101").append("\r\n");
                // A nonzero audioSetting in the config names the payload G729; zero names it
                // G729a. The same rule is used in each G.729 branch below.
                if (SIPProvider.getConfig().audioSetting != 0) {
                    sdp.append("a=rtpmap:").append(18).append(" G729/8000").append("\r\n");
                } else {
                    sdp.append("a=rtpmap:").append(18).append(" G729a/8000").append("\r\n");
                }
            }
        } else if (videoEnabled && session.statusCode == 1) {
            // The order on the m= line is the order of preference offered: 120, 8, 0, 18, then the
            // telephone-event payload 101.
            sdp.append(" RTP/AVP ").append(120).append(" ").append(8).append(" ").append(0).append(" ").append(18).append(" ").append(101).append("\r\n");

            // Records what was offered so the answer can be matched against it later. Each call
            // adds to the list without clearing it first.
            offeredPayloadTypes.add(120);
            offeredPayloadTypes.add(8);
            offeredPayloadTypes.add(0);
            offeredPayloadTypes.add(18);

            sdp.append("a=rtpmap:").append(120).append(" opus/48000/2").append("\r\n");
            sdp.append("a=rtpmap:").append(8).append(" PCMA/8000").append("\r\n");
            sdp.append("a=rtpmap:").append(0).append(" PCMU/8000").append("\r\n");

            if (SIPProvider.getConfig().audioSetting != 0) {
                sdp.append("a=rtpmap:").append(18).append(" G729/8000").append("\r\n");
            } else {
                sdp.append("a=rtpmap:").append(18).append(" G729a/8000").append("\r\n");
            }
        } else if (selectedCodec == 120) {
            sdp.append(" RTP/AVP ").append(120).append(" ").append(101).append("\r\n");
            offeredPayloadTypes.add(120);
            sdp.append("a=rtpmap:").append(120).append(" opus/48000/2").append("\r\n");
        } else if (selectedCodec == 9818) {
            sdp.append(" RTP/AVP ").append(9818).append(" ").append(101).append("\r\n");
            offeredPayloadTypes.add(9818);
            sdp.append("a=rtpmap:").append(9818).append(" PCMAG729/8000").append("\r\n");
        } else if (selectedCodec == 9018) {
            sdp.append(" RTP/AVP ").append(9018).append(" ").append(101).append("\r\n");
            offeredPayloadTypes.add(9018);
            sdp.append("a=rtpmap:").append(9018).append(" PCMUG729/8000").append("\r\n");
        } else if (selectedCodec == 8) {
            sdp.append(" RTP/AVP ").append(8).append(" ").append(101).append("\r\n");
            offeredPayloadTypes.add(8);
            sdp.append("a=rtpmap:").append(8).append(" PCMA/8000").append("\r\n");
        } else if (selectedCodec == 0) {
            offeredPayloadTypes.add(0);
            sdp.append(" RTP/AVP ").append(0).append(" ").append(101).append("\r\n");
            sdp.append("a=rtpmap:").append(0).append(" PCMU/8000").append("\r\n");
        } else if (selectedCodec == 18) {
            offeredPayloadTypes.add(18);
            sdp.append(" RTP/AVP ").append(18).append(" ").append(101).append("\r\n");
            if (SIPProvider.getConfig().audioSetting != 0) {
                sdp.append("a=rtpmap:").append(18).append(" G729/8000").append("\r\n");
            } else {
                sdp.append("a=rtpmap:").append(18).append(" G729a/8000").append("\r\n");
            }
        }

        // The telephone-event lines for payload 101 and the ptime line are added whatever codec
        // branch ran. ptime is the outgoing frames per packet times 10 ms, so 2 frames gives
        // "a=ptime:20".
        sdp.append("a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15").append("\r\n");
        sdp.append("a=ptime:");
        sdp.append(SIPProvider.getConfig().OUTGOING_FRAME_PER_PACKET * 10);
        sdp.append("\r\n");

        Log.i("SIPProvider", "morgan video callType == CALLTYPE_VIDEO = " + (callType == 1) + " " + defaultBufferSize);

        // A video section, payload 99 as H.264 at 90000 Hz, is added only when video is enabled in
        // VideoConfig and this session's callType is 1.
        if (VideoConfig.enabled && callType == 1) {
            sdp.append("m=video ").append(videoPort).append(" RTP/AVP 99").append("\r\n");
            sdp.append("a=rtpmap:99 h264/90000").append("\r\n");
        }

        if (isHold) {
            if (isInitOffer)
                sdp.append("a=recvonly").append("\r\n");
            else
                sdp.append("a=sendonly").append("\r\n");
        } else {
            sdp.append("a=sendrecv").append("\r\n");
        }
    }

    /**
     * This does anything only while keepAliveState is 0. The remote address is compared with
     * equals, which checks both address and port, and the first match sets the state to 1 and
     * stops. Nothing in this class sets the state back to 0.
     */
    public final void onPacketFrom(SocketAddress remote) {
        if (keepAliveState == 0) {
            for (int i = 0; i < remoteAddresses.size(); i++) {
                if (remote.equals(remoteAddresses.get(i))) {
                    keepAliveState = 1;
                    return;
                }
            }
        }
    }

    public final void keepAliveIfDue() {
        if (remoteAddresses.size() > 0) {
            // Before any packet has been heard, the interval is 1000 ms. After that, nextInt(3)
            // gives 0 to 2, and adding 2 and multiplying by 15000 gives 30000, 45000 or 60000 ms.
            // The interval is drawn again on every call.
            long interval = (keepAliveState == 1) ? ((new Random()).nextInt(3) + 2) * 15000 : 1000;
            // lastKeepAliveTime starts at 0, so the first call with a remote address sends at
            // once.
            if (System.currentTimeMillis() - lastKeepAliveTime - interval >= 0) {
                sendKeepAlive();
                lastKeepAliveTime = System.currentTimeMillis();
            }
        }
    }

    // Sends a datagram of random bytes to every remote address.
    public final void sendKeepAlive() {
        Log.d("keep: ", "sending keep alive messages");
        for (int i = 0; i < remoteAddresses.size(); i++) {
            Random rand = new Random();
            // The length is 1 to 200 bytes, and each byte holds a value from 0 to 9.
            int len = rand.nextInt(200) + 1;
            byte[] data = new byte[len];
            for (int j = 0; j < len; j++)
                data[j] = (byte) new Random().nextInt(10);

            DatagramPacket packet = new DatagramPacket(data, len);
            packet.setSocketAddress(remoteAddresses.get(i));
            try {
                // Send errors are ignored so one failing address does not stop the rest. After
                // close() the socket is null, and the exception that causes is caught here as
                // well.
                socket.send(packet);
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
