/*
 * Runs the CommonUtils sync and query jobs against the application's database connection and an
 * EhpServer. The server's data folder holds a signer, taxpayer names, one declaration and three
 * invoices for user 123456. setUp empties the tables involved and seeds invoices, an offset act, a
 * read-list entry and a taxpayer with a blank name. It then logs in once by mobile signature;
 * every test relies on that session and seed, and later steps within a test rely on earlier ones.
 * Results are read back through one-cell queries, the server's records of reported invoices and
 * the read list, and the messages and dialogs captured by TestSupport.
 */
package common;

import static common.TestSupport.*;
import static org.junit.Assert.*;

import com.cs.ui.mainpr.LoginFrame;
import com.cs.ui.vhf.MDIVHF;
import com.cs.ui.vhf.MainWnd;

import ehp.EhpServer;

import java.awt.Window;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The CommonUtils sync and query jobs against MariaDB and the EHP stand-in. */
public class SyncJobsTest {
    static EhpServer server;
    static File data;
    static MainWnd wnd;
    static Connection conn;

    @BeforeClass
    public static void setUp() throws Exception {
        data = tempDir();
        write(new File(data, "users.properties"), "sign.501234567=123456\n");
        write(new File(data, "taxpayers.properties"), "9876543210=Satıcı ASC\n1234567891=Nümunə MMC\n");
        write(new File(data, "declarations/1001_2026.xml"), "<beyanname><mebleg>1500.00</mebleg></beyanname>");
        // E1 and E3 have state 0 and E2 has state 2, all dated November 2025.
        write(new File(data, "invoices/123456/i1.xml"), inv("E1", "0", "AA", "0001", "20251105", ""));
        write(new File(data, "invoices/123456/i2.xml"), inv("E2", "2", "AA", "0002", "20251106", ""));
        write(new File(data, "invoices/123456/i3.xml"), inv("E3", "0", "AA", "0003", "20251107", ""));
        server = TestSupport.startServer(data);
        System.setProperty("user.home", tempDir().getPath());
        wnd = MDIVHF.getApp().getMainWnd();
        conn = LoginFrame.getConn();
        Statement st = conn.createStatement();
        for (String t : new String[] {"vhf", "vhf_detail", "vhf_read_list", "tax_payer", "aktlar", "objects"}) {
            st.executeUpdate("delete from " + t);
        }
        // v2 refers to AA0000 through deq_ser and deq_nom, and v3 already holds AA0003 locally, so
        // only AA0001 is new to the database.
        st.executeUpdate("insert into vhf(oid, vhf_ser, vhf_nom, deq_ser, deq_nom, state, del_status) values"
                + "('v2', 'AA', '0002', 'AA', '0000', '1', '0'), ('v0', 'AA', '0000', '', '', '1', '1'),"
                + "('v3', 'AA', '0003', '', '', '1', '0'),"
                + "('ev1', 'EV', '0001', '', '', '1', '0'), ('ev2', 'EV', '0002', '', '', '1', '1'),"
                + "('ev3', 'EV', '0003', '', '', '1', '3'), ('gl1', 'GL', '0001', '', '', '2', '0')");
        // The EV and GL rows get the taxpayer pair, a November 2026 date, a total of 118 and VAT
        // of 18 for the offset queries.
        st.executeUpdate("update vhf set bay_voen = '1234567891', sel_voen = '9876543210', vhf_date = '20261105120000',"
                + " cemi2 = 118, edv_celb_edilen = 18 where vhf_ser in ('EV', 'GL')");
        st.executeUpdate("insert into aktlar(vhf_no, akt_date, dep_date, akt_amount, dep_amount, state)"
                + " values('EV0001', '20261110', '20261115', 50, 9, 0)");
        // This pending read-list entry is sent during sync and then removed from the table.
        st.executeUpdate("insert into vhf_read_list values('AA', '0000')");
        st.executeUpdate("insert into tax_payer(oid, voen, payer_name) values('t1', '9876543210', '')");
        conn.commit();
        // The sync jobs need an online session, so setUp fails here if the signature login does
        // not succeed.
        assertEquals("Mobil imza ilə daxil oldunuz: +994501234567", CommonUtils.loginSign(wnd, "501234567", "123456", "1"));
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** An invoice of 100 + 18 VAT as the server sends it. */
    static String inv(String oid, String state, String ser, String nom, String date, String buyer) {
        // Values are concatenated without escaping, and "120000" is appended to the date to make a
        // 14-digit timestamp. des, c2 and c3 carry Base64 text, which the sync decodes; a test
        // below breaks it on purpose. c6 and the first total are 100, VAT is 18 and the gross is
        // 118.
        return "<inv><oid>" + oid + "</oid><tip>0</tip><state>" + state + "</state><vhfDate>" + date + "120000</vhfDate><buyer>" + buyer
                + "</buyer><seller>9876543210</seller><ds></ds><dn></dn><s>" + ser + "</s><n>" + nom + "</n><des>VW4=</des><des2></des2>"
                + "<ma></ma><mk></mk><product><vhfTable><row><c1>K1</c1><c2>VW4=</c2><c3>a3E=</c3><c4>10</c4><c5>10</c5><c6>100</c6>"
                + "<c7>18</c7><c8>100</c8><c9>118</c9><c10>18</c10><c11>0</c11><c12>0</c12><c13>18</c13><c14>0</c14></row></vhfTable>"
                + "<vhfYekunTable><row><c1>100</c1><c2>100</c2><c3>118</c3><c4>18</c4><c5>0</c5><c6>0</c6><c7>18</c7><c8>0</c8>"
                + "</row></vhfYekunTable></product></inv>";
    }

    static String one(String sql) throws Exception {
        ResultSet rs = conn.createStatement().executeQuery(sql);
        // Returns column 1 of the first row, or null when the query finds no rows.
        return rs.next() ? rs.getString(1) : null;
    }

    static String labels(java.awt.Container c) {
        StringBuilder sb = new StringBuilder();
        for (java.awt.Component k : c.getComponents()) {
            // Recurses into nested containers and collects every label's text, one per line, in
            // component order.
            sb.append(k instanceof JLabel ? ((JLabel) k).getText() + "\n" : k instanceof java.awt.Container ? labels((java.awt.Container) k) : "");
        }
        return sb.toString();
    }

    @Test
    public void syncsInvoicesIntoTheDatabaseAndReportsEachState() throws Exception {
        // Of the three server invoices, E1 is new, E2 is cancelled and AA0003 already exists,
        // giving 1 new and 1 cancelled in the result dialog.
        CommonUtils.eynileshdir_by_step(wnd);
        DlgSyncResult result = window(DlgSyncResult.class, 30000);
        assertTrue(labels(result).contains("Yeni faktura sayı :1\nLəğv faktura sayı :1"));
        assertEquals("Un", one("select des from vhf where vhf_ser = 'AA' and vhf_nom = '0001'"));
        assertEquals("kq", one("select d.olcu_vahidi from vhf_detail d join vhf v on v.oid = d.vhf_oid where v.vhf_nom = '0001'"));
        // Cancelling AA0002 marks v2 deleted and sets v0, the AA0000 it refers to, back to 0.
        assertEquals("1", one("select del_status from vhf where oid = 'v2'"));
        assertEquals("0", one("select del_status from vhf where oid = 'v0'"));
        assertEquals("1", server.reportedInvoices.get("123456/E1"));
        assertEquals("1", server.reportedInvoices.get("123456/E2"));
        assertEquals("0", server.reportedInvoices.get("123456/E3"));
        // The read-list entry reaches the server as "AA 0000", and the local table is left empty.
        assertTrue(server.readList.contains("AA 0000"));
        assertNull(one("select vhf_ser from vhf_read_list"));
        result.dispose();

        shown.clear();
        // With nothing new on the server, the second sync only shows a message, and is_prosesed
        // drops back to false when it ends.
        CommonUtils.eynileshdir_by_step(wnd);
        waitUntil(() -> shown.contains("Saytdan fərqli məlumat tapılmadı!") && !CommonUtils.is_prosesed, 30000);

        write(new File(data, "invoices/123456/i4.xml"), inv("E4", "0", "AA", "0004", "20251108", ""));
        // The added file E4 is picked up by getAutoEdv and stored as AA0004.
        new CommonUtils().getAutoEdv(wnd);
        waitUntil(() -> shown.contains("Proses müvafəqiyyətlə başa çatdi"), 30000);
        assertEquals("v", one("select 'v' from vhf where vhf_ser = 'AA' and vhf_nom = '0004'"));

        // an invoice whose description is not Base64 stops the whole package
        File good = write(new File(data, "invoices/123456/i5.xml"), inv("E5", "0", "AA", "0005", "20250101", ""));
        File bad = write(new File(data, "invoices/123456/i6.xml"), inv("E6", "0", "AA", "0006", "20250101", "").replace("VW4=", "V"));
        // The previous job must have finished before the failing files are in place, so the next
        // sync starts from a clear flag.
        waitUntil(() -> !CommonUtils.is_prosesed, 30000);
        shown.clear();
        CommonUtils.eynileshdir_by_step(wnd);
        // The wait ends once a message is shown, the flag is cleared and no loading dialog is
        // visible, so nothing from this job is still running.
        waitUntil(() -> shown.size() > 0 && !CommonUtils.is_prosesed
                && Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof DlgLoading && w.isVisible()), 30000);
        // The files are removed before the assertions, so later tests never see them even if an
        // assertion fails.
        good.delete();
        bad.delete();
        assertTrue(shown.get(0), shown.get(0).startsWith("Xeta"));
        assertNull(one("select 'v' from vhf where vhf_nom = '0005'"));
        assertNull(server.reportedInvoices.get("123456/E5"));
    }

