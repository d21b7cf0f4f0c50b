/*
 * Tests the form-script helpers TableCalculation and XmlUtil against tables and controls built
 * through the renderer's wrapper classes. The static helpers build a table in which only column 0
 * may carry a lookup and column 2 uses a money format. Each test then drives data in and checks
 * what comes out: a formula column recomputed on edits, tables read from and written to XML, and
 * single controls read from and written to XML.
 */
package az.com.cybernet.avis.ebyn.bdp;

import static org.junit.Assert.*;

import com.cs.ui.formattedEdit.editFormat.EditFormat;
import com.cs.ui.lookup.LookupData;
import com.cs.ui.lookup.LookupList;
import com.cs.ui.table.tableColumnFormat.EditTableColumnFormat;
import com.cs.uid.renderer.java.components.ControlWrapper;
import com.cs.uid.renderer.java.components.RadioGroupWrapper;
import com.cs.uid.renderer.java.components.TableColumnWrapper;
import com.cs.uid.renderer.java.components.TableWrapper;

import common.CommonUtils;

import org.junit.Test;
import org.mozilla.javascript.NativeArray;
import org.w3c.dom.Node;

/** The form-script helpers on tables built as the renderer builds them. */
public class FormHelpersTest {

    static TableWrapper table(int columns, LookupList lookup) {
        TableWrapper t = new TableWrapper();
        for (int i = 0; i < columns; i++) {
            // Column 2 gets the MONEY,2 format, which the first test relies on to read 2.5 * 3
            // back as 7.50.
            t.addColumn(new TableColumnWrapper(new EditTableColumnFormat(EditFormat.getEditFormatFromString(i == 2 ? "MONEY,2" : "EDIT")),
                    i == 0 ? lookup : null));
        }
        return t;
    }

    static NativeArray array(Object... items) {
        return new NativeArray(items);
    }

    static LookupData entry(String kod2, String name) {
        LookupData d = new LookupData();
        d.put("kod2", kod2);
        d.put("name", name);
        return d;
    }

    @Test
    public void formulaColumnFollowsTheRow() {
        TableWrapper t = table(3, null);
        // Column 2 is bound to C0*C1, and its result stays null until both operands are set.
        new TableCalculation().init(t, 2, "C0*C1");
        t.addRow();
        t.setData(0, 0, "2.5");
        assertNull(t.getData(0, 2));
        t.setData(0, 1, "3");
        assertEquals("7.50", t.getData(0, 2));

        TableWrapper c = table(4, null);
        // 9 > 4 takes the first branch, (9 - 4) / 2, which the test expects to read back as 3;
        // with C1 at 12 the second branch gives -max(12, 1) = -12.
        new TableCalculation().init(c, 3, "C0 > C1 ? (C0 - C1) / 2 : -max(C1, 1)");
        c.addRow();
        c.setData(0, 0, "9");
        c.setData(0, 1, "4");
        assertEquals("3", c.getData(0, 3));
        c.setData(0, 1, "12");
        assertEquals("-12", c.getData(0, 3));

        // Each formula must be rejected by init: a reference not in the C form, a column beyond
        // the three-column table, and a dangling operator.
        for (String bad : new String[] {"X1+1", "C9", "C0*"}) {
            try {
                new TableCalculation().init(table(3, null), 2, bad);
                fail(bad);
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void tablesGoToXmlAndBack() {
        LookupList lookup = new LookupList("kod2");
        lookup.add(entry("01", "Mal"));
        lookup.add(entry("02", "Xidmət"));
        TableWrapper t = table(3, lookup);
        Node root = CommonUtils.createDocumentFromXML("<form><cedvel><row><k>01</k><ad>A &amp; B</ad><m>5</m></row><row/>"
                + "<row><k>02</k><ad>x &lt; 'y'</ad><m>7</m></row></cedvel></form>").getDocumentElement();
        NativeArray tags = array("k", "ad", "m");
        // The empty row is expected to be dropped, leaving two rows, and the entities to be
        // decoded. The k value should resolve through the lookup to its entry, and column 2 of the
        // first row should stay null.
        XmlUtil.xml2t(root, t, array(2), tags, "cedvel", "row");
        assertEquals(2, t.getRowCount());
        assertEquals("Xidmət", ((LookupData) t.getData(1, 0)).get("name"));
        assertEquals("A & B", t.getData(0, 1));
        assertNull(t.getData(0, 2));

        Node upd = CommonUtils.createDocumentFromXML("<form><cedvel><row><k>02</k><m>70</m></row><row><k>03</k><m>1</m></row>"
                + "</cedvel></form>").getDocumentElement();
        // This second read passes k as the last argument, so the row whose k is 02 gets m = 70
        // while the first row keeps a null m.
        XmlUtil.xml2t(upd, t, array(0), tags, "cedvel", "row", "k");
        assertEquals("70", t.getData(1, 2));
        assertNull(t.getData(0, 2));

        t.addRow();
        // The blank row added above is left out here, the lookup cell is written as its kod2, and
        // apostrophes come out as &apos;.
        assertEquals("<cedvel>\n\t<row>\n\t\t<k>01</k>\n\t\t<ad>A &amp; B</ad>\n\t</row>\n\t<row>\n\t\t<k>02</k>\n"
                + "\t\t<ad>x &lt; &apos;y&apos;</ad>\n\t\t<m>70</m>\n\t</row>\n</cedvel>\n",
                XmlUtil.t2xml("", t, null, tags, "cedvel", "row", null));
        // With array(1) and no last argument, the blank row is written as an empty row element.
        assertTrue(XmlUtil.t2xml("", t, array(1), tags, "cedvel", "row").endsWith("<m>70</m>\n\t</row>\n\t<row>\n\t</row>\n</cedvel>\n"));
        t.clear();
        // An empty table yields an empty string, not an empty cedvel element.
        assertEquals("", XmlUtil.t2xml("", t, null, tags, "cedvel", "row", null));
    }

    @Test
    public void controlsGoToXmlAndBack() {
        Node root = CommonUtils.createDocumentFromXML("<form><ad>Əli &amp; Co</ad><novu>2</novu></form>").getDocumentElement();
        ControlWrapper text = new ControlWrapper();
        RadioGroupWrapper radio = new RadioGroupWrapper();
        XmlUtil.xml2f(root, text, "ad");
        XmlUtil.xml2f(root, radio, "novu");
        // A tag missing from the XML leaves the control's earlier text unchanged.
        XmlUtil.xml2f(root, text, "yoxdur");
        assertEquals("Əli & Co", text.getPropertyAsText("text"));
        assertEquals("2", radio.getPropertyAsText("value"));
        assertEquals("<ad>Əli &amp; Co</ad>\n", XmlUtil.f2xml("", text, "ad"));
        // The given indent is prefixed to the element.
        assertEquals("\t<novu>2</novu>\n", XmlUtil.f2xml("\t", radio, "novu"));
    }
}
