package az.com.cybernet.avis.ebyn.bdp;

/** A call of a function (value: its name) with its parameters. */
public class func_exp_node extends exp_node {
	public exp_node[] params;

	public func_exp_node(String name, exp_node[] params) {
		super(OPERATOR, name);
		this.params = params;
	}
}
