/*
 * Text field whose document is a PlainDocumentMaxLength built from the given length, which also
 * sets the column count.
 */
package common.component;

import javax.swing.JTextField;

public class JTextFieldMaxLength extends JTextField {
  public JTextFieldMaxLength() {
    super();
  }

  public JTextFieldMaxLength(int pMaxLength) {
    this(null, pMaxLength);
  }

  public JTextFieldMaxLength(String pText, int pMaxLength) {
    super(new PlainDocumentMaxLength(pMaxLength),pText,pMaxLength);
  }
}
