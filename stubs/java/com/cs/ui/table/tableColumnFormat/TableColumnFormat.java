/*
 * Stand-in for the host UI library's table column format (not in this repository).
 */
package com.cs.ui.table.tableColumnFormat;

public class TableColumnFormat {
    String name;

    public TableColumnFormat(String name) {
        this.name = name.intern();
    }

    /** Interned, so callers may compare it with ==. */
    public String getTableColumnFormatName() {
        return name;
    }
}
