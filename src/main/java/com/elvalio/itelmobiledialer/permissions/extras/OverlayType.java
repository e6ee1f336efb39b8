/*
 * Lists overlay types; STORAGE is the single constant defined here.
 */
package com.elvalio.itelmobiledialer.permissions.extras;

public enum OverlayType {
    STORAGE
}
