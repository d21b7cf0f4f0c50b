/*
 * Stand-in for the form renderer's radio group (the renderer is not in this repository): its
 * "value" is the chosen button's value.
 */
package com.cs.uid.renderer.java.components;

public class RadioGroupWrapper extends ControlWrapper {
}
