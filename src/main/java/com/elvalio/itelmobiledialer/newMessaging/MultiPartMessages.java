/*
 * Collects the parts of multipart messages, keyed by timestamp. put stores each part in a multimap
 * and records the first caller id seen for its timestamp. getMessage drops parts below the
 * requested edit count, sorts the rest by sequence and concatenates their bytes. checkCompletion
 * compares the part count with the expected total; on a match it removes both map entries, so the
 * parts should be read before that.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.MyMultiMap;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MultiPartMessages implements Serializable {
    public MyMultiMap<Long, MyMessage> map;
    /**
     * Keeps the first caller id recorded for each timestamp. Later parts with a different id do
     * not replace it.
     */
    private HashMap<Long, String> timeStampToCallIDMap;

    public MultiPartMessages() {
        map = new MyMultiMap<>();
        timeStampToCallIDMap = new HashMap<>();
    }

    public void put(Long timeStamp, int seq, ByteArray message, String callerId, int editCount) {
        MyMessage myMessage = new MyMessage(seq, message, callerId, editCount);
        map.put(timeStamp, myMessage);

        if (!timeStampToCallIDMap.containsKey(timeStamp)) {
            timeStampToCallIDMap.put(timeStamp, callerId);
        }
    }

    public boolean isAvailable(Long timeStamp) {
        return map.containsKey(timeStamp);
    }

    public ByteArray getMessage(Long timeStamp, int editCount) {
        List<MyMessage> l = map.get(timeStamp);
        // The loop walks backwards so that removals don't shift indices it has not visited yet.
        // For example, asking for edit 2 drops parts stored with edit 0 or 1.
        for (int i = l.size() - 1; i >= 0; i--) if (l.get(i).editCount < editCount) l.remove(i);
        Collections.sort(l);
        // The starting capacity is 1024 per remaining part; for example, three parts reserve 3072.
        ByteArray stringBuilder = new ByteArray(l.size() * 1024);
        for (MyMessage msg : l) stringBuilder.append(msg.message);
        return stringBuilder;
    }

    public String getCallId(String callerId, long timeStamp) {
        List<MyMessage> l = map.get(timeStamp);
        // When no parts exist yet, the given id is recorded and returned, so later calls reuse it.
        if (l == null || l.size() == 0) {
            timeStampToCallIDMap.put(timeStamp, callerId);
            return callerId;
        }
        // A recorded id wins. The first part's own id is used only when no id was recorded.
        if (timeStampToCallIDMap.containsKey(timeStamp)) return timeStampToCallIDMap.get
                (timeStamp);
        else return l.get(0).callId;
    }

    public boolean checkCompletion(Long timeStamp, int total) {
        List<MyMessage> l = map.get(timeStamp);
        // Completion is judged by how many parts are stored, not by which sequence numbers they
        // carry.
        if (l.size() == total) {
            map.remove(timeStamp);
            Log.i("MultipartTest", "From Map removed for timestamp " + timeStamp);
            if (timeStampToCallIDMap.containsKey(timeStamp)) {
                timeStampToCallIDMap.remove(timeStamp);
                Log.i("MultipartTest", "From timeStampToCallIDMap removed for timestamp " + timeStamp);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * One received part: its sequence position, payload bytes, caller id and edit count.
     */
    class MyMessage implements Serializable, Comparable<MyMessage> {
        int sequence, editCount;
        ByteArray message;
        String callId;

        MyMessage(int seq, ByteArray m, String call, int edit) {
            sequence = seq;
            message = m;
            callId = call;
            editCount = edit;
        }

        @Override
        public int compareTo(MyMessage msg) {
            // Subtracting gives ascending sequence order, provided the sequences are small enough
            // that the difference cannot overflow.
            return sequence - msg.sequence;
        }
    }
}
