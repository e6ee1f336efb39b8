/*
 * Orders messages by ascending timeStamp. When timestamps are equal and both messages are
 * multipart, the part number before the slash breaks the tie.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import java.util.Comparator;

public final class MessageComparator implements Comparator {

    @Override
    public final int compare(Object o1, Object o2) {
        Message message1 = (Message) o1;
        Message message2 = (Message) o2;
        if (message1.timeStamp < message2.timeStamp) return -1;
        else if (message1.timeStamp > message2.timeStamp) return 1;
        else {
            if (message1.isMultiPart() && message2.isMultiPart()) {
                // For "2/5" the part number is 2, so "2/5" sorts before "3/5". A non-numeric
                // prefix throws NumberFormatException.
                int part1 = Integer.parseInt(message1.multiPartNumber.split("/")[0]);
                int part2 = Integer.parseInt(message2.multiPartNumber.split("/")[0]);
                if (part1 < part2) return -1;
                else if (part1 > part2) return 1;
            }
            // A tie where either message is not multipart compares as equal.
            return 0;
        }
    }
}
