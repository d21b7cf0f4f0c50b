/*
 * Password field whose document caps its length, with one column per allowed character.
 */
package common.component;

import javax.swing.JPasswordField;

public class JPasswordFieldMaxLength extends JPasswordField {
  public JPasswordFieldMaxLength(int pMaxLength) {
    super(new PlainDocumentMaxLength(pMaxLength), null, pMaxLength);
  }
}
