/*
 * Stand-in for the host UI library's edit column format (not in this repository): a column edited
 * through an edit format.
 */
package com.cs.ui.table.tableColumnFormat;

import com.cs.ui.formattedEdit.editFormat.EditFormat;

public class EditTableColumnFormat extends TableColumnFormat {
    EditFormat editFormat;

    public EditTableColumnFormat(EditFormat editFormat) {
        super("EDIT");
        this.editFormat = editFormat;
    }

    public EditFormat getEditFormat() {
        return editFormat;
    }
}
