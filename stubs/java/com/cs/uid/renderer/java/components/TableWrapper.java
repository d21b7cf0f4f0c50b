/*
 * Stand-in for the form renderer's table (the renderer is not in this repository): rows of cells,
 * and a "dataChanged" event (type 0, the row) each time a cell's value changes.
 */
package com.cs.uid.renderer.java.components;

import com.cs.uid.renderer.java.components.event.TableDataChangedEvent;
import com.cs.uid.renderer.java.runtime.IUIEventListener;

import java.util.ArrayList;
import java.util.Objects;

public class TableWrapper {
    ArrayList<TableColumnWrapper> columns = new ArrayList<TableColumnWrapper>();
    ArrayList<Object[]> rows = new ArrayList<Object[]>();
    ArrayList<IUIEventListener> dataChangedListeners = new ArrayList<IUIEventListener>();

    public void addColumn(TableColumnWrapper column) {
        columns.add(column);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public int getRowCount() {
        return rows.size();
    }

    public TableColumnWrapper getColumn(int i) {
        return columns.get(i);
    }

    public Object getData(int row, int col) {
        return rows.get(row)[col];
    }

    public void setData(int row, int col, Object value) {
        Object[] cells = rows.get(row);
        if (Objects.equals(cells[col], value)) {
            return;
        }
        cells[col] = value;
        for (IUIEventListener l : new ArrayList<IUIEventListener>(dataChangedListeners)) {
            l.onEvent(new TableDataChangedEvent(0, row));
        }
    }

    public void addRow() {
        rows.add(new Object[columns.size()]);
    }

    public void clear() {
        rows.clear();
    }

    public void addUIEventListener(String eventName, IUIEventListener listener) {
        if (eventName.equals("dataChanged")) {
            dataChangedListeners.add(listener);
        }
    }
}
