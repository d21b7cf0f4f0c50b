/*
 * Stand-in for the form renderer's run-time event (the renderer is not in this repository).
 */
package com.cs.uid.renderer.java.runtime;

public class UIRunTimeEvent {
    Object source;

    public UIRunTimeEvent(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
