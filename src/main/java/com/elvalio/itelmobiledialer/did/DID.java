package com.elvalio.itelmobiledialer.did;

/**
 * A DID: a phone number the user rents (didNumber, owned by didOwner, until expireDate), with
 * the number its calls are forwarded to. Stored in did_table.
 */
public class DID {
    private final String didID;
    private final String didOwner;
    private final String didNumber;
    private final String forwardedNumber;
    private final String expireDate;

    public DID(String didID, String didOwner, String didNumber, String forwardedNumber, String expireDate) {
        this.didID = didID;
        this.didOwner = didOwner;
        this.didNumber = didNumber;
        this.forwardedNumber = forwardedNumber;
        this.expireDate = expireDate;
    }

    public String getDidID() {
        return didID;
    }

    public String getDidOwner() {
        return didOwner;
    }

    public String getDidNumber() {
        return didNumber;
    }

    public String getForwardedNumber() {
        return forwardedNumber;
    }

    public String getExpireDate() {
        return expireDate;
    }
}
