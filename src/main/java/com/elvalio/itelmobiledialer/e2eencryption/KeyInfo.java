/*
 * Holds a number plus buddy public key, seed and group private key strings, all null until set.
 */
package com.elvalio.itelmobiledialer.e2eencryption;

public final class KeyInfo {
    public String number = null;
    public String buddyPublicKey = null;
    public String buddySeed = null;
    public String groupPrivateKey = null;
}
