/*
 * Stand-in for the form renderer's table event (the renderer is not in this repository): type 0
 * is a changed cell value in the given row.
 */
package com.cs.uid.renderer.java.components.event;

import com.cs.uid.renderer.java.runtime.UIRunTimeEvent;

public class TableDataChangedEvent extends UIRunTimeEvent {
    int type;
    int row;

    public TableDataChangedEvent(int type, int row) {
        this.type = type;
        this.row = row;
    }

    public int getType() {
        return type;
    }

    public int getRow() {
        return row;
    }
}
