/*
 * Holds two strings; first is package-private, while second is public.
 */
package com.elvalio.itelmobiledialer.packageselection.bundle;

public final class StringPair {
    String first;
    public String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
