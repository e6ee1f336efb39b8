package com.elvalio.itelmobiledialer.interfaces;

/**
 * A list that filters itself by the text typed into its host's search box (the dashboard and the
 * contact list forward every change of the query to the fragments that implement this).
 */
public interface SearchListener {
    void setSearchText(String text);
}
