package com.elvalio.itelmobiledialer.network;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Gives classes outside the service (profile privacy settings) the running signalling provider,
 * which DialerService sets here once it has made one, so that their binary packets go to the
 * switch on the same socket as everything else.
 */
public final class ActiveSessionHolder {
    private static final ActiveSessionHolder INSTANCE = new ActiveSessionHolder();

    public volatile SIPProvider sipProvider;

    private ActiveSessionHolder() {
    }

    public static ActiveSessionHolder getInstance() {
        return INSTANCE;
    }

    /** Sends a packet to the switch; dropped while no provider runs. */
    public void sendPacket(byte[] buffer, int length) {
        SIPProvider provider = sipProvider;
        if (provider != null && provider.serverAddress != null) {
            provider.sendPacket(provider.serverAddress, buffer, length);
        }
    }
}
