package com.elvalio.itelmobiledialer.signalling;

import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The switch configuration that SIPProvider.getConfig() hands out: where the switch is, which
 * services the account may use, and the transport and RTP options. It is Serializable because
 * SignupManager stores it in STUN_INFO.txt once the sign-up reply sets the IM flag.
 *
 * The switch address is a setting (keys "switch_ip" and "switch_port" of the app's preferences),
 * so a run or a test points the app at a switch on this machine.
 */
public class StunInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Settings keys read by {@link #load(SharedPreferences)}. */
    public static final String KEY_SWITCH_IP = "switch_ip";
    public static final String KEY_SWITCH_PORT = "switch_port";

    public String SWITCH_IP = "127.0.0.1";
    public int SWITCH_PORT = 5060;

    /** Instant messaging, VoIP calls and call-through (GSM) calls allowed for this account. */
    public boolean IM = true;
    public boolean VOIP = true;
    public boolean CALLTHROUGH = true;
    /** Number dialled by the "callivr" command; empty when the operator has no IVR. */
    public transient ByteArray IVR_EXTENSION = new ByteArray();

    /** Byte-saver options are numbers, as the switch sends them (0 = off); sendDummyBigFrame is a size. */
    public boolean useTLSforSignaling;
    public boolean useTCPforSignaling;
    public int byteSaver;
    public boolean allowIMEISend;
    public boolean useTCPforRTP;
    public boolean randomOutgoingPacket;
    public int duplicateOutgoingPacket;
    public int useXorRTP;
    public int useOneByteSequence;
    public int sendDummyBigFrame;
    public int enableSocialBypass;
    public boolean appRTCVideoEnabled;
    public int audioSetting;
    public int OUTGOING_FRAME_PER_PACKET = 2;
    /** Numbers offered for sign-up by the operator; a non-empty list changes the sign-up packet. */
    public ArrayList<String> signupNumbers = new ArrayList<>();

    /** Reads the switch address from the settings; values not set keep their defaults. */
    public void load(SharedPreferences preferences) {
        SWITCH_IP = preferences.getString(KEY_SWITCH_IP, SWITCH_IP);
        SWITCH_PORT = preferences.getInt(KEY_SWITCH_PORT, SWITCH_PORT);
    }

    public boolean isAppRTCVideoEnabled() {
        return appRTCVideoEnabled;
    }

    /** RTP header: 12 bytes, or 9 when the one-byte sequence of the byte saver is used. */
    public int getRtpHeaderLength() {
        return useOneByteSequence != 0 ? 9 : 12;
    }
}
