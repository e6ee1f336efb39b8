package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * One instant message as it travels over the switch (as opposed to model.Message, which is a
 * snapshot of a stored row). SIPProvider fills it from a received MESSAGE and DialerService
 * stores it, updates groups from it and raises notifications.
 */
public class Message {

    /** What a group or seen request asks of the switch; carried in the X-Message-Status header. */
    public enum MessageStatus {
        IM_GROUP_CREATE, IM_GROUP_UPDATE_SUBJECT_CHANGE, IM_GROUP_UPDATE_ADD, IM_GROUP_UPDATE_REMOVE, IM_SEND_SEEN
    }

    /** Kind of request sent; carried in the X-Im-Type header. */
    public enum MessageType {
        IM_GROUP_SUBSCRIBE_SEND, IM_GROUP_UPDATE_SEND, IM_SEEN_SEND
    }

    public String callId = "";
    public String fromUser = "";
    public String user = "";
    public String groupId = "";
    public String groupName = "";
    public String groupMembers = "";
    public String groupType = "";
    public int e2e;
    public ByteArray msgContent = new ByteArray();
    public ByteArray orgmessage = new ByteArray();
    public long timeStamp;
    public String ocid = "";
    public String qcid = "";
    public int broadcastId;
    public String msgOriginator = "";
    public long burnTimerMillis;
    public boolean decrypted = true;
    public String filePath = "";
    public boolean multipartLong;
    public int editCount;
    /** Part number of a multipart message, 0 for a single-part one. */
    public int partNumber;

    public String getCallID() { return callId; }
    public String getFromUser() { return fromUser; }
    public String getUser() { return user; }
    public String getGroupId() { return groupId; }
    public String getGroupName() { return groupName; }
    public String getGroupMembers() { return groupMembers; }
    public String getGroupType() { return groupType; }
    public int getE2E() { return e2e; }
    public ByteArray getMsgContent() { return msgContent; }
    public ByteArray getOrgmessage() { return orgmessage; }
    public long getTimeStamp() { return timeStamp; }
    public String getOcid() { return ocid; }
    public String getQcid() { return qcid; }
    public int getBroadcastID() { return broadcastId; }
    public String getMsgOriginator() { return msgOriginator; }
    public long getBurnTimerMillis() { return burnTimerMillis; }
    public boolean getIsDecrypted() { return decrypted; }
    public String getFilePath() { return filePath; }
    public boolean isMultipartLong() { return multipartLong; }
    public int getEditCount() { return editCount; }

    /** A notification is raised once per message: for a single part, or for the first part. */
    public boolean ifSinglePartMessageOrFirstMessageInCaseOfMultipartMessage() {
        return partNumber <= 1;
    }

    /** One line for the message log. */
    public String dump() {
        return "Message{callId=" + callId + ", from=" + fromUser + ", user=" + user + ", group=" + groupId
                + ", edit=" + editCount + ", ocid=" + ocid + ", qcid=" + qcid + ", time=" + timeStamp
                + ", content=" + msgContent + "}";
    }
}
