/*
 * Maps call IDs to their CallSession for the whole process. The registry is created lazily, using
 * double-checked locking on a volatile field. The provider passed to the first getInstance call is
 * the one every session uses, and later arguments are ignored. getOrCreate is the only shown place
 * that builds a CallSession, and remove drops the map entry without closing the session's
 * RtpSession.
 */
package com.elvalio.itelmobiledialer.signalling.session;

import android.text.TextUtils;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.concurrent.ConcurrentHashMap;

public class SessionRegistry {
    private static volatile SessionRegistry instance;
    public ConcurrentHashMap<String, CallSession> sessions = new ConcurrentHashMap<>();
    private SIPProvider provider;

    private SessionRegistry(SIPProvider provider) {
        this.provider = provider;
    }

    /**
     * The volatile field together with the second null check inside the lock means that two
     * threads racing here create only one registry.
     */
    public static SessionRegistry getInstance(SIPProvider provider) {
        if (instance == null) {
            synchronized (SessionRegistry.class) {
                if (instance == null)
                    instance = new SessionRegistry(provider);
            }
        }
        return instance;
    }

    /** The registry of the running provider. */
    public static SessionRegistry getInstance() {
        return getInstance(SIPProvider.getInstance());
    }

    /**
     * Returns null before the first getInstance call and never creates the registry.
     */
    public static SessionRegistry peekInstance() {
        return instance;
    }

    /**
     * Checking and inserting under the registry lock means two threads asking for the same new ID
     * get the same session, and only one socket is bound.
     */
    public final synchronized CallSession getOrCreate(String callId) {
        if (sessions.containsKey(callId))
            return sessions.get(callId);
        
        CallSession session = new CallSession(provider, callId);
        sessions.put(callId, session);
        return session;
    }

    public final synchronized CallSession find(String callId) {
        // Returns early for a null or empty ID, because ConcurrentHashMap.get throws on a null
        // key.
        if (TextUtils.isEmpty(callId))
            return null;
        return sessions.get(callId);
    }

    public final synchronized void remove(String callId) {
        sessions.remove(callId);
    }

    public final boolean contains(String callId) {
        return sessions.containsKey(callId);
    }

    /**
     * Returns 0 when the registry does not exist yet, when the ID is unknown, or when the session
     * has gone in the meantime. It never creates the registry.
     */
    public static int getCallType(String callId) {
        if (instance == null)
            return 0;
        
        if (!instance.contains(callId))
            return 0;
        
        CallSession session = instance.find(callId);
        if (session == null)
            return 0;
        return session.rtp.callType;
    }
}
