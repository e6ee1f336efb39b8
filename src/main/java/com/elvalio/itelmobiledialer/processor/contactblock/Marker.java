/*
 * Plain holder pairing a key with an index that starts at -1.
 */
package com.elvalio.itelmobiledialer.processor.contactblock;

public final class Marker {
    String key;
    int index = -1;
}
