/*
 * Plain holder for one message together with its group and encryption context, with no behavior of
 * its own. The field initializers set the defaults: mode, version and level start at 1, category
 * at 100, and expireTime and priority at -1.
 */
package com.elvalio.itelmobiledialer.databaseentry;

public final class MessageEntry {

    public String buddySeed;
    public short flags = 0;
    public boolean encrypted;
    public String buddyPublicKey;
    public String privateKey;
    public String groupId;
    public String groupName;
    public String creatorNumber;
    public short mode = 1;
    public short category = 100;
    public int count = 0;
    public String number;
    public String name;
    public String content;
    public int type;
    public long timeStamp;
    public long deliveryTime;
    public String filePath;
    public String mimeType;
    public int version = 1;
    public int level = 1;
    public long expireTime = -1L;
    public int priority = -1;
    public String lookupKey;

}
