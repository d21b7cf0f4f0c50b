/*
 * Stand-in for the host UI library's lookup list (not in this repository): entries found by the
 * value of their key property.
 */
package com.cs.ui.lookup;

import java.util.LinkedHashMap;

public class LookupList {
    String keyPropertyName;
    LinkedHashMap<String, LookupData> entries = new LinkedHashMap<String, LookupData>();

    public LookupList(String keyPropertyName) {
        this.keyPropertyName = keyPropertyName;
    }

    public void add(LookupData data) {
        entries.put(data.get(keyPropertyName), data);
    }

    public LookupData get(String key) {
        return entries.get(key);
    }

    public String getKeyPropertyName() {
        return keyPropertyName;
    }
}