    @Test
    public void syncsTaxpayerNamesAndDeclarations() throws Exception {
        // The server knows two of the three numbers; the blank name seeded for the first is filled
        // in, and the unknown third gets no row.
        CommonUtils.eynileshdirVoen(new StringBuffer("<data><row><voen>9876543210</voen></row><row><voen>1234567891</voen></row>"
                + "<row><voen>1111111111</voen></row></data>"), wnd);
        assertEquals("Satıcı ASC", one("select payer_name from tax_payer where voen = '9876543210'"));
        assertEquals("Nümunə MMC", one("select payer_name from tax_payer where voen = '1234567891'"));
        assertNull(one("select payer_name from tax_payer where voen = '1111111111'"));

        // These statics choose the declaration file 1001_2026.xml; for 2025 there is none, so an
        // empty string comes back with a message naming both values.
        PublicFrame.tax_code_last_decl = "1001";
        PublicFrame.year_last_decl = "2026";
        assertTrue(CommonUtils.getLastConfirmedDeclaration(wnd).contains("<mebleg>1500.00</mebleg>"));
        PublicFrame.year_last_decl = "2025";
        assertEquals("", CommonUtils.getLastConfirmedDeclaration(wnd));
        assertTrue(shown.contains("Təsdiq olunmuş bəyannamə tapılmadı: 1001, 2025"));
    }

