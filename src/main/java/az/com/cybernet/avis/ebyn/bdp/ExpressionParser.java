/*
 * Recursive-descent parser that turns a formula string into an exp_node tree. Each method parses
 * one precedence level and calls the next tighter one: conditional, comparison, additive, term,
 * unary, then primary. All of them share the cursor text/pos through accept and expect, which skip
 * whitespace before each token, so one instance parses one formula at a time.
 */
package az.com.cybernet.avis.ebyn.bdp;

import java.util.ArrayList;

/**
 * Parses a formula into a tree of exp_node: numbers, names, + - * /, unary minus, comparisons,
 * cond ? a : b, parentheses and function calls such as max(C0, C1).
 */
public class ExpressionParser {
	String text;
	int pos;

	public exp_node parse(String formula) throws ParserException {
		text = formula;
		pos = 0;
		// Trailing input is an error. For "1 2", conditional stops after 1 and this reports
		// unexpected '2' at 2.
		exp_node node = conditional();
		skipSpaces();
		if (pos < text.length()) throw new ParserException("unexpected '" + text.charAt(pos) + "' at " + pos);
		return node;
	}

	exp_node conditional() throws ParserException {
		exp_node cond = comparison();
		if (!accept("?")) return cond;
		// Both branches recurse into conditional, so "a ? b : c ? d : e" nests to the right.
		exp_node exprTrue = conditional();
		expect(":");
		return new cond_exp_node(cond, exprTrue, conditional());
	}

	exp_node comparison() throws ParserException {
		exp_node left = additive();
		// Two-character operators must be tried first. Otherwise "<=" would match "<" and leave
		// "=" for additive, which fails.
		String[] ops = {"<=", ">=", "==", "!=", "<", ">"};
		for (String op : ops) {
			// Only one comparison is taken, so "a < b < c" leaves "< c" unparsed and parse throws.
			if (accept(op)) return new bin_exp_node(op, left, additive());
		}
		return left;
	}

	exp_node additive() throws ParserException {
		exp_node node = term();
		// The loop builds left-associative trees: "8 - 3 - 2" becomes (8 - 3) - 2.
		while (true) {
			if (accept("+")) node = new bin_exp_node("+", node, term());
			else if (accept("-")) node = new bin_exp_node("-", node, term());
			else return node;
		}
	}

	exp_node term() throws ParserException {
		exp_node node = unary();
		while (true) {
			if (accept("*")) node = new bin_exp_node("*", node, unary());
			else if (accept("/")) node = new bin_exp_node("/", node, unary());
			else return node;
		}
	}

	exp_node unary() throws ParserException {
		// Unary minus binds tighter than * and /, so "-2 * 3" is (-2) * 3; unary plus adds no
		// node.
		if (accept("-")) return new unary_exp_node("-", unary());
		if (accept("+")) return unary();
		return primary();
	}

	exp_node primary() throws ParserException {
		if (accept("(")) {
			exp_node node = conditional();
			expect(")");
			return node;
		}
		skipSpaces();
		int start = pos;
		if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) pos++;
			return new exp_node(exp_node.NUMBER, text.substring(start, pos));
		}
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) pos++;
		if (start == pos || Character.isDigit(text.charAt(start))) {
			throw new ParserException("a number, a name or '(' expected at " + start);
		}
		String name = text.substring(start, pos);
		if (!accept("(")) return new exp_node(exp_node.NAME, name);
		ArrayList<exp_node> params = new ArrayList<exp_node>();
		if (!accept(")")) {
			do {
				params.add(conditional());
			} while (accept(","));
			expect(")");
		}
		return new func_exp_node(name, params.toArray(new exp_node[0]));
	}

	void skipSpaces() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
	}

	boolean accept(String token) {
		skipSpaces();
		if (text.startsWith(token, pos)) {
			pos += token.length();
			return true;
		}
		return false;
	}

	void expect(String token) throws ParserException {
		if (!accept(token)) throw new ParserException("'" + token + "' expected at " + pos);
	}
}
