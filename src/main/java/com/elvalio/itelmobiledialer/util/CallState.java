package com.elvalio.itelmobiledialer.util;

/**
 * States of a call session as the SIP exchange moves it on: the INVITE sent or received, the
 * provisional answers (100 Trying, 180 Ringing, 183 Session Progress) and 200 OK, once the call
 * is up; READY is a session with no call in progress.
 */
public enum CallState {
    READY, INITIATING, INVITE, INCOMING, TRYING, _180_RING, _183_PROGRESS, _200_OK
}
