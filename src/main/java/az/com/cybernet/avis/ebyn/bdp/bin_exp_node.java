package az.com.cybernet.avis.ebyn.bdp;

/** A binary operator (value: + - * / < <= > >= == !=) and its operands. */
public class bin_exp_node extends exp_node {
	public exp_node left;
	public exp_node right;

	public bin_exp_node(String op, exp_node left, exp_node right) {
		super(OPERATOR, op);
		this.left = left;
		this.right = right;
	}
}
