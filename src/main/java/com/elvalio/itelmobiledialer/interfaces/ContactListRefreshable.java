package com.elvalio.itelmobiledialer.interfaces;

/**
 * A contact list whose ticks depend on its host's selection: the host calls refresh after it
 * removes a contact so the row shows unticked again.
 */
public interface ContactListRefreshable {

    void refresh();
}
