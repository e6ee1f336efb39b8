/*
 * Declares the callbacks an implementer receives to replace, add, update, remove, delete or store
 * DID entries and number lists, either overall or for a named account.
 */
package com.elvalio.itelmobiledialer.did;

import java.util.ArrayList;

public interface DidListener {
    public void setDids(ArrayList<DID> dids);
    public void setDidsFor(ArrayList<DID> dids, String account);
    public void addDid(DID did);
    public void updateNumbers(String[] oldNumbers, String newNumbers[]);
    public void updateStatus(String[] numbers, int[] status, boolean[] isDefault);
    public void removeDid(DID did);
    public void storeNumbers(String[] descriptions, String[] numbers);
    public void deleteDid(String number);
}
