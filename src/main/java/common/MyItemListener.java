/*
 * Item listener that writes the new checked state of a toggled button as a Boolean into the given
 * column of every table row, so one button checks or clears the whole column.
 */
package common;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JTable;

class MyItemListener implements ItemListener {

    JTable table;
    int column = -1;

    public MyItemListener(JTable table, int column) {
        this.table = table;
        this.column = column;
    }

    public void itemStateChanged(ItemEvent e) {
        Object source = e.getSource();
        if (!(source instanceof AbstractButton)) {
            return;
        }
        boolean checked = e.getStateChange() == ItemEvent.SELECTED;
        int rowCount = table.getRowCount();

        for (int row = 0; row < rowCount; row++) {
            table.setValueAt(new Boolean(checked), row, column);
        }
        table.repaint();
    }
}
