/*
 * Base for packetizers that run on their own thread and take EncodedFrame objects from the given
 * queue. packetBuffer is the same array as the RtpSocket's buffer, so bytes a subclass copies at
 * headerLength land right after the RTP header. start launches a new thread on each call; stop
 * clears running and closes the socket.
 */
package com.elvalio.itelmobiledialer.video.stream.packetizer;

import com.elvalio.itelmobiledialer.util.ForegroundTracker;
import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;

import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

abstract public class VideoPacketizer implements Runnable {

    private final String logTag = "VideoPacketizer";
    protected int headerLength = 12; // for ssrc, sequence number , timestamp, V,P,X,CC,M,PT etc

	protected BlockingQueue<EncodedFrame> frameQueue;
	protected RtpSocket rtpSocket;
	protected long startTime;
	protected boolean running;
	protected int maxPacketSize;
	
	protected byte[] packetBuffer;
	
	public VideoPacketizer(BlockingQueue<EncodedFrame> queue) throws SocketException {
		maxPacketSize = 1100;
		rtpSocket = new RtpSocket();
		frameQueue = queue;
		packetBuffer = rtpSocket.packetBuffer;
	}

	public final void stop() {

		ForegroundTracker.videoStartTime = startTime;
		running = false;
		rtpSocket.socket.close();
	}

	public final void start() {

		// Starts the packetizer in a new thread
		new Thread(this).start();
	}

}
