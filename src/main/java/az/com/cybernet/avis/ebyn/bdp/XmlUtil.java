/*
 * Moves data in both directions between DOM XML and the UI's table and field wrappers. xml2t loads
 * XML rows into a table, either replacing its contents or updating rows found by a key. t2xml
 * writes table rows back out as nested text elements, and xml2f and f2xml do the same for a single
 * control. On reading, a lookup column's text is replaced by its lookup list's result; on writing,
 * a lookup cell is written as its key property. Every value written passes through mapEntities,
 * and getElement finds child elements for the readers.
 */
package az.com.cybernet.avis.ebyn.bdp;

import com.cs.ui.lookup.LookupData;
import com.cs.uid.renderer.java.components.ControlWrapper;
import com.cs.uid.renderer.java.components.RadioGroupWrapper;
import com.cs.uid.renderer.java.components.TableColumnWrapper;
import com.cs.uid.renderer.java.components.TableWrapper;
import com.cs.util.XMLUtils;

import org.mozilla.javascript.NativeArray;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtil {
	/**
	 * The table is cleared first. A table row is added only when the XML row has at least one
	 * child for a loaded column, so rowIndex counts added rows rather than following i. For
	 * example, if XML rows 0 and 2 match but row 1 has no matching child, they become table rows 0
	 * and 1. A matched child whose value is null still creates the row but leaves its cell unset.
	 */
	public static void xml2t(Node root, TableWrapper table, NativeArray columnsToNotLoad, NativeArray tagNames, String tableTagName, String rowTagName) {
		table.clear();
		Node tableNode = XMLUtils.getElementByTagName2(root, tableTagName);
		if (tableNode == null) return;
		NodeList rowNodes = XMLUtils.getElementsByTagName2((Element)tableNode, rowTagName);
		if (rowNodes == null) return;
		int rowIndex = -1;
		for (int i = 0; i < rowNodes.getLength(); i++) {
			Node row = rowNodes.item(i);
			boolean bRowAdded = false;
			for (int j = 0; j < table.getColumnCount(); j++) {
			 	// A column is skipped when Util.arrayContainsIndex finds j in columnsToNotLoad.
			 	// Its child tag name is taken from tagNames at the same index j.
			 	if (Util.arrayContainsIndex(columnsToNotLoad, j)) continue;
			 	String tagName = Util.getStringArrayElement(tagNames, j);
			 	Node col = getElement(row, tagName);
			 	if (col != null) {
			 		if (!bRowAdded) { table.addRow(); rowIndex++; bRowAdded = true; }
			 		Object nodeValue = XMLUtils.getNodeValue(col);
			 		if(nodeValue != null){
			 	        TableColumnWrapper tcw = table.getColumn(j);
			 			if( tcw.getLookupList() != null){
			 				// For a lookup column, the cell gets whatever the lookup list returns
			 				// for the XML text instead of the text itself.
			 				nodeValue = tcw.getLookupList().get(nodeValue.toString());
			 			}
			 			table.setData(rowIndex, j, nodeValue);			 			
			 		}
			 	}
			}
		}
	}
	
	/**
	 * Unlike the other overload, this one does not clear the table and adds no rows. Each XML row
	 * is matched to an existing row through its columnToSearch child, and only that row's cells
	 * are overwritten. An XML row with no key value or no matching table row is skipped.
	 */
	public static void xml2t(Node root, TableWrapper table, NativeArray columnsToNotLoad, NativeArray tagNames, String tableTagName, String rowTagName, String columnToSearch) {
		Node tableNode = XMLUtils.getElementByTagName2(root, tableTagName);
		if (tableNode == null) return;
		NodeList rowNodes = XMLUtils.getElementsByTagName2((Element)tableNode, rowTagName);
		if (rowNodes == null) return;

		for (int i = 0; i < rowNodes.getLength(); i++) {
			Node row = rowNodes.item(i);
			Node keyCol = getElement(row, columnToSearch);
			Object keyNodeValue = XMLUtils.getNodeValue(keyCol);
			if(keyNodeValue != null){
				// findRow returns the first match only, so when a key appears twice in the table,
				// only the upper row is updated.
				int replaceRow = findRow(table, keyNodeValue.toString());
				if(replaceRow >=0){
					for (int j = 0; j < table.getColumnCount(); j++) {
						if (Util.arrayContainsIndex(columnsToNotLoad, j)) continue;
						String tagName = Util.getStringArrayElement(tagNames, j);
					 	Node col = getElement(row, tagName);
					 	if (col != null) {
					 		Object nodeValue = XMLUtils.getNodeValue(col);
					 		if(nodeValue != null){
					 			TableColumnWrapper tcw = table.getColumn(j);
					 			if( tcw.getLookupList() != null){
					 				nodeValue = tcw.getLookupList().get(nodeValue.toString());
					 			}
					 			table.setData(replaceRow, j, nodeValue);			 			
					 		}
					 	}
					 	
					}
				}

			 	
			}

			 
			
			
		}
	}
	
	/**
	 * Compares the key with the kod2 entry of the LookupData in column 0, from the top row down.
	 * Rows whose column 0 is null are skipped, and -1 means no row matched. Column 0 must hold
	 * LookupData or null, since any other value fails the cast.
	 */
	private static int findRow(TableWrapper table, String key){
		LookupData rowData = null;
		for(int rowIndex = 0; rowIndex < table.getRowCount(); rowIndex++){
			rowData = (LookupData)table.getData(rowIndex, 0);
			if(rowData != null){
				if(rowData.get("kod2").equals(key)) return rowIndex;
			}
		}
		return -1;				
		
	}
	
	private static boolean isRowComplete(TableWrapper table, int row, NativeArray columnsToNotExpectSaveData){
		for (int i = 0; i < table.getColumnCount(); i++) {
			Object o = table.getData(row, i);
			String v = null;
			if (columnsToNotExpectSaveData == null || 
					!Util.arrayContainsIndex(columnsToNotExpectSaveData, i)) {
				if (o == null) return false;
				v = o.toString();
				TableColumnWrapper tcw = table.getColumn(i);
				if (o instanceof LookupData && tcw.getLookupList() != null) {
					LookupData ld = (LookupData)o;
					v = ld.get(tcw.getLookupList().getKeyPropertyName());
				}
				if (v == null) return false;
				if (v.equals("")) return false; 
			}
		}
		return true;
	}
	
	/**
	 * Returns true as soon as one counted column holds a non-empty value. A lookup cell counts by
	 * its key property, so a LookupData whose key is null or empty counts as no data. A null
	 * exclusion array means every column is counted.
	 */
	private static boolean isThereDataInRow(TableWrapper table, int row, NativeArray columnsToNotExpectSaveData){
		for (int i = 0; i < table.getColumnCount(); i++) {
			Object o = table.getData(row, i);
			String v = null;
			if (columnsToNotExpectSaveData == null || 
					!Util.arrayContainsIndex(columnsToNotExpectSaveData, i)) {
				if (o == null) continue;
				v = o.toString();
				TableColumnWrapper tcw = table.getColumn(i);
				if (o instanceof LookupData && tcw.getLookupList() != null) {
					LookupData ld = (LookupData)o;
					v = ld.get(tcw.getLookupList().getKeyPropertyName());
				}
				if (v == null) continue;
				if (v.equals("")) continue; 
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Rows in which isThereDataInRow finds nothing are left out entirely. If no row remains, the
	 * result is an empty string instead of an empty table element. The opening table tag is built
	 * in its own buffer so that it can be dropped in that case.
	 */
	public static String t2xml(String indent, TableWrapper table, NativeArray columnsToNotSave, NativeArray tagNames, String tableTagName, String rowTagName, NativeArray columnsToNotExpectSaveData) {
		int rc = table.getRowCount();
		int cc = table.getColumnCount();
	    StringBuffer tableTag = new StringBuffer();
	    StringBuffer sb = new StringBuffer();
		// With an empty indent, tags t and r and one cell a holding x, the output is
		// "<t>\n\t<r>\n\t\t<a>x</a>\n\t</r>\n</t>\n".
		tableTag.append(indent); tableTag.append("<"); tableTag.append(tableTagName); tableTag.append(">\n");
		for (int i = 0; i < rc; i++) {
			
			boolean rowContainsData = isThereDataInRow(table, i, columnsToNotExpectSaveData); 
			if(rowContainsData){

			    sb.append(indent); sb.append("\t<"); sb.append(rowTagName); sb.append(">\n");
				for (int j = 0; j < cc; j++) {
					if (columnsToNotSave == null || !Util.arrayContainsIndex(columnsToNotSave, j)) {
						String tagName = Util.getStringArrayElement(tagNames, j);
						Object o = table.getData(i, j);
						String v = null;
						if(o != null){
							v = o.toString();
							TableColumnWrapper tcw = table.getColumn(j);
							if (o instanceof LookupData && tcw.getLookupList() != null) {
								LookupData ld = (LookupData)o;
								v = ld.get(tcw.getLookupList().getKeyPropertyName());
							}
						}
						// Null and empty values produce no element, so a row can have fewer
						// children than the table has columns.
						if (v != null && !v.equals("")) {
							sb.append(indent); sb.append("\t\t<"); sb.append(tagName); sb.append(">");
							v = mapEntities(v);
							sb.append(v); 
							sb.append("</"); sb.append(tagName); sb.append(">\n");
						}
					}
				}
			    sb.append(indent); sb.append("\t</"); sb.append(rowTagName); sb.append(">\n");
			    
			}
		}
		if(sb.toString().equals("")) return "";
		else{
		    tableTag.append(sb);	
		    tableTag.append(indent); tableTag.append("</"); tableTag.append(tableTagName); tableTag.append(">\n");		    
		    return tableTag.toString();
		}
		
	}

	/**
	 * Unlike the overload above, this one writes every row, including rows with no values, and
	 * always writes the table element, even for an empty table.
	 */
	public static String t2xml(String indent, TableWrapper table, NativeArray columnsToNotSave, NativeArray tagNames, String tableTagName, String rowTagName) {
		int rc = table.getRowCount();
		int cc = table.getColumnCount();
	    StringBuffer sb = new StringBuffer();
		sb.append(indent); sb.append("<"); sb.append(tableTagName); sb.append(">\n");
		for (int i = 0; i < rc; i++) {
		    sb.append(indent); sb.append("\t<"); sb.append(rowTagName); sb.append(">\n");
			for (int j = 0; j < cc; j++) {
				if (columnsToNotSave == null || !Util.arrayContainsIndex(columnsToNotSave, j)) {
					String tagName = Util.getStringArrayElement(tagNames, j);
					Object o = table.getData(i, j);
					String v = null;
					if(o != null){
						v = o.toString();
						TableColumnWrapper tcw = table.getColumn(j);
						if (o instanceof LookupData && tcw.getLookupList() != null) {
							LookupData ld = (LookupData)o;
							v = ld.get(tcw.getLookupList().getKeyPropertyName());
						}
					}
					if (v != null && !v.equals("")) {
						sb.append(indent); sb.append("\t\t<"); sb.append(tagName); sb.append(">");
						v = mapEntities(v);
						sb.append(v); 
						sb.append("</"); sb.append(tagName); sb.append(">\n");
					}
				}
			}
			sb.append(indent); sb.append("\t</"); sb.append(rowTagName); sb.append(">\n");
		}
		sb.append(indent); sb.append("</"); sb.append(tableTagName); sb.append(">\n");  
		return sb.toString();
		
	}

	/**
	 * A missing tag leaves the control unchanged. A radio group receives the text as its value
	 * property; any other control receives it as its text property.
	 */
	public static void xml2f(Node root, ControlWrapper control, String tagName) {
		Node n = XMLUtils.getElementByTagName2(root, tagName);
		if (n != null) {
			String val = XMLUtils.getNodeValue(n);
			if( control instanceof RadioGroupWrapper)
				control.setPropertyAsText("value", val);
			else
				control.setPropertyAsText("text", val);
		}
	}
	
	/**
	 * The element is always written, even when the control's text is empty, giving an element with
	 * no content.
	 */
	public static String f2xml(String indent, ControlWrapper control, String tagName) {
		  StringBuffer sb = new StringBuffer(60);
		  sb.append(indent); sb.append("<"); sb.append(tagName); sb.append(">");
		  String val = "";
		  if( control instanceof RadioGroupWrapper)
			  val=control.getPropertyAsText("value");
		  else
			  val=control.getPropertyAsText("text");
		  	val = mapEntities(val);
		  	sb.append(val); sb.append("</"); sb.append(tagName); sb.append(">\n");
		  	return sb.toString();
	}
	
	/**
	 * Searches only the direct children of root, in document order, and returns the first whose
	 * node name equals name exactly, or null. Deeper descendants are never found.
	 */
	public static Node getElement(Node root, String name) {
	  for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
	    if (n.getNodeName().equals(name)) return n;
	  }
	  return null;
	}
	
	/**
	 * Escapes the five XML special characters; for example, a<b & 'c' becomes a&lt;b &amp;
	 * &apos;c&apos;.
	 */
	public static String mapEntities(String text) {
	  // The & must be replaced first; otherwise the entities added later would be escaped again,
	  // turning "<" into "&lt;" and then "&amp;lt;".
	  if (text.indexOf("&") != -1) text = Util.replaceStr(text, "&", "&amp;");
	  if (text.indexOf("'") != -1) text = Util.replaceStr(text, "'", "&apos;");
	  if (text.indexOf("<") != -1) text = Util.replaceStr(text, "<", "&lt;");
	  if (text.indexOf(">") != -1) text = Util.replaceStr(text, ">", "&gt;");
	  if (text.indexOf("\"") != -1) text = Util.replaceStr(text, "\"", "&quot;");
	  return text;
	}
}
