/*
 * Transliterates text between two parallel 64-character alphabets, one Cyrillic and one Latin with
 * letters such as ç, ə, ğ and ş. Each character is swapped for the one at the same index in the
 * other string. Characters found in neither pass through unchanged, and null yields an empty
 * string.
 */
package common;

public class cyr2uni {

    /* Cyrillic characters */
    public static String cyrCharSet = "\u0430\u0431\u0436\u0447\u0434\u0435\u044f\u0444\u044d\u044c\u0449\u0445\u044b\u0438\u044a\u043a\u0433\u043b\u043c\u043d\u043e\u044e\u043f\u0440\u0441\u0448\u0442\u0443\u0446\u0432\u0439\u0437\u0410\u0411\u0416\u0427\u0414\u0415\u042f\u0424\u042d\u042c\u0429\u0425\u042b\u0418\u042a\u041a\u0413\u041b\u041c\u041d\u041e\u042e\u041f\u0420\u0421\u0428\u0422\u0423\u0426\u0412\u0419\u0417";
    /* Unicode characters */
    public static String uniCharSet = "abcçdeəfgğhxıijkqlmnoöprsştuüvyzABCÇDEƏFGĞHXIİJKQLMNOÖPRSŞTUÜVYZ";

    public cyr2uni() {
    }

    /**
     * Converts cyrillic to unicode string
     *
     * @param <b>cyrString</b> - Cyrillic string
     */
    public static String convert(String cyrString) {
        String result = "";
        if (cyrString != null) {
            for (int i = 0; i < cyrString.length(); i++) {
                // The index found in one alphabet picks the character at the same index in the
                // other, so both strings must keep the same length and order. For example, 'a'
                // sits at index 0 of uniCharSet, so deconvert returns the first Cyrillic
                // character. indexOf returns the first match, so a repeated character always maps
                // by its first position.
                int ind = cyrCharSet.indexOf(cyrString.substring(i, i + 1));
                if (ind == -1) {
                    result += cyrString.substring(i, i + 1);
                } else {
                    result += uniCharSet.substring(ind, ind + 1);
                }
            }
            return result;
        } else {
            return result;
        }
    }

    /*
     * Converts unicode to cyrillic string
     * 
     */
    public static String deconvert(String uniString) {
        String result = "";
        if (uniString != null) {
            for (int i = 0; i < uniString.length(); i++) {
                int ind = uniCharSet.indexOf(uniString.substring(i, i + 1));
                if (ind == -1) {
                    result += uniString.substring(i, i + 1);
                } else {
                    result += cyrCharSet.substring(ind, ind + 1);
                }
            }
            return result;
        } else {
            return result;
        }
    }
}
