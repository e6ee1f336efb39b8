package com.elvalio.itelmobiledialer.model;

/**
 * One row of the call log list as the list shows it and hands it to the detail screen: the
 * number and its contact (name, lookup key), when, which way (callLogType, the log's type
 * column), audio or video (callType, isVideoCall). keyNumber is the number the row is grouped
 * and looked up by (the processed number).
 */
public class CallLogSingleEntry {
    public String name;
    public String number;
    public String lookUpKey;
    public String keyNumber;
    public long time;
    public int callLogType;
    public int callType;
    public boolean isVideoCall;
}
