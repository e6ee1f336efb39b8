package com.elvalio.itelmobiledialer.dialer;

/**
 * The call screen used when the switch offers WebRTC video (StunInfo.isAppRTCVideoEnabled): the
 * same commands and status as {@link CallFrameGUIActivity}; the peer connection's SDP and ICE
 * candidates meet the service in {@link DialerSettings}.
 */
public class CallFrameGUIActivityAppRTC extends CallFrameGUIActivity {
}
