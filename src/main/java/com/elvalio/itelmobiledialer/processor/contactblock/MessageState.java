/*
 * Plain public state for one chat id: an enabled flag, two counters, a sorted set of integers and
 * a set of string keys, with no logic.
 */
package com.elvalio.itelmobiledialer.processor.contactblock;

import java.util.HashSet;
import java.util.TreeSet;

public final class MessageState {
    public boolean enabled = false;
    public String chatId;
    public int count = 0;
    public int total = 0;
    public TreeSet<Integer> numbers = new TreeSet<>();
    public HashSet<String> keys = new HashSet<>();
}
