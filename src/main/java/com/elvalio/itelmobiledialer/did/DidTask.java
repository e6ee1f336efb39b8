/*
 * Declares start, cancel, per-account fetch and refresh operations for a DID task.
 */
package com.elvalio.itelmobiledialer.did;

public interface DidTask {
    public void start();
    public void cancel();
    public void fetchDid(String account);
    public void refresh();
}
