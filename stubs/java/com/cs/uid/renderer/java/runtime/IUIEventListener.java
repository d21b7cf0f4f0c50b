/*
 * Stand-in for the form renderer's event listener (the renderer is not in this repository).
 */
package com.cs.uid.renderer.java.runtime;

public interface IUIEventListener {
    void onEvent(UIRunTimeEvent ev);
}
