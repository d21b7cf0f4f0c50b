/*
 * Stand-in for the host UI library's lookup entry (not in this repository): named properties.
 */
package com.cs.ui.lookup;

import java.util.HashMap;

public class LookupData extends HashMap<String, String> {

    public String get(String name) {
        return super.get(name);
    }
}
