/*
 * Declares a nested CounterType enum of eight categories, plus private static timestamp, count and
 * recording fields; earliestTimestamp starts at Long.MAX_VALUE.
 */
package com.elvalio.itelmobiledialer.testunit;

public final class WhiteBoxStatic {
    public enum CounterType{
        PHONE_CONTACT,
        AIRTEL_CONTACT,
        SUBSCRIBER,
        RECENT_CALLS,
        FAVORITE_CONTACT,
        MESSAGES,
        GROUP_MESSAGES,
        PHOTO_FOR_GROUP
    }

    private static long earliestTimestamp = Long.MAX_VALUE;
    private static long lastTimestamp;
    private static int count;
    private static boolean recording;


}
