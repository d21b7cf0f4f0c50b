/*
 * Stand-in for the host UI library's edit format (not in this repository): a format name and its
 * parameter, as "MASKED,99 999-99-99" (9 stands for a digit) or "MONEY,2".
 */
package com.cs.ui.formattedEdit.editFormat;

public class EditFormat {
    String name;
    String param;

    protected EditFormat(String name, String param) {
        this.name = name.intern();
        this.param = param;
    }

    public static EditFormat getEditFormatFromString(String s) {
        int i = s.indexOf(',');
        String name = i < 0 ? s : s.substring(0, i);
        String param = i < 0 ? "" : s.substring(i + 1);
        if (name.equals("MONEY")) {
            return new MoneyEditFormat(param.equals("") ? 2 : Integer.parseInt(param.trim()));
        }
        return new EditFormat(name, param);
    }

    /** Interned, so callers may compare it with ==. */
    public String getEditFormatName() {
        return name;
    }

    /** Fits the text to the format: a MASKED format keeps the digits and lays them on the mask. */
    public String apply(String text) {
        if (name != "MASKED" || text == null) {
            return text;
        }
        String digits = text.replaceAll("[^0-9]", "");
        StringBuilder sb = new StringBuilder();
        int d = 0;
        for (int i = 0; i < param.length() && d < digits.length(); i++) {
            sb.append(param.charAt(i) == '9' ? digits.charAt(d++) : param.charAt(i));
        }
        return sb.toString();
    }
}