    @Test
    public void offsetQueriesGiveRowsOrTheInvoicesState() throws Exception {
        // EV0001 has del_status 0 and returns its data, with the date reformatted as ddMMyyyy and
        // the total shown with two decimals.
        HashMap row = CommonUtils.getVhfEvezDataBySer(wnd, "EV", "0001");
        assertEquals("05112026", row.get("vhf_date"));
        assertEquals("118.00", row.get("cemi2"));
        // EV0002 (del_status 1) and EV0003 (del_status 3) return an empty map, each with its own
        // message naming the series and number.
        assertTrue(CommonUtils.getVhfEvezDataBySer(wnd, "EV", "0002").isEmpty());
        assertTrue(shown.contains("'EV' seriya və '0002' nömrəli faktura ləğv olunub!"));
        assertTrue(CommonUtils.getVhfEvezDataBySer(wnd, "EV", "0003").isEmpty());
        assertTrue(shown.contains("'EV' seriya və '0003' nömrəli faktura təsdiq gözləyir!"));
        // The same invoice's date comes back here as yyyyMMdd.
        assertEquals("20261105", CommonUtils.getVhfDateBySer("EV", "0001"));

        // Rows are keyed by their index as a string, and the amounts are shown with two decimals.
        HashMap akt = (HashMap) CommonUtils.getVhfEvezDataBySerAkt(wnd, "'EV0001'", "202611").get("0");
        assertEquals("50.00", akt.get("akt_amount"));
        assertEquals("9.00", akt.get("dep_amount"));
        // Besides the rows, this call sets auto_edv_dovr to the start and end months, 202610 and
        // 202612, for the 4, 2026 arguments.
        HashMap dovr = CommonUtils.getVhfEvezDataByDovr(wnd, "1234567891", "'9876543210'", "", "4", "2026", "4", "2026", "0");
        assertEquals(1, dovr.size());
        assertEquals("0001", ((HashMap) dovr.get("0")).get("vhf_nom"));
        assertEquals("202610202612", PublicFrame.auto_edv_dovr);

        assertEquals("118.00", CommonUtils.getMenfeetGelir("2026"));
        assertEquals("50.00", CommonUtils.getMenfeetXerc("2026"));
    }

