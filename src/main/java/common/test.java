/*
 * Writes 100 small XML files, 0_test.xml through 99_test.xml, each holding its own number, into
 * the fixed directory c:\out; a failed write is printed and the loop carries on.
 */
package common;

import java.io.FileOutputStream;

public class test {

  public static void main(String[] args) {
    String path = "c:\\out\\";

    for (int i = 0; i < 100; i++) {
      try {
        FileOutputStream fos = new FileOutputStream(path + i + "_test.xml");
        String s = "<data><row><num>" + i + "</num></row></data>";
        fos.write(s.getBytes());
        fos.flush();
        fos.close();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }
}
