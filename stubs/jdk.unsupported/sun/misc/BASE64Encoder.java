/*
 * Stand-in for sun.misc.BASE64Encoder, which Java 17 no longer ships. It is compiled into module
 * jdk.unsupported with --patch-module and hands on to java.util.Base64.
 */
package sun.misc;

import java.util.Base64;

public class BASE64Encoder {

    public String encode(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }
}