    @Test
    public void offsetAmountsComeFromTheServersInvoices() {
        // For November 2025 the server invoices AA0001 and AA0003 each leave 100, and October 2025
        // has none.
        Hashtable rest = CommonUtils.getEvezQaliq(wnd, "11", "2025", "11", "2025", "1");
        assertEquals("100", rest.get("AA0001"));
        assertEquals("100", rest.get("AA0003"));
        assertTrue(CommonUtils.getEvezQaliq(wnd, "10", "2025", "10", "2025", "1").isEmpty());
        // The period 202511 comes from AA0002's invoice date 20251106, and the VAT is the
        // invoice's 18.
        Hashtable turn = CommonUtils.getEvezTurn(wnd, "AA", "0002");
        assertEquals("202511", ((HashMap) turn.get("AA0002")).get("donem"));
        assertEquals("18", ((HashMap) turn.get("AA0002")).get("edv"));
    }

    @Test
    public void tableModelIsFilledFromAQuery() {
        CustomTableModel m = new CustomTableModel();
        // The table is bound before the query, so the column count of 4 shows that executeQuery
        // notifies the table of the new structure.
        JTable shownIn = new JTable(m);
        m.executeQuery("select 0 ch, vhf_ser, vhf_nom, des from vhf where vhf_ser = 'EV' order by vhf_nom", conn);
        assertEquals(3, m.getRowCount());
        assertEquals(4, shownIn.getColumnCount());
        // Column ch's 0 becomes Boolean FALSE, a null des becomes an empty string, and only column
        // 0 is editable.
        assertEquals(Boolean.FALSE, m.getValueAt(0, 0));
        assertEquals("", m.getValueAt(0, 3));
        assertTrue(m.isCellEditable(0, 0));
        assertFalse(m.isCellEditable(0, 1));
        assertEquals(2, m.getRowByValue(2, "0003"));
    }

    @Test
    public void checkColumnOfAQueriedModelKeepsItsCheckBoxes() {
        CustomTableModel m = new CustomTableModel();
        m.executeQuery("select 0 ch, vhf_ser from vhf", conn);
        JTable t = new JTable(m);
        CommonUtils.setConfigurationTableColumn(t, m.getColumnNames(), new String[] {"", "Seriya"}, new int[] {20, 60},
                new int[] {0, SwingConstants.LEFT}, new boolean[] {false, true});
        // The check column keeps a null renderer so the default check box rendering applies, while
        // the text column gets a renderer.
        assertNull(t.getColumnModel().getColumn(0).getCellRenderer());
        assertNotNull(t.getColumnModel().getColumn(1).getCellRenderer());
    }
}
