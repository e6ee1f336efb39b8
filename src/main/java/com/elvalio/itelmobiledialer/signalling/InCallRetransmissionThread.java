package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resends in-dialog requests (call-forwarding INFO, REFER, MERGE) and instant messages (MESSAGE)
 * over UDP until the switch answers them or the retries run out, since a lost datagram would
 * otherwise leave the request unanswered. SIPProvider stops a request when a final reply with its
 * Call-ID arrives.
 */
public class InCallRetransmissionThread extends Thread {

    public enum State {INFO, REFER, MERGE, MESSAGE}

    /** Resend interval and count: 500 ms, doubling up to 4 s, seven sends in all (about 16 s). */
    static final long FIRST_INTERVAL_MS = 500;
    static final long MAX_INTERVAL_MS = 4000;
    static final int MAX_SENDS = 7;

    private final SIPProvider provider;
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    /** One request waiting for its reply. */
    static final class Pending {
        final byte[] data;
        final State state;
        int sends;
        long interval = FIRST_INTERVAL_MS;
        long nextSend;

        Pending(byte[] data, State state) {
            this.data = data;
            this.state = state;
        }
    }

    public InCallRetransmissionThread(SIPProvider provider) {
        super("InCallRetransmission");
        this.provider = provider;
        setDaemon(true);
    }

    /** Sends the request now and keeps resending it until stopRetransmission(callId). */
    public void startRetransmission(String callId, ByteArray message, State state) {
        if (callId == null) {
            return;
        }
        Pending p = new Pending(message.getBytes(), state);
        synchronized (p) {
            pending.put(callId, p);
            send(callId, p);
        }
        synchronized (this) {
            notifyAll();
        }
    }

    public void stopRetransmission(String callId) {
        if (callId != null) {
            pending.remove(callId);
        }
    }

    /** The state of the request still pending under this Call-ID, or null. */
    public State stateOf(String callId) {
        Pending p = callId == null ? null : pending.get(callId);
        return p == null ? null : p.state;
    }

    public void close() {
        running = false;
        interrupt();
    }

    private void send(String callId, Pending p) {
        p.sends++;
        p.nextSend = System.currentTimeMillis() + p.interval;
        p.interval = Math.min(p.interval * 2, MAX_INTERVAL_MS);
        provider.sendPacket(provider.serverAddress, p.data, p.data.length);
    }

    @Override
    public void run() {
        while (running) {
            long now = System.currentTimeMillis();
            for (Map.Entry<String, Pending> e : pending.entrySet()) {
                Pending p = e.getValue();
                synchronized (p) {
                    if (p.nextSend > now) {
                        continue;
                    }
                    if (p.sends >= MAX_SENDS) {
                        pending.remove(e.getKey());
                        provider.onRequestTimeout(e.getKey(), p.state);
                    } else {
                        send(e.getKey(), p);
                    }
                }
            }
            try {
                synchronized (this) {
                    wait(100);
                }
            } catch (InterruptedException ex) {
                return;
            }
        }
    }
}
