package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * One instant message as the IM protocol carries it, filled by the receiving side and read by
 * DialerService when it stores the message or acts on a group event. Unlike model.Message, which
 * is a snapshot of a stored row, this is the wire message before it is stored.
 *
 * The fields are public because the parser fills them directly and MessageComparator sorts on
 * timeStamp and multiPartNumber. Group fields default to "" because callers test their length to
 * tell a group message from a one-to-one message.
 */
public final class Message {

    /** What a request asks the server to do, sent together with a MessageType. */
    public enum MessageStatus {
        IM_GROUP_CREATE,
        IM_GROUP_UPDATE_SUBJECT_CHANGE,
        IM_GROUP_UPDATE_ADD,
        IM_SEND_SEEN
    }

    /** The kind of packet a request goes out as. */
    public enum MessageType {
        IM_GROUP_SUBSCRIBE_SEND,
        IM_GROUP_UPDATE_SEND,
        IM_SEEN_SEND
    }

    public String callID = "";
    /** Sender of the message. */
    public String fromUser = "";
    /** The other party of a one-to-one conversation. */
    public String user = "";
    public String groupId = "";
    public String groupName = "";
    /** Members as one ';'-separated string, the form group_table stores. */
    public String groupMembers = "";
    public String groupType = "";
    public ByteArray msgContent = new ByteArray();
    /** Text of the quoted message as the sender had it; used when no local copy exists. */
    public ByteArray orgmessage = new ByteArray();
    public String msgOriginator = "";
    public long timeStamp;
    /** -1 marks a message that must not be stored. */
    public int editCount;
    /** 1 when the message is end-to-end encrypted. */
    public int e2e;
    public String ocid = "";
    /** ocid of the quoted message, empty when nothing is quoted. */
    public String qcid = "";
    public int broadcastID = -1;
    public long burnTimerMillis = -1;
    public boolean isDecrypted = true;
    public String filePath = "";
    /** "part/total" such as "2/5" for a part of a multipart message, empty otherwise. */
    public String multiPartNumber = "";
    /** A long text sent as a file whose content stands in filePath. */
    public boolean multipartLong;

    public String getCallID() { return callID; }
    public String getFromUser() { return fromUser; }
    public String getUser() { return user; }
    public String getGroupId() { return groupId; }
    public String getGroupName() { return groupName; }
    public String getGroupMembers() { return groupMembers; }
    public String getGroupType() { return groupType; }
    public ByteArray getMsgContent() { return msgContent; }
    public ByteArray getOrgmessage() { return orgmessage; }
    public String getMsgOriginator() { return msgOriginator; }
    public long getTimeStamp() { return timeStamp; }
    public int getEditCount() { return editCount; }
    public int getE2E() { return e2e; }
    public String getOcid() { return ocid; }
    public String getQcid() { return qcid; }
    public int getBroadcastID() { return broadcastID; }
    public long getBurnTimerMillis() { return burnTimerMillis; }
    public boolean getIsDecrypted() { return isDecrypted; }
    public String getFilePath() { return filePath; }
    public boolean isMultipartLong() { return multipartLong; }

    public boolean isMultiPart() {
        return multiPartNumber != null && multiPartNumber.contains("/");
    }

    /**
     * A multipart message notifies once, on its first part; a plain message always does.
     */
    public boolean ifSinglePartMessageOrFirstMessageInCaseOfMultipartMessage() {
        return !isMultiPart() || "1".equals(multiPartNumber.split("/")[0].trim());
    }

    /** One line with every field, for the message log. */
    public String dump() {
        return "Message{callID=" + callID + ", from=" + fromUser + ", user=" + user
                + ", groupId=" + groupId + ", groupName=" + groupName + ", members=" + groupMembers
                + ", groupType=" + groupType + ", content=" + msgContent + ", org=" + orgmessage
                + ", originator=" + msgOriginator + ", time=" + timeStamp + ", edit=" + editCount
                + ", e2e=" + e2e + ", ocid=" + ocid + ", qcid=" + qcid + ", broadcast=" + broadcastID
                + ", burn=" + burnTimerMillis + ", decrypted=" + isDecrypted + ", file=" + filePath
                + ", part=" + multiPartNumber + ", long=" + multipartLong + "}";
    }
}
