/*
 * Maps each key to a LinkedList of values held in a HashMap, keeping duplicates and their
 * insertion order per key. put creates a key's list on its first value, and get returns that live
 * list or null. size counts keys, not values: put(a,1) then put(a,2) gives size 1, while values()
 * returns two elements.
 */
package com.elvalio.itelmobiledialer.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

//nOT thread safe so use with care or abandon it altogether.
public class MyMultiMap<K,V>implements Serializable{
    private final Map<K,List<V>> mInternalMap;
    public MyMultiMap(){
        mInternalMap = new HashMap<>();
    }

    public void clear(){
        mInternalMap.clear();
    }

    public boolean containsKey(K key){
        return mInternalMap.containsKey(key);
    }

    /**
     * Scans every list, so the cost grows with the total number of values.
     */
    public boolean containsValue(V value){
        for(List<V> list : mInternalMap.values()){
            if(list.contains(value)){
                return true;
            }
        }

        return false;
    }

    public List<V> get(K key){
        return mInternalMap.get(key);
    }

    public boolean isEmpty() {
        return mInternalMap.isEmpty();
    }

    public Set<K> keySet(){
        return mInternalMap.keySet();
    }

    public V put(K key, V value){
        List<V> list = mInternalMap.get(key);
        if(list == null) {
            list = new LinkedList<>();
            mInternalMap.put(key, list);
        }

        list.add(value);
        return value;
    }

    public List<V> remove(K key) {
        return mInternalMap.remove(key);
    }

    public int size() {
        return mInternalMap.size();
    }

    /**
     * Builds a new flat list on each call; changing it does not change the map.
     */
    public List<V> values(){
        List<V> returningList = new LinkedList<>();
        for(List<V> list : mInternalMap.values()){
            returningList.addAll(list);
        }

        return returningList;
    }
}
