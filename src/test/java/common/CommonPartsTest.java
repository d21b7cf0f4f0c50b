/*
 * Checks CommonUtils helpers and small shared classes, one area per test. The areas are the
 * database connection factory, CustomTableModel with its check-all listener, text conversion and
 * the length-limited field, and the loading and result dialogs. Also covered are zip packaging and
 * unpacking, XML string helpers, date and status helpers, table column setup, and a standalone
 * program run in a child JVM. The zip helper builds test archives from alternating name and text
 * arguments, row wraps cells into the Vector rows the model takes, and isOpen reads /proc/self/fd,
 * so that check works only on Linux.
 */
package common;

import static common.TestSupport.*;
import static org.junit.Assert.*;

import com.cs.ui.vhf.MDIVHF;
import com.cs.ui.vhf.MainWnd;
import common.component.JTextFieldMaxLength;

import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.Test;

import pkg.plugin.exchange.Utils;
import sun.misc.BASE64Decoder;

/** The Oracle connection, the table model, the small controls and the CommonUtils helpers. */
public class CommonPartsTest {

    /**
     * Arguments pair up: each even index is an entry name and the following one is its UTF-8 text,
     * so an odd count throws ArrayIndexOutOfBoundsException at the last name.
     */
    static File zip(File f, String... namesAndTexts) throws Exception {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zos.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        return f;
    }

    static Vector row(Object... cells) {
        return new Vector(Arrays.asList(cells));
    }

    /** Whether this process holds the file open. */
    static boolean isOpen(File f) throws Exception {
        // Each entry in /proc/self/fd links to a file this process has open, and getCanonicalPath
        // resolves the link, so a matching path means the file is still open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(f.getCanonicalPath())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void oracleConnectionChecksThePassword() throws Exception {
        // A connection from this factory has auto-commit off, and a wrong password yields null
        // rather than an exception.
        Connection c = ConnDataBaseOracle.createNewConnection("vhf", "vhf", "vhf");
        assertFalse(c.getAutoCommit());
        assertTrue(c.createStatement().executeQuery("select 1").next());
        c.close();
        assertNull(ConnDataBaseOracle.createNewConnection("vhf", "vhf", "wrong"));
    }

