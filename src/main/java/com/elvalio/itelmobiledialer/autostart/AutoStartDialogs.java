package com.elvalio.itelmobiledialer.autostart;

/**
 * Has no members; AutoStartDialogs$1 only keeps a reference to an instance.
 */
public final class AutoStartDialogs {
}
