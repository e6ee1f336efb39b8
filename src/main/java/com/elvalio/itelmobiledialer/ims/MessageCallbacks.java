package com.elvalio.itelmobiledialer.ims;

import java.util.ArrayList;

/**
 * What the chat host passes on to the chat fragment it shows.
 */
public interface MessageCallbacks {
    void sendToFragment(int msgID, String message);

    void setSelectedNumbers(ArrayList<String> multiSelectedNumbers);
}
