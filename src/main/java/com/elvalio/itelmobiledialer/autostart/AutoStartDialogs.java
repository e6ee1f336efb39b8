package com.elvalio.itelmobiledialer.autostart;

/**
 * Has no members; AutoStartSettingsClickListener only keeps a reference to an instance.
 */
public final class AutoStartDialogs {
}