    @Test
    public void tableModelRowsAndCheckColumn() throws Exception {
        Vector rows = new Vector();
        rows.add(row(Boolean.FALSE, "b", "1"));
        rows.add(row(Boolean.FALSE, "a", ""));
        rows.add(row(Boolean.FALSE, "b", "3"));
        CustomTableModel m = new CustomTableModel(new String[] {"ch", "ad", "say"}, rows);
        // Row 1 holds an empty string in column 2, and getCell skips it, giving "1" and "3".
        assertEquals(Arrays.asList("1", "3"), m.getCell(2));
        String[] wide = {"c0", "c1", "c2", "c3", "c4", "c5", "c6", "c7", "c8", "c9", "c10"};
        Vector one = new Vector();
        one.add(row("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"));
        // An eleven-column model checks that getCell also reaches a two-digit column index.
        assertEquals(Arrays.asList("10"), new CustomTableModel(wide, one).getCell(10));
        // The distinct values of b, a, b are a and b; they are compared as sets because their
        // order is not fixed.
        assertEquals(new HashSet(Arrays.asList("a", "b")), new HashSet(Arrays.asList(m.getCellDistinct(1))));
        assertEquals(2, m.getRowByValue(2, "3"));
        assertEquals(-1, m.getRowByValue(2, "9"));

        JTable table = new JTable(m);
        JCheckBox all = new JCheckBox();
        // The listener copies the check box state into column 0 of every row.
        all.addItemListener(new MyItemListener(table, 0));
        all.setSelected(true);
        for (int i = 0; i < 3; i++) {
            assertEquals(Boolean.TRUE, m.getValueAt(i, 0));
        }
        // An event whose source is an AWT Checkbox and not a Swing check box is ignored, so row 1
        // stays TRUE.
        java.awt.Checkbox notAButton = new java.awt.Checkbox();
        new MyItemListener(table, 0).itemStateChanged(new ItemEvent(notAButton, ItemEvent.ITEM_STATE_CHANGED, notAButton,
                ItemEvent.DESELECTED));
        assertEquals(Boolean.TRUE, m.getValueAt(1, 0));
        all.setSelected(false);
        assertEquals(Boolean.FALSE, m.getValueAt(1, 0));

        // Three rows become five, and the cell read at row 2, column 1 is blank.
        m.insertRow(1, 2);
        assertEquals(5, m.getRowCount());
        assertEquals("", m.getValueAt(2, 1));
        // Deleting index 9 in a four-row model changes nothing, so 5 − 1 leaves 4 rows.
        m.deleteRow(0);
        m.deleteRow(9);
        assertEquals(4, m.getRowCount());
        m.addRow();
        assertEquals(5, m.getRowCount());
        m.clear();
        assertEquals(0, m.getRowCount());

        // A commit on a closed connection surfaces as a RuntimeException.
        Connection closed = ConnDataBaseOracle.createNewConnection("vhf", "vhf", "vhf");
        closed.close();
        try {
            m.commit(closed);
            fail("a failed commit is not passed over");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void smallControlsAndDialogs() {
        String az = "Azərbaycan Respublikası, Şəki 2026";
        // deconvert and convert round-trip the Azerbaijani letters, and convert(null) returns an
        // empty string.
        String cyr = cyr2uni.deconvert(az);
        assertNotEquals(az, cyr);
        assertEquals(az, cyr2uni.convert(cyr));
        assertEquals("", cyr2uni.convert(null));

        JTextFieldMaxLength field = new JTextFieldMaxLength(8);
        // With a limit of 8, text inserted into a full field is refused and the field keeps its 8
        // characters.
        field.setText("12345678");
        field.replaceSelection("9");
        assertEquals("12345678", field.getText());

        PublicFrame.setTOKEN("t1");
        // An empty token is ignored, so "t1" stays the current token.
        PublicFrame.setTOKEN("");
        assertEquals("t1", PublicFrame.getTOKEN());

        MainWnd wnd = MDIVHF.getApp().getMainWnd();
        wnd.getContentPane().add(new JLabel("x"));
        // The loading dialog shows itself and disables the main window's content until son enables
        // it again.
        DlgLoading loading = new DlgLoading(wnd);
        assertTrue(loading.isVisible());
        assertFalse(wnd.getContentPane().getComponent(0).isEnabled());
        loading.son(wnd);
        assertTrue(wnd.getContentPane().getComponent(0).isEnabled());
        loading.dispose();
        // The label at index 1 shows the second argument, "1", as the cancelled count.
        DlgSyncResult result = new DlgSyncResult(wnd, "3", "1");
        assertTrue(result.isVisible());
        assertEquals("Ləğv faktura sayı :1", ((JLabel) ((javax.swing.JPanel) result.getContentPane().getComponent(0)).getComponent(1)).getText());
        result.dispose();
    }

    @Test
    public void packages() throws Exception {
        File dir = tempDir();
        File a = write(new File(dir, "a.xml"), "<a>1</a>");
        File b = write(new File(dir, "b.xml"), "<b>2</b>");
        // paketYaz packs both files into p.zip and deletes the source files.
        CommonUtils.paketYaz(dir + "/p.zip", new ArrayList(Arrays.asList(a.getPath(), b.getPath())));
        assertFalse(a.exists());
        String url = new File(dir, "p.zip").toURI().toString();
        // Each entry's text is followed by a newline, in the order the entries were added.
        assertEquals("<a>1</a>\n<b>2</b>\n", CommonUtils.getVHFXmlFromZip(url));
        assertEquals("<a>1</a>\n<b>2</b>\n", CommonUtils.getBynXmlFromZip(url));
        assertEquals(Arrays.asList(dir + "/p.zip"), CommonUtils.generateZipList(dir + "/"));

        File out = new File(dir, "out");
        out.mkdir();
        // With a URL, unzipFiles returns "0" and also saves a copy of the archive named after its
        // path from "tmp" on, with slashes turned into underscores; for example, file:/tmp/x/p.zip
        // gives tmp_x_p.zip.
        assertEquals("0", CommonUtils.unzipFiles(url, out + "/"));
        String copy = url.substring(url.indexOf("tmp")).replaceAll("/", "_");
        assertTrue(new File(out, copy).isFile());
        // Unzipping from a local path returns "OK", deletes the archive and renames each entry to
        // name_date_ plus a 14-digit timestamp before the extension.
        assertEquals("OK", CommonUtils.unzipFilesFromLocal(dir + "/p.zip", out + "/"));
        assertFalse(new File(dir, "p.zip").exists());
        String[] names = out.list();
        Arrays.sort(names);
        // Sorting puts the a entry first, the b entry second and the tmp_ copy last.
        assertTrue(names[0].matches("a_date_\\d{14}\\.xml") && names[1].matches("b_date_\\d{14}\\.xml"));

        File c = write(new File(dir, "c.xml"), "<c/>");
        CommonUtils.zipFiles(dir + "/z.zip", new ArrayList(Arrays.asList(c.getPath())));
        assertEquals("<c/>\n", CommonUtils.getVHFXmlFromZip(new File(dir, "z.zip").toURI().toString()));
        // out holds three files here; this call leaves two, and since the next two calls delete
        // the a and b entries and the folder ends empty, the one removed here is the archive copy.
        CommonUtils.deleteFiles(out + "/", out.listFiles());
        assertEquals(2, out.list().length);
        CommonUtils.deleteFiles(new String[] {names[0]}, out + "/");
        CommonUtils.deleteFiles(new Vector<File>(Arrays.asList(new File(out, names[1]))));
        CommonUtils.deleteFiles(new ArrayList(Arrays.asList(dir + "/z.zip")));
        assertEquals(0, out.list().length);
        assertFalse(new File(dir, "z.zip").exists());

        zip(new File(dir, "inner.zip"), "doc.xml", "<doc/>");
        // The outer archive holds an inner.zip entry, info.html and a META-INF entry, and the
        // result folder ends up with inner.zip, doc.xml and info.html but nothing from META-INF.
        zip(new File(dir, "outer.zip"), "inner.zip", "", "info.html", "<p/>", "META-INF/x", "");
        File to = new File(dir, "to");
        to.mkdir();
        assertEquals("2", Utils.unzipFiles(new File(dir, "outer.zip").toURI().toString(), to + "/"));
        // The outer archive must not stay open after unzipping.
        assertFalse(isOpen(new File(dir, "outer.zip")));
        assertEquals(new HashSet(Arrays.asList("doc.xml", "inner.zip", "info.html")), new HashSet(Arrays.asList(to.list())));
        // An entry whose name climbs out of the target folder makes unzipFiles return a message
        // starting with "Xəta:", and nothing is written in the parent folder.
        zip(new File(dir, "evil.zip"), "../evil.xml", "x");
        assertTrue(Utils.unzipFiles(new File(dir, "evil.zip").toURI().toString(), to + "/").startsWith("Xəta:"));
        assertFalse(new File(dir, "evil.xml").exists());
    }

    @Test
    public void xmlHelpers() throws Exception {
        String xml = "<doc><head>h</head><list><row><kod>1</kod><val>a</val></row><row><kod>2</kod><val>b</val></row></list></doc>";
        // The matched element comes back with its own tags, and a missing tag gives an empty
        // string.
        assertEquals("<head>h</head>", CommonUtils.getSubXmlByTag(xml, "head"));
        assertEquals("", CommonUtils.getSubXmlByTag(xml, "none"));
        // The first 25 characters show the head element replaced in place while the rest is
        // unchanged.
        assertEquals("<doc><head>x</head><list>", CommonUtils.setSubXmlByTag(xml, "<head>x</head>", "head").substring(0, 25));
        // The value of val comes from the row under list whose kod equals the given value, and no
        // matching row gives an empty string.
        assertEquals("b", CommonUtils.getTagValueFromXml(xml, "list", "row", "val", "kod", "2"));
        assertEquals("", CommonUtils.getTagValueFromXml(xml, "list", "row", "val", "kod", "3"));
        assertEquals("<kod>1</kod>", CommonUtils.nodeToString(CommonUtils.createDocumentFromXML(xml).getElementsByTagName("kod").item(0)));
        // A document that carries a DOCTYPE declaration yields null instead of a parsed document.
        assertNull(CommonUtils.createDocumentFromXML("<!DOCTYPE d [<!ENTITY e 'x'>]><d>&e;</d>"));
        // A comma-separated list becomes single-quoted items joined by commas.
        assertEquals("'a','b'", CommonUtils.getSplitLines("a,b"));

        File f = new File(tempDir(), "x.xml");
        CommonUtils.CreateXml("<ə>1</ə>", f.getPath());
        // The non-ASCII tag round-trips, and the text read back ends with the platform line
        // separator.
        assertEquals("<ə>1</ə>" + System.lineSeparator(), CommonUtils.fileToStr(f.getPath()));

        assertTrue(CommonUtils.is_base_64("U2F0xLHFnw=="));
        assertFalse(CommonUtils.is_base_64("//79"));
        // After Base64 decoding, a single quote and a backslash are each escaped with a backslash,
        // and the literal text "null" gives an empty string.
        assertEquals("it\\'s a\\\\b", CommonUtils.convertB64Char("aXQncyBhXGI=", new BASE64Decoder()));
        assertEquals("", CommonUtils.convertB64Char("null", new BASE64Decoder()));
        // A quote, a double dash and a semicolon each become a single space.
        assertEquals("a b c d", CommonUtils.convertChar("a'b--c;d"));
    }

    @Test
    public void datesIdsAndStates() {
        // GregorianCalendar months are zero-based, so the FEBRUARY constant is used instead of 2.
        Date d = new GregorianCalendar(2026, Calendar.FEBRUARY, 28, 15, 4, 5).getTime();
        assertEquals("20260228", CommonUtils.getDate(d));
        assertEquals("20260228150405", CommonUtils.getDateTime(d));
        assertEquals(Calendar.FEBRUARY, CommonUtils.getCalendar("20260228").get(Calendar.MONTH));
        // Dates are ddMMyyyy: 29 February is valid in 2024, a leap year, but not in 2026; April
        // has no 31st; and a seven-digit string is rejected.
        assertTrue(CommonUtils.isDateValid("29022024"));
        assertFalse(CommonUtils.isDateValid("29022026"));
        assertFalse(CommonUtils.isDateValid("31042026"));
        assertFalse(CommonUtils.isDateValid("0101190"));
        // Periods are yyyyMM with a month of 12 at most, and a five-character period is rejected.
        assertTrue(CommonUtils.isDovrValid("202612"));
        assertFalse(CommonUtils.isDovrValid("202613"));
        assertFalse(CommonUtils.isDovrValid("18991"));

        HashSet ids = new HashSet();
        // A thousand calls in a row yield a thousand distinct ids.
        for (int i = 0; i < 1000; i++) {
            ids.add(CommonUtils.generateId());
        }
        assertEquals(1000, ids.size());
        // getToBoxType maps 1 to 2 and 0 to 1; getDelStatus maps 2 to 1 and 1 to 0, and passes 3
        // through unchanged.
        assertEquals("2", CommonUtils.getToBoxType("1"));
        assertEquals("1", CommonUtils.getToBoxType("0"));
        assertEquals("1", CommonUtils.getDelStatus("2"));
        assertEquals("3", CommonUtils.getDelStatus("3"));
        assertEquals("0", CommonUtils.getDelStatus("1"));
    }

    @Test
    public void tableSettings() {
        String[] names = {"ch", "ad", "say"};
        JTable t = new JTable(new CustomTableModel(names, new Vector(Arrays.asList(row(Boolean.FALSE, "a", "1"), row(Boolean.TRUE, "b", "2")))));
        CommonUtils.setDefaultTableConfiguration(t);
        assertEquals(22, t.getRowHeight());
        CommonUtils.setConfigurationTableColumn(t, names, new String[] {"", "Ad", "Say"}, new int[] {20, 100, 60},
                new int[] {0, javax.swing.SwingConstants.LEFT, javax.swing.SwingConstants.RIGHT}, new boolean[] {false, true, true});
        assertEquals("Say", t.getColumnModel().getColumn(2).getHeaderValue());
        assertEquals(100, t.getColumnModel().getColumn(1).getPreferredWidth());
        // Column 0 gets no renderer of its own, so JTable falls back to the default renderer for
        // the column's class.
        assertNull(t.getColumnModel().getColumn(0).getCellRenderer());
        CommonUtils.setSelectedRow(t, 1);
        assertEquals(1, t.getSelectedRow());
        assertEquals(2, CommonUtils.getColumnIndex(names[2], names));
    }

    @Test
    public void testProgramWritesItsFiles() throws Exception {
        File dir = tempDir();
        // The child JVM runs common.test with this test's classpath, in the temp folder as working
        // directory, and its output is shown through inheritIO.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "common.test").directory(dir).inheritIO().start();
        assertEquals(0, p.waitFor());
        // On Linux the backslashes are not path separators, so "c:\out\42_test.xml" is one file
        // name inside dir.
        assertEquals(100, dir.list().length);
        assertEquals("<data><row><num>42</num></row></data>", CommonUtils.fileToStr(new File(dir, "c:\\out\\42_test.xml").getPath()).trim());
    }
}
