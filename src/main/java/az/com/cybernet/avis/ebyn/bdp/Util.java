package az.com.cybernet.avis.ebyn.bdp;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

/**
 * Helpers for the arrays that form scripts pass in.
 */
public class Util {

	/** True when the array holds the number index; a null array holds nothing. */
	public static boolean arrayContainsIndex(NativeArray array, int index) {
		if (array == null) return false;
		for (Object o : array) {
			if (o instanceof Number && ((Number) o).intValue() == index) return true;
		}
		return false;
	}

	/** The element at index as text, or null when there is none. */
	public static String getStringArrayElement(NativeArray array, int index) {
		Object o = array.get(index, array);
		if (o == null || o == Scriptable.NOT_FOUND) return null;
		return Context.toString(o);
	}

	public static String replaceStr(String text, String from, String to) {
		return text.replace(from, to);
	}
}
