package com.zalmelix.eschoolforteachers.classes;

/**
 * A spinner entry: the key is sent to the server, the value is shown, and entries sort by the
 * value shown.
 */
public class KeyValue implements Comparable<KeyValue> {

    public String sKey;
    public String sValue;

    public KeyValue(String sKey, String sValue) {
        this.sKey = sKey;
        this.sValue = sValue;
    }

    public String getKey() {
        return sKey;
    }

    @Override
    public String toString() {
        return sValue;
    }

    @Override
    public int compareTo(KeyValue obj) {
        return sValue.compareToIgnoreCase(obj.sValue);
    }
}
