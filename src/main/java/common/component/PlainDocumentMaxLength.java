package common.component;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document that refuses an insert which would take it past its maximum length.
 */
public class PlainDocumentMaxLength extends PlainDocument {
  private final int maxLength;

  public PlainDocumentMaxLength(int pMaxLength) {
    maxLength = pMaxLength;
  }

  public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
    if (str != null && getLength() + str.length() > maxLength) {
      return;
    }
    super.insertString(offs, str, a);
  }
}
