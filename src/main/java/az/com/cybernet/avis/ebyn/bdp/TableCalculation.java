/*
 * Keeps one table column filled with the result of a formula over the other cells of the same row.
 * init reads the target column's money scale and parses the formula once. traverseNodeTree then
 * checks every column reference in the parsed tree and rewrites it from "C<n>" to the bare index.
 * init finally registers a dataChanged listener that evaluates the tree against the changed row
 * and writes the result into the target column. tw and scale are set by init and read later by the
 * listener.
 */
package az.com.cybernet.avis.ebyn.bdp;

import com.cs.ui.formattedEdit.editFormat.MoneyEditFormat;
import com.cs.ui.table.tableColumnFormat.EditTableColumnFormat;
import com.cs.ui.table.tableColumnFormat.TableColumnFormat;
import com.cs.uid.renderer.java.components.TableColumnWrapper;
import com.cs.uid.renderer.java.components.TableWrapper;
import com.cs.uid.renderer.java.components.event.TableDataChangedEvent;
import com.cs.uid.renderer.java.runtime.IUIEventListener;
import com.cs.uid.renderer.java.runtime.UIRunTimeEvent;

import java.math.BigDecimal;

/**
 * Each instance serves one formula column, because init stores its table and scale in fields that
 * the listener it registers keeps reading.
 */
public class TableCalculation {
	
	TableWrapper tw;
	int scale = 0;
	
	/** Visit each node in the tree built from the expression and
	 *  change name to value, for example "C0"->0 */
	void traverseNodeTree(exp_node node) {

		if (node instanceof bin_exp_node)  {
			bin_exp_node bn = (bin_exp_node) node;
			traverseNodeTree(bn.left);
			traverseNodeTree(bn.right);
		}
		else if (node instanceof unary_exp_node) {
			unary_exp_node un = (unary_exp_node) node;
			traverseNodeTree(un.operand);
		}
		else if (node instanceof cond_exp_node) {
			cond_exp_node cn = (cond_exp_node) node;
			traverseNodeTree(cn.cond);
			traverseNodeTree(cn.exprTrue);
			traverseNodeTree(cn.exprFalse);
		}
		else if (node instanceof func_exp_node) {
			func_exp_node fn = (func_exp_node) node;
			int paramCount = fn.params.length;
			for (int i = 0; i < paramCount; i++)
				traverseNodeTree(fn.params[i]);
		}
		else if (node.type == exp_node.NAME) {
			String name = node.value;
			if (name.charAt(0) != 'C') throw 
			new RuntimeException("names must be in 'C<col_number>' format");
			int col = -1;
			try { col = Integer.parseInt(name.substring(1)); }
			catch (NumberFormatException ex) { throw 
			new RuntimeException("names must be in 'C<col_number>' format"); }
			if (col < 0 || col >= tw.getColumnCount()) throw 
			new RuntimeException("column index is not in valid range: " + name);
			node.value = name.substring(1);
		}
	}
	
	public void init(final TableWrapper tw,final int column, String formula) {
		this.tw = tw;
		TableColumnWrapper tcw = tw.getColumn(column);
		TableColumnFormat tcf = tcw.getType();
		// scale stays 0 unless the column has an EDIT format whose edit format is MONEY; in that
		// case it takes that money format's scale.
		if( tcf != null && tcf.getTableColumnFormatName() == "EDIT"){
			if(((EditTableColumnFormat)tcf).getEditFormat().getEditFormatName() == "MONEY"){
				this.scale = ((MoneyEditFormat)((EditTableColumnFormat)tcf).getEditFormat()).getScale();
			}
		}
		final ExpressionParser parser = new ExpressionParser();
		final exp_node node;
		try {
			node = parser.parse(formula);
		}
		catch (ParserException ex) { throw new RuntimeException(ex); }
		// The tree is parsed and checked once here; the listener below reuses the same node for
		// every row it evaluates.
		traverseNodeTree(node);
		
		tw.addUIEventListener("dataChanged", new IUIEventListener(){
			public void onEvent(UIRunTimeEvent ev) {
			  TableDataChangedEvent tce = (TableDataChangedEvent)ev;
			  // Only change events of type 0 trigger a recompute; all other types are ignored.
			  if(tce.getType() == 0) {
				  TableExpressionEvaluator tee = new TableExpressionEvaluator(tw, tce.getRow());
				  try {
					  Object o = tee.evaluate(node);
					  if(o != null){
						  if(o instanceof BigDecimal){
							  BigDecimal decimal = (BigDecimal)o;
							  // With scale 2, a result of 12.345 becomes 12.35 under half-up
							  // rounding. A result that is not a BigDecimal is written through
							  // toString without rounding, and a null result leaves the cell as it
							  // was.
							  decimal = decimal.setScale(scale,BigDecimal.ROUND_HALF_UP);
							  String text = decimal.toString();
							  tw.setData(tce.getRow(), column, text);
						  } else {
							  String text = o.toString();
							  tw.setData(tce.getRow(), column, text);
						  }
					  }
				  } catch (Exception ex) {
					  ex.printStackTrace();
					  // a formula that cannot be computed leaves no stale result behind
					  tw.setData(tce.getRow(), column, "");
				  }
			  }
			}
		});
	}
}
