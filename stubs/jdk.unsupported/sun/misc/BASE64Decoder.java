/*
 * Stand-in for sun.misc.BASE64Decoder, which Java 17 no longer ships. It is compiled into module
 * jdk.unsupported with --patch-module and hands on to java.util.Base64.
 */
package sun.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    /** Decodes Base64 text; line breaks and other characters outside the alphabet are skipped. */
    public byte[] decodeBuffer(String s) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
