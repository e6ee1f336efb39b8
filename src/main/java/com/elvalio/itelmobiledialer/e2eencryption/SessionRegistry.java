package com.elvalio.itelmobiledialer.e2eencryption;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Key-exchange state shared by the senders and the receiver of key packets: the retry thread
 * waiting for each buddy's or group's key (interrupted by KeyRegistry when the key arrives), and
 * this device's own key material, which decrypts one-to-one messages once it is known.
 * Not to be confused with signalling.session.SessionRegistry, which holds the call sessions.
 */
public final class SessionRegistry {

    /** Retry thread per buddy number or group id; a thread is removed when its key comes in. */
    public static final Map<String, Thread> pendingThreads = new ConcurrentHashMap<>();

    /** Own seed; null until this device has its key pair. */
    public static volatile String currentId;

    /** Own public key; null until this device has its key pair. */
    public static volatile String currentTag;

    private SessionRegistry() {
    }
}
