package com.elvalio.itelmobiledialer.interfaces;

/**
 * The host of a key pad: it hears every change of the typed number, so its contact list can
 * follow what is dialled.
 */
public interface DialPadListener {
    void onNumberChanged(String typedText);
}
