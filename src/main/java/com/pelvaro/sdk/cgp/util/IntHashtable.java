/*
 * Maps int keys to objects on top of a java.util.Hashtable whose keys are MutableInt objects.
 * Lookups, containsKey and remove set one shared MutableInt to the requested int and query with
 * it, which avoids an allocation per call. put stores a new MutableInt for each entry. The shared
 * key is overwritten before each query, so the methods that touch it are synchronized and one
 * thread's value can't be replaced in the middle of another's lookup.
 */
package com.pelvaro.sdk.cgp.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class IntHashtable implements Cloneable {

    /**
     * Scratch key reused by every lookup; its value only means something inside the synchronized
     * method that just set it.
     */
    private transient MutableInt mutableKey;
    private Hashtable table;

    public IntHashtable() {
        mutableKey = new MutableInt(-1);
        table = new Hashtable();
    }

    public IntHashtable(int i) {
        mutableKey = new MutableInt(-1);
        table = new Hashtable(i);
    }

    public IntHashtable(int i, float f) {
        mutableKey = new MutableInt(-1);
        table = new Hashtable(i, f);
    }

    public synchronized void clear() {
        table.clear();
    }

    public synchronized Object clone() {
        IntHashtable copy = new IntHashtable();
        // The copy gets its own scratch key so lookups on the two tables don't contend for one
        // object; Hashtable.clone is shallow, so stored keys and values stay shared.
        copy.mutableKey = new MutableInt(mutableKey.intValue());
        copy.table = (Hashtable) table.clone();
        return copy;
    }

    public synchronized boolean contains(Object value) {
        return table.contains(value);
    }

    public synchronized boolean containsKey(int i) {
        mutableKey.setIntValue(i);
        return table.containsKey(mutableKey);
    }

    public synchronized Enumeration elements() {
        return table.elements();
    }

    public synchronized Object get(int i) {
        mutableKey.setIntValue(i);
        return table.get(mutableKey);
    }

    public boolean isEmpty() {
        return table.isEmpty();
    }

    public synchronized Enumeration keys() {
        return table.keys();
    }

    public synchronized Object put(int i, Object value) {
        // A new key per entry: storing mutableKey itself would let the next lookup rewrite a key
        // already inside the table.
        MutableInt key = new MutableInt(i);
        return table.put(key, value);
    }

    public synchronized Object remove(int i) {
        mutableKey.setIntValue(i);
        return table.remove(mutableKey);
    }

    public int size() {
        return table.size();
    }

    public String toString() {
        return (new StringBuffer()).append("IntHashtable - ").append(table.toString()).toString();
    }
}
