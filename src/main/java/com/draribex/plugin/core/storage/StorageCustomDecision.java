/*
 * Keeps a string-keyed map of arbitrary values that callers set, read, remove and clear. Both
 * getData forms test presence with containsKey, so a key stored with a null value returns null
 * even from the form that takes a default.
 */
package com.draribex.plugin.core.storage;

import java.util.HashMap;

public class StorageCustomDecision {
    HashMap<String,Object> data = new HashMap<String,Object>();
    public Object getData(String key) {
        if(data.containsKey(key)) {
            return data.get(key);
        }
        return null;
    }
    public void removeData(String key) {
        data.remove(key);
    }
    public void reset() {
        data.clear();
    }
    public void setData(String key, Object value) {
        data.put(key,value);
    }
    public Object getData(String key, Object defaultValue) {
        if(data.containsKey(key)) {
            return data.get(key);
        }
        return defaultValue;
    }
}
