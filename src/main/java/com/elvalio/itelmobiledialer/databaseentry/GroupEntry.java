/*
 * Plain holder for one group's identity and times; the constructor starts mode at 1 rather than
 * zero.
 */
package com.elvalio.itelmobiledialer.databaseentry;

public final class GroupEntry {

    public String groupId;
    public String groupName;
    public String creatorNumber;
    public long expireTime;
    public short mode;
    public long createTime;

    public GroupEntry() {
        mode = 1;
    }

}
