/*
 * Drives the file-exchange frame end to end against a local EHP server that is started once for
 * the class on a temporary data folder. Each test builds a fresh FrmExchange, fills the login
 * panel's private fields by reflection, and fires its commands by calling actionPerformed
 * directly. Option panes are answered by TestSupport's background thread, and tests read their
 * texts from shown. Downloads and uploads finish on other threads, so tests poll the panel's log
 * with waitUntil and then check the files and the server's state.
 */
package pkg.plugin.exchange;

import static common.TestSupport.*;
import static org.junit.Assert.*;

import common.CommonLoginPanelOld;
import common.CommonUtils;
import common.PublicFrame;
import ehp.EhpServer;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;

import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The file-exchange program against the EHP stand-in, driven as its user drives it. */
public class FrmExchangeTest {
    /**
     * One server is shared by all tests, so tokens and queues left by one test can be seen by the
     * next.
     */
    static EhpServer server;
    FrmExchange frm;
    CommonLoginPanelOld panel;

    @BeforeClass
    public static void startServer() throws Exception {
        File data = tempDir();
        // User test has two passwords, test1234 and 123456, which login() passes as pwd1 and pwd2.
        write(new File(data, "users.properties"), "user.test=test1234,123456\n");
        // Two packages wait for user test, so a download is expected to produce p1.zip and p2.zip
        // and report a count of 2.
        write(new File(data, "packages/test/p1/a.xml"), "<a/>");
        write(new File(data, "packages/test/p2/b.xml"), "<b/>");
        server = common.TestSupport.startServer(data);
        // Set before any frame is built, so sign_mel.dat and other home files go to a throwaway
        // folder.
        System.setProperty("user.home", tempDir().getPath());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void open() throws Exception {
        // These folders and logininfo are relative to the working directory and are reset here so
        // that no test inherits files or a saved login from an earlier one.
        clean("ekarg/in/");
        clean("ekarg/out/");
        new File("logininfo").delete();
        // Cleared so the shown.contains checks only see this test's panes.
        shown.clear();
        frm = new FrmExchange();
        panel = frm.loginPanel;
    }

    @After
    public void close() {
        frm.dispose();
        new File("logininfo").delete();
    }

    void press(String command) {
        // Runs the handler on the test thread, not the event thread.
        panel.actionPerformed(new ActionEvent(panel, 0, command));
    }

    void login(String user, String pwd1, String pwd2) throws Exception {
        ((JTextField) get(panel, "tfUserName")).setText(user);
        ((JTextField) get(panel, "editPassword1")).setText(pwd1);
        ((JTextField) get(panel, "editPassword2")).setText(pwd2);
        press("login");
    }

    String log() {
        return ((JTextArea) get(panel, "tfLog")).getText();
    }

    @Test
    public void logsInOnlyWithTheRightPasswordsAndLogsOut() throws Exception {
        login("test", "wrong", "123456");
        assertFalse(panel.isOnline());
        assertTrue(log().contains("İstifadəçi adı və ya parol səhvdir!"));
        assertTrue(shown.contains("İstifadəçi adı və ya parol səhvdir!"));
        login("", "test1234", "123456");
        assertFalse(panel.isOnline());
        // Splitting on the phrase and subtracting one counts its occurrences: two failed logins
        // give three pieces.
        assertEquals(2, log().split("parol səhvdir").length - 1);

        login("test", "test1234", "123456");
        assertTrue(panel.isOnline());
        assertTrue(log().contains("Xoş gəlmisiniz, test!"));
        Object token = get(panel, "TOKEN");
        panel.refresh_token();
        assertNotEquals(token, get(panel, "TOKEN"));
        // server.tokens maps each live token to its user, so the refreshed token must be
        // registered under test.
        assertEquals("test", server.tokens.get(get(panel, "TOKEN")));
        press("logout");
        assertFalse(panel.isOnline());
        assertTrue(log().contains("Saytdan çıxdınız: test"));
        assertFalse(server.tokens.containsValue("test"));
    }

    @Test
    public void downloadsEveryWaitingPackage() throws Exception {
        press("download");
        assertTrue(shown.contains("Əvvəlcə sayta qoşulun!"));
        login("test", "test1234", "123456");
        synchronized (server) { // a second click while the first one waits for the count
            press("download");
            press("download");
        }
        // Allows up to 30 seconds, because the download finishes on another thread after press
        // returns.
        waitUntil(() -> log().contains("Qəbul olunmuş sənəd sayı"), 30000);
        assertTrue(log().contains("Qəbul olunmuş sənəd sayı : 2"));
        assertEquals(1, log().split("Yeni sənəd sayı").length - 1);
        assertTrue(new File("ekarg/in/p1.zip").isFile());
        assertTrue(new File("ekarg/in/p2.zip").isFile());
        assertTrue(server.waitingPackages("test").isEmpty());
    }

    @Test
    public void uploadsTheOutFolderInBatchesAndEmptiesIt() throws Exception {
        press("upload");
        assertTrue(shown.contains("Əvvəlcə sayta qoşulun!"));
        for (int i = 0; i < 12; i++) {
            write(new File("ekarg/out/doc" + i + ".xml"), "<doc>" + i + "</doc>");
        }
        login("test", "test1234", "123456");
        press("upload");
        waitUntil(() -> log().contains("Göndərilmiş sənədlərin sayı"), 30000);
        assertTrue(log().contains("Ümumi sənəd sayı : 12"));
        assertTrue(log().contains("Göndərilmiş sənədlərin sayı :12"));
        assertEquals(0, new File("ekarg/out").listFiles().length);
        assertEquals(12, new File(server.work, "received/test").listFiles().length);
    }

    @Test
    public void remembersTheLoginOnlyOnThisMachine() throws Exception {
        ((JCheckBox) get(panel, "chBoxSavePwd")).setSelected(true);
        login("test", "test1234", "123456");
        assertTrue(new File("logininfo").isFile());
        // Files.getPosixFilePermissions only works on a POSIX file system, so this check fails
        // elsewhere.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File("logininfo").toPath())));
        panel.logout();
        frm.dispose();
        frm = new FrmExchange();
        panel = frm.loginPanel;
        assertEquals("test", ((JTextField) get(panel, "tfUserName")).getText());
        assertEquals("test1234", ((JTextField) get(panel, "editPassword1")).getText());
        assertEquals("123456", ((JTextField) get(panel, "editPassword2")).getText());

        // A saved login in the format this test writes: user, both passwords and a MAC address,
        // separated by tabs and Base64-encoded.
        String other = "test\ttest1234\t123456\t00-11-22-33-44-55";
        write(new File("logininfo"), Base64.getEncoder().encodeToString(other.getBytes(StandardCharsets.UTF_8)));
        assertNotEquals("00-11-22-33-44-55", CommonUtils.getLocalMacAddreess());
        frm.dispose();
        frm = new FrmExchange();
        assertTrue(shown.contains("Daxil olma hüququnuz yoxdur!"));
    }

    @Test
    public void refusesToCloseWhileAProcessRunsAndLogsOutOnClose() throws Exception {
        write(new File("ekarg/out/doc.xml"), "<doc/>");
        login("test", "test1234", "123456");
        // While the upload is held, the close request must be refused with a pane, and the frame
        // must stay displayable.
        synchronized (server) {
            press("upload");
            frm.dispatchEvent(new WindowEvent(frm, WindowEvent.WINDOW_CLOSING));
            assertTrue(shown.contains("Proses başa çatmadığı üçün proqramı bağlamaq olmaz!"));
            assertTrue(frm.isDisplayable());
        }
        // Once the process reports it has finished, a second close disposes the frame and logs the
        // user out on the server.
        waitUntil(() -> panel.isP_finish(), 30000);
        frm.dispatchEvent(new WindowEvent(frm, WindowEvent.WINDOW_CLOSING));
        assertFalse(frm.isDisplayable());
        assertFalse(server.tokens.containsValue("test"));
        assertTrue(log().contains("Saytdan çıxdınız: test"));
    }

    @Test
    public void userInfoMenuKeepsTheSignatureData() throws Exception {
        // The menu opens a modal dialog whose show() blocks, so it is clicked on its own thread;
        // window() waits until that dialog's loop is running.
        Thread user = new Thread(() -> frm.menuUserInfo.doClick());
        user.start();
        DlgSignQeyd d = window(DlgSignQeyd.class, 10000);
        d.tfTelNo.setText("501234567");
        d.tfUserID.setText("123456");
        d.tfUserPin.setText("4321");
        button(d, "Qəbul").doClick();
        assertTrue(new File(System.getProperty("user.home"), "sign_mel.dat").isFile());

        user.join(10000);
        new Thread(() -> frm.menuUserInfo.doClick()).start();
        DlgSignQeyd again = window(DlgSignQeyd.class, 10000);
        assertEquals("+99450 123-45-67", again.getTelNo());
        assertEquals("123456", again.getUserID());
        assertEquals("4321", again.getUserPin());
        // Disposing the dialog lets the second click's thread return; that thread is not joined.
        again.dispose();
    }
}
