/*
 * Exercises the login panel, the CommonUtils login, token, logout and POST helpers, the offline
 * login dialog and a message dialog against one EhpServer started from a temporary data folder. In
 * users.properties, a sign. entry maps a phone number to a user id, and a user. entry maps a name
 * to a password and a user id; a waiting package is placed for user 123456. The main window is
 * shared by all tests and carries the signing phone, id and PIN. Before each test the exchange
 * folders, the saved login file and the recorded messages are cleared and a fresh panel is built;
 * after it, any session still online is logged out. The tests read shown as the list of displayed
 * messages and set answer as the reply to confirmations.
 */
package common;

import static common.TestSupport.*;
import static org.junit.Assert.*;

import com.cs.ui.mainpr.LoginFrame;
import com.cs.ui.vhf.MDIVHF;
import com.cs.ui.vhf.MainWnd;
import com.sun.net.httpserver.HttpServer;

import ehp.EhpServer;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Statement;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import pkg.plugin.exchange.EConnectMsgDlg;

/** The mobile-signature login panel, ELoginFrame and EConnectMsgDlg in the host's main window. */
public class CommonLoginPanelTest {
    static EhpServer server;
    static MainWnd wnd;
    CommonLoginPanel panel;

    @BeforeClass
    public static void startServer() throws Exception {
        File data = tempDir();
        // The third user has a non-ASCII name and a password containing & and +, which must
        // survive form encoding for the later login as that user to match.
        write(new File(data, "users.properties"), "sign.501234567=123456\nuser.test=test1234,123456\nuser.Əli=p&s+1,123456\n");
        write(new File(data, "packages/123456/pk1/doc1.xml"), "<doc>1</doc>");
        server = TestSupport.startServer(data);
        // user.home is redirected before the main window is first fetched.
        System.setProperty("user.home", tempDir().getPath());
        wnd = MDIVHF.getApp().getMainWnd();
        wnd.signTelNo = "+99450 123-45-67";
        wnd.signUserId = "123456";
        wnd.signUserPin = "1111";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void open() {
        // These folders are emptied so the file counts checked by the download and upload tests
        // start from zero.
        clean("ekarg/in/");
        clean("ekarg/out/");
        clean("ekarg/sign/");
        // The panel constructor restores fields from logininfo, as remembersTheLogin shows, so the
        // file must be gone before the panel is built.
        new File("logininfo").delete();
        shown.clear();
        // Confirmations default to OK; a test that needs a refusal sets NO_OPTION itself.
        answer = JOptionPane.OK_OPTION;
        panel = new CommonLoginPanel(wnd);
    }

    @After
    public void close() {
        // b_online is a static flag shared by all tests, so a session left open would change how
        // the next test starts.
        if (PublicFrame.b_online) {
            CommonUtils.logout(wnd);
        }
        new File("logininfo").delete();
    }

    void press(String command) {
        // Commands go through actionPerformed as a button would send them, and the command string
        // selects login, download or upload.
        panel.actionPerformed(new ActionEvent(panel, 0, command));
    }

    /**
     * The fields are fetched by name from the panel, and the PIN is always 1111.
     */
    void login(String telNo, String userId) {
        ((JTextField) get(panel, "tfTelNo")).setText(telNo);
        ((JTextField) get(panel, "tfUserID")).setText(userId);
        ((JTextField) get(panel, "tfUserPin")).setText("1111");
        press("login");
    }

    String log() {
        return ((JTextArea) get(panel, "tfLog")).getText();
    }

    @Test
    public void logsInByPhoneAndUserIdAndOutWithTheSameButton() {
        // 509999999 has no sign. entry, so login fails and the log shows the number regrouped as
        // "50 999-99-99".
        login("509999999", "123456");
        assertFalse(PublicFrame.b_online);
        assertTrue(log().contains("Telefon nömrəsi və ya istifadəçi İD-si tanınmadı: 50 999-99-99"));

        // This phone maps to 123456 in users.properties, and the log shows it with the +994
        // prefix.
        login("501234567", "123456");
        assertTrue(PublicFrame.b_online);
        assertTrue(log().contains("Mobil imza ilə daxil oldunuz: +994501234567"));
        // The same login command logs out when already online, and the log names the user id.
        press("login");
        assertFalse(PublicFrame.b_online);
        assertTrue(log().contains("Saytdan çıxdınız: 123456"));
    }

    @Test
    public void commonUtilsLogsInRefreshesAndLogsOut() {
        // A wrong password leaves the session offline and shows a message instead of throwing.
        CommonUtils.login(wnd, "test", "bad", "123456");
        assertFalse(PublicFrame.b_online);
        assertTrue(shown.contains("İstifadəçi adı və ya parol səhvdir!"));
        CommonUtils.login(wnd, "test", "test1234", "123456");
        assertTrue(PublicFrame.b_online);
        assertEquals("test", wnd.e_user_code());
        String token = PublicFrame.getTOKEN();
        // The refresh replaces the token, and server.tokens maps the new token to the same user
        // name.
        CommonUtils.refresh_token(wnd);
        assertNotEquals(token, PublicFrame.getTOKEN());
        assertEquals("test", server.tokens.get(PublicFrame.getTOKEN()));
        assertEquals("Saytdan çıxdınız: test", CommonUtils.logout(wnd));
        assertFalse(PublicFrame.b_online);

        // The non-ASCII name and the &/+ password from users.properties must log in and be stored
        // under that exact name.
        CommonUtils.login(wnd, "Əli", "p&s+1", "123456");
        assertEquals("Əli", server.tokens.get(PublicFrame.getTOKEN()));
    }

    @Test(timeout = 20000)
    public void executePostReadsTheWholeReplyEvenAnEmptyOne() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // base URL.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            // In HttpServer, a length of -1 sends no body at all, while 0 streams a body of
            // unknown length.
            ex.sendResponseHeaders(200, ex.getRequestURI().getPath().equals("/empty") ? -1 : 0);
            if (ex.getRequestURI().getPath().equals("/long")) {
                ex.getResponseBody().write("<root>".getBytes());
                ex.getResponseBody().flush();
                // The four-second pause between the two halves checks that executePost reads to
                // the end of the reply and not only what has arrived; the 20000 ms timeout bounds
                // the test if the read hangs.
                sleep(4000);
                ex.getResponseBody().write("</root>".getBytes());
            }
            ex.close();
        });
        http.start();
        HashMap params = new HashMap();
        params.put("cmd", "X");
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            assertEquals("<root></root>", CommonUtils.executePost(base + "/long", params, wnd));
            assertEquals("", CommonUtils.executePost(base + "/empty", params, wnd));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void remembersTheLogin() throws Exception {
        ((JCheckBox) get(panel, "chBoxSavePwd")).setSelected(true);
        login("501234567", "123456");
        // The saved login file must be readable and writable by its owner only; the POSIX check
        // needs a POSIX file system.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File("logininfo").toPath())));
        // A new panel reads logininfo and refills all three fields, with the phone shown in its
        // grouped form.
        panel = new CommonLoginPanel(wnd);
        assertEquals("50 123-45-67", ((JTextField) get(panel, "tfTelNo")).getText());
        assertEquals("123456", ((JTextField) get(panel, "tfUserID")).getText());
        assertEquals("1111", ((JTextField) get(panel, "tfUserPin")).getText());
    }

    @Test
    public void downloadsAndSignsOnlyWhenConfirmed() {
        login("501234567", "123456");
        // Refusing the confirmation skips signing, so no documents are accepted and the package
        // stays waiting on the server.
        answer = JOptionPane.NO_OPTION;
        press("download");
        waitUntil(() -> log().contains("Qəbul olunmuş sənəd sayı : 0"), 10000);
        assertEquals(1, server.waitingPackages("123456").size());

        answer = JOptionPane.OK_OPTION;
        press("download");
        // Splitting on the count phrase gives 3 pieces once the phrase has appeared twice, that
        // is, after the second download has finished.
        waitUntil(() -> log().split("Qəbul olunmuş sənəd sayı").length == 3, 60000);
        assertTrue(log().contains("Fayllar müvəffəqiyyətlə imzalandı..."));
        assertTrue(log().contains("Qəbul olunmuş sənəd sayı : 3"));
        // Only the package's single document is unpacked into ekarg/in.
        assertArrayEquals(new String[] {"doc1.xml"}, new File("ekarg/in").list());
        assertTrue(new File("ekarg/sign/sign_files_info.html").isFile());
        assertTrue(new File("ekarg/sign/mimetype").isFile());
        // The signed container ends up in ekarg/sign, and server.delivered maps the package path
        // to the path of the uploaded container.
        assertTrue(new File("ekarg/sign/1234567891_1111.adoc").isFile());
        assertTrue(server.waitingPackages("123456").isEmpty());
        assertTrue(server.delivered.get("123456/pk1.zip").endsWith("/1234567891_1111.adoc"));
    }

    @Test
    public void uploadsAndLogsTheDecodedMessage() throws Exception {
        write(new File("ekarg/out/a.xml"), "<a/>");
        write(new File("ekarg/out/b.xml"), "<b/>");
        login("501234567", "123456");
        press("upload");
        // Both files in ekarg/out are sent, the server's decoded reply reports 2 accepted, and the
        // folder is emptied afterwards.
        waitUntil(() -> log().contains("Göndərilmiş sənədlərin sayı"), 20000);
        assertTrue(log().contains("2 fayl qəbul olundu."));
        assertTrue(log().contains("Göndərilmiş sənədlərin sayı :2"));
        assertEquals(0, new File("ekarg/out").list().length);
    }

    @Test
    public void aSyncJobOfflineOpensTheLoginDialog() throws Exception {
        // o1 has a null is_sync and o2 is already '1'; the later assertions show that only o1,
        // code K1, reaches the server.
        Statement st = LoginFrame.getConn().createStatement();
        st.executeUpdate("delete from objects");
        st.executeUpdate("insert into objects(oid, obj_code, obj_name, is_sync) values('o1', 'K1', 'Anbar', null), ('o2', 'K2', 'Ofis', '1')");
        LoginFrame.getConn().commit();

        // The job runs on its own thread because, while offline, it blocks on the login dialog;
        // window waits up to 10 seconds for that dialog to appear.
        Thread job = new Thread(() -> CommonUtils.eynileshdirObjects(wnd));
        job.start();
        ELoginFrame dlg = window(ELoginFrame.class, 10000);
        KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Escape is resolved through the root pane's input map to its bound action, and that
        // action is invoked directly to cancel the dialog.
        Object key = dlg.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(esc);
        dlg.getRootPane().getActionMap().get(key).actionPerformed(null);
        // After cancelling, the job ends on its own, stays offline and sends nothing.
        job.join(10000);
        assertFalse(job.isAlive());
        assertFalse(PublicFrame.b_online);
        assertNull(server.objects.get("123456"));

        job = new Thread(() -> CommonUtils.eynileshdirObjects(wnd));
        job.start();
        dlg = window(ELoginFrame.class, 10000);
        // Accepting without typing anything logs in as 123456, as the key in server.objects shows.
        button(dlg, "Qəbul").doClick();
        job.join(20000);
        assertFalse(dlg.isDisplayable());
        assertTrue(PublicFrame.b_online);
        assertEquals(1, server.objects.get("123456").size());
        assertTrue(server.objects.get("123456").get(0).contains("<obj_code>K1</obj_code>"));
        assertTrue(shown.contains("Proses müvafəqiyyətlə başa çatdi"));

        // Logging out makes the third run open the dialog again; this time a name, password and id
        // are typed, so the objects arrive under "test".
        CommonUtils.logout(wnd);
        job = new Thread(() -> CommonUtils.eynileshdirObjects(wnd));
        job.start();
        dlg = window(ELoginFrame.class, 10000);
        dlg.editUserName.setText("test");
        dlg.editPassword1.setText("test1234");
        dlg.editPassword2.setText("123456");
        button(dlg, "Qəbul").doClick();
        job.join(20000);
        assertEquals("test", wnd.e_user_code());
        assertEquals(1, server.objects.get("test").size());
    }

    @Test
    public void messageDialogClosesOnAccept() {
        // The dialog shows its text in a text area, and accepting disposes the dialog.
        EConnectMsgDlg dlg = new EConnectMsgDlg("Sertifikat yeniləndi", wnd);
        assertEquals("Sertifikat yeniləndi", ((JTextArea) find(dlg, JTextArea.class)).getText());
        button(dlg, "Qəbul").doClick();
        assertFalse(dlg.isDisplayable());
    }
}
