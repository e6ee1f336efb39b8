/*
 * Process-wide static tables keyed by strings, which other classes read and replace directly.
 * volatile makes a swapped-in table visible across threads, while updates inside a table depend on
 * its type. Only lookupCache and pendingLookups are ConcurrentHashMaps.
 */
package com.elvalio.itelmobiledialer.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared in-memory lookup tables.
 */
public final class DialerCache {
    public static volatile HashMap<String, ArrayList<String>> groupMembers = new HashMap<>();

    public static volatile HashMap<String, String> contactNames = new HashMap<>();

    public static volatile HashMap<String, String> photoIds = new HashMap<>();

    /**
     * Read by DisplayNames.resolveDisplayName, where a key present here takes priority over number
     * formatting.
     */
    public static volatile HashMap<String, String> displayNames = new HashMap<>();

    public static volatile ConcurrentHashMap<String, String> lookupCache = new ConcurrentHashMap<>();

    public static volatile HashMap<String, String> callerTypes = new HashMap<>();

    public static volatile HashMap<String, String> labels = new HashMap<>();

    public static volatile HashMap<String, Integer> unreadCounts = new HashMap<>();

    public static volatile HashSet<String> seenNumbers = new HashSet<>();

    /**
     * Unlike the other fields, this one is not volatile.
     */
    public static ConcurrentHashMap<String, String> pendingLookups = new ConcurrentHashMap<>();
}
