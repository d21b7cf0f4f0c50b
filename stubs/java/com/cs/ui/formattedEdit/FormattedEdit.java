/*
 * Stand-in for the host UI library's formatted text field (not in this repository): whatever is
 * typed or set is fitted to its edit format, so a masked field holds digits in the mask's places.
 */
package com.cs.ui.formattedEdit;

import com.cs.ui.formattedEdit.editFormat.EditFormat;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

public class FormattedEdit extends JTextField {
    EditFormat format;

    public FormattedEdit() {
        PlainDocument doc = new PlainDocument();
        doc.setDocumentFilter(new DocumentFilter() {
            public void insertString(FilterBypass fb, int offs, String s, AttributeSet a) throws BadLocationException {
                replace(fb, offs, 0, s, a);
            }

            public void replace(FilterBypass fb, int offs, int len, String s, AttributeSet a) throws BadLocationException {
                String old = fb.getDocument().getText(0, fb.getDocument().getLength());
                String text = old.substring(0, offs) + (s == null ? "" : s) + old.substring(offs + len);
                fb.replace(0, old.length(), format == null ? text : format.apply(text), a);
            }
        });
        setDocument(doc);
    }

    public void setFormat(EditFormat format) {
        this.format = format;
        setText(getText());
    }
}
