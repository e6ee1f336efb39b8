/*
 * Plain holder of a key, a list of strings and an index that starts at -1.
 */
package com.elvalio.itelmobiledialer.processor.contactblock;

import java.util.ArrayList;

public final class FetchGroup {

    String key;
    int index = -1;
    ArrayList<String> items;
}
