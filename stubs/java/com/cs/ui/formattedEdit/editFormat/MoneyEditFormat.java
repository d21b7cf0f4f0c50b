/*
 * Stand-in for the host UI library's money format (not in this repository): a number of decimals.
 */
package com.cs.ui.formattedEdit.editFormat;

public class MoneyEditFormat extends EditFormat {
    int scale;

    public MoneyEditFormat(int scale) {
        super("MONEY", String.valueOf(scale));
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }
}
