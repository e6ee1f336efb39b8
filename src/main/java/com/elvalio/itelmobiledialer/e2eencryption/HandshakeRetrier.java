package com.elvalio.itelmobiledialer.e2eencryption;

import java.net.DatagramPacket;

/**
 * One pending key request (a buddy's public key or a group's keys). KeyRegistry fills {@link #session}
 * when the switch answers; until then the retry task sends the request again, since it travels
 * over UDP and may be lost.
 */
public final class HandshakeRetrier {

    /** Requests sent after the first one before the request is given up. */
    static final int RETRIES = 3;

    /** Time between two requests. */
    static final long RETRY_INTERVAL_MS = 5000;

    final String buddyNumber;
    final String groupId;

    /** The keys received for this request. */
    public final KeyInfo session = new KeyInfo();

    public HandshakeRetrier(String buddyNumber, String groupId) {
        this.buddyNumber = buddyNumber;
        this.groupId = groupId;
        session.number = buddyNumber;
    }

    /** Re-sends the request until the key comes in (the thread is interrupted) or the retries are spent. */
    private void retry(String key, boolean group) {
        try {
            for (int i = 0; i < RETRIES; i++) {
                Thread.sleep(RETRY_INTERVAL_MS);
                byte[] arr = new byte[1000];
                int len = group ? KeyPacketSender.fillGroupKeyRequest(arr, groupId)
                        : KeyPacketSender.fillPublicKeyRequest(arr, buddyNumber);
                DatagramPacket d = new DatagramPacket(arr, len);
                d.setSocketAddress(KeyPacketSender.provider.serverAddress);
                KeyPacketSender.provider.sendPacket(d);
            }
            Thread.sleep(RETRY_INTERVAL_MS);
            // no answer: forget the request so that a later message asks again
            KeyRegistry.removePending(key);
        } catch (InterruptedException e) {
            // the key came in
        } catch (Exception e) {
            e.printStackTrace();
            KeyRegistry.removePending(key);
        } finally {
            SessionRegistry.pendingThreads.remove(key, Thread.currentThread());
        }
    }

    /** Retries a buddy's public key request. */
    public final class StreamRetryTask implements Runnable {
        @Override
        public void run() {
            retry(buddyNumber, false);
        }
    }

    /** Retries a group key request. */
    public final class DatagramRetryTask implements Runnable {
        @Override
        public void run() {
            retry(groupId, true);
        }
    }
}
