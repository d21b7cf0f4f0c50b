package az.com.cybernet.avis.ebyn.bdp;

/** A unary minus or plus and its operand. */
public class unary_exp_node extends exp_node {
	public exp_node operand;

	public unary_exp_node(String op, exp_node operand) {
		super(OPERATOR, op);
		this.operand = operand;
	}
}
