package com.elvalio.itelmobiledialer.interfaces;

/**
 * A screen or list that another part asks to change mode: a list asks its host to go back to the
 * normal (balance) toolbar when its selection ends, a host asks its list to delete or drop the
 * selection, the dial pad's list asks for the keypad to be hidden.
 */
public interface Controllable {
    void onControlRequest(ControlRequestType requestType);

    enum ControlRequestType {
        DELETE_CONTENT,
        CANCEL_SELECTION,
        CHANGE_GUI_TO_BALANCE_VIEW_MODE,
        CHANGE_GUI_TO_HIDE_KEY_PAD
    }
}
