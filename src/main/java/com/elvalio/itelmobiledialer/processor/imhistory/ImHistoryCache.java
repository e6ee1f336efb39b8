/*
 * Shared state for one history fetch, filled by ImHistoryFetcher.parse. It holds the request
 * identifiers and Records indexed by call id. It also keeps lists of Records grouped by key in
 * first-seen order, each sorted by order, plus one received flag per reply packet sequence.
 */
package com.elvalio.itelmobiledialer.processor.imhistory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

public final class ImHistoryCache {

    String userId;
    String callId;
    String groupId;
    String chatId;
    HashMap<String, Record> messagesById;
    LinkedHashMap<String, ArrayList<Record>> messagesByKey;
    boolean[] received;
    int expected;
    int receivedCount;

    Comparator<Record> order;

    final class Record {
        String from;
        String to;
        String message;
        long timeStamp;
        int status;
        String groupId;
        String callId;
        int editCount = 0;
        long futureTimeStamp = 0;
        int multipartIndex = 0;
        int multipartTotal = 0;
        int totalCount = -1;
    }
}
