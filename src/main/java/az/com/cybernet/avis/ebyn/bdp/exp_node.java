package az.com.cybernet.avis.ebyn.bdp;

/**
 * A node of a parsed formula: a number (type NUMBER) or a name (type NAME, such as "C0"); the
 * subclasses are the operators and function calls.
 */
public class exp_node {
	public static final int NUMBER = 27;
	public static final int NAME = 28;
	public static final int OPERATOR = 29;

	public int type;
	public String value;

	public exp_node(int type, String value) {
		this.type = type;
		this.value = value;
	}
}
