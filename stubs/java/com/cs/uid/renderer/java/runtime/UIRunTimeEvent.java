/*
 * Stand-in for the form renderer's run-time event (the renderer is not in this repository).
 */
package com.cs.uid.renderer.java.runtime;

public class UIRunTimeEvent {
}
