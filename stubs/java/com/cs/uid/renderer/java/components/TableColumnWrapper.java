/*
 * Stand-in for the form renderer's table column (the renderer is not in this repository): its
 * format and, for a lookup column, its lookup list.
 */
package com.cs.uid.renderer.java.components;

import com.cs.ui.lookup.LookupList;
import com.cs.ui.table.tableColumnFormat.TableColumnFormat;

public class TableColumnWrapper {
    TableColumnFormat type;
    LookupList lookupList;

    public TableColumnWrapper(TableColumnFormat type, LookupList lookupList) {
        this.type = type;
        this.lookupList = lookupList;
    }

    public TableColumnFormat getType() {
        return type;
    }

    public LookupList getLookupList() {
        return lookupList;
    }
}
