/*
 * Stand-in for the form renderer's control (the renderer is not in this repository): properties
 * such as "text" or "value" kept as text.
 */
package com.cs.uid.renderer.java.components;

import java.util.HashMap;

public class ControlWrapper {
    HashMap<String, String> properties = new HashMap<String, String>();

    public String getPropertyAsText(String name) {
        String v = properties.get(name);
        return v == null ? "" : v;
    }

    public void setPropertyAsText(String name, String value) {
        properties.put(name, value);
    }
}
