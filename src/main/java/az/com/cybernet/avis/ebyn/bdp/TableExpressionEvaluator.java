/*
 * Walks an exp_node tree recursively for one fixed table row and produces a BigDecimal or null.
 * Names are read as column numbers from that row. A blank cell passes null up through every
 * operator and function. Comparisons yield 1 or 0, so they can drive cond ? a : b.
 */
package az.com.cybernet.avis.ebyn.bdp;

import com.cs.uid.renderer.java.components.TableWrapper;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Evaluates a formula tree over one row of a table, after TableCalculation has turned each name
 * into its column number. An empty cell makes the result null.
 */
public class TableExpressionEvaluator {
	TableWrapper table;
	int row;

	public TableExpressionEvaluator(TableWrapper table, int row) {
		this.table = table;
		this.row = row;
	}

	public Object evaluate(exp_node node) {
		return value(node);
	}

	BigDecimal value(exp_node node) {
		if (node instanceof cond_exp_node) {
			cond_exp_node cn = (cond_exp_node) node;
			BigDecimal c = value(cn.cond);
			if (c == null) return null;
			// Any nonzero condition picks exprTrue; a null condition yields null without
			// evaluating either branch.
			return value(c.signum() != 0 ? cn.exprTrue : cn.exprFalse);
		}
		if (node instanceof bin_exp_node) {
			bin_exp_node bn = (bin_exp_node) node;
			BigDecimal a = value(bn.left);
			BigDecimal b = value(bn.right);
			if (a == null || b == null) return null;
			switch (bn.value) {
				case "+": return a.add(b);
				case "-": return a.subtract(b);
				case "*": return a.multiply(b);
				// DECIMAL64 keeps 16 significant digits, so 1 / 3 gives 0.3333333333333333. A zero
				// divisor throws ArithmeticException.
				case "/": return a.divide(b, MathContext.DECIMAL64);
				case "<": return truth(a.compareTo(b) < 0);
				case "<=": return truth(a.compareTo(b) <= 0);
				case ">": return truth(a.compareTo(b) > 0);
				case ">=": return truth(a.compareTo(b) >= 0);
				// compareTo ignores scale, so 2.0 == 2 gives 1.
				case "==": return truth(a.compareTo(b) == 0);
				// Any operator not matched above ends here; from the parser that can only be "!=".
				default: return truth(a.compareTo(b) != 0);
			}
		}
		if (node instanceof unary_exp_node) {
			BigDecimal a = value(((unary_exp_node) node).operand);
			return a == null ? null : a.negate();
		}
		if (node instanceof func_exp_node) {
			return function((func_exp_node) node);
		}
		if (node.type == exp_node.NAME) {
			Object cell = table.getData(row, Integer.parseInt(node.value));
			if (cell == null || cell.toString().trim().equals("")) return null;
			// Cell text that is not a number makes the BigDecimal constructor throw
			// NumberFormatException.
			return new BigDecimal(cell.toString().trim());
		}
		return new BigDecimal(node.value);
	}

	/** abs(x), round(x, n), min(x, y...), max(x, y...) */
	BigDecimal function(func_exp_node fn) {
		BigDecimal[] p = new BigDecimal[fn.params.length];
		for (int i = 0; i < p.length; i++) {
			p[i] = value(fn.params[i]);
			if (p[i] == null) return null;
		}
		if (fn.value.equals("abs") && p.length == 1) return p[0].abs();
		// Rounds HALF_UP to scale p[1]: round(2.345, 2) gives 2.35.
		if (fn.value.equals("round") && p.length == 2) return p[0].setScale(p[1].intValue(), BigDecimal.ROUND_HALF_UP);
		if ((fn.value.equals("min") || fn.value.equals("max")) && p.length > 0) {
			BigDecimal res = p[0];
			for (BigDecimal v : p) res = fn.value.equals("min") ? res.min(v) : res.max(v);
			return res;
		}
		// Wrong arity lands here too: abs(1, 2) throws "unknown function: abs/2".
		throw new IllegalArgumentException("unknown function: " + fn.value + "/" + p.length);
	}

	static BigDecimal truth(boolean b) {
		return b ? BigDecimal.ONE : BigDecimal.ZERO;
	}
}
