/*
 * A Swing panel that logs a user into a remote service through form POSTs, keeps the session token
 * that the replies return, downloads document packages into the inbound folder and uploads
 * outbound files in batches of ten. State is shared through instance fields. TOKEN is sent with
 * each command and replaced from the tkn node of most replies. isOnline gates downloads and
 * uploads. p_finish rejects new button actions while a background download or upload thread is
 * running. A login must succeed before download or upload will run, and while online a Swing Timer
 * refreshes the token. Credentials saved by an earlier session are read back when the panel is
 * constructed.
 */
package common;

import com.sun.org.apache.xpath.internal.XPathAPI;

import common.component.JPasswordFieldMaxLength;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.w3c.dom.Document;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * İstifadəçinin sayta daxil olması və sənəd yükləmə paneli
 */
public class CommonLoginPanelOld extends JPanel implements ActionListener {
    /**
     * Set to true only when a login reply has conntype "loggedin", and set back to false only when
     * a logout reply has conntype "logout"; checkOnline and the login branch both read it.
     */
    boolean isOnline = false;
    /**
     * Stays empty until the first successful login. It is then sent as a form field with each
     * command and as a header with each upload batch.
     */
    String TOKEN = "";
    static String baseDir = "";
    static String fs = System.getProperty("file.separator");
    /**
     * Resolved against the process working directory when the class loads. The file holds one
     * Base64 block of UTF-8 text: user name, both passwords and the local MAC address, separated
     * by tabs.
     */
    final static String logininfofile = new File("").getAbsolutePath() + File.separator + "logininfo";

    /**
     * Read once from the config properties when the class loads. url receives every command post,
     * tmpUrl is passed to CommonUtils.getZip for package fetches, and uploadUrl receives the
     * multipart file batches.
     */
    static String url = AllConstants.propsVhfConfig.getProperty("url");
    static String tmpUrl = AllConstants.propsVhfConfig.getProperty("tmpUrl");
    static String uploadUrl = AllConstants.propsVhfConfig.getProperty("uploadUrl");
    /**
     * ekarg_out_folder is scanned by upload_files, and ekarg_in_folder receives downloaded
     * packages.
     */
    static String ekarg_out_folder = AllConstants.propsVhfConfig.getProperty("ekarg_out_folder");
    static String ekarg_in_folder = AllConstants.propsVhfConfig.getProperty("ekarg_in_folder");

    JTextField tfUserName = null;
    JPasswordFieldMaxLength editPassword1 = null;
    JPasswordFieldMaxLength editPassword2 = null;
    JButton btnOk = null;
    JButton btnCancel = null;
    JButton btnDownload = null;
    JButton btnUpload = null;
    JCheckBox chBoxSavePwd = null;
    JLabel labelUserName = null;
    JLabel labelPassword1 = null;
    JLabel labelPassword2 = null;
    JTextArea tfLog = null;

    /**
     * Filled by initLabels from the saved login file and copied into the text fields near the end
     * of the constructor; they stay empty when no file exists.
     */
    String loginUser = "";
    String loginPwd1 = "";
    String loginPwd2 = "";
    BASE64Decoder b64d = new BASE64Decoder();
    BASE64Encoder b64e = new BASE64Encoder();

    PublicFrame parent;

    /**
     * initLabels must run first because it creates the labels, buttons, check box and log area
     * that the rest of the constructor positions. When it returns false, a message is shown and
     * the panel is left with no components. A null layout is used, so every component needs
     * explicit bounds.
     */
    public CommonLoginPanelOld(PublicFrame parent) {
        this.parent = parent;
        baseDir = AllConstants.baseDir;

        if (!initLabels()) {
            parent.showMessage("Daxil olma hüququnuz yoxdur!");
            return;
        }

        setLayout(null);
        setFont(new Font("Arial", Font.BOLD, 12));

        tfUserName = new JTextField(8);
        tfUserName.setBounds(180, 20, 200, 20);
        tfUserName.setFont(AllConstants.FONT_TAHOMA_PLAIN_12);
        labelUserName.setBounds(10, 20, 120, 20);
        add(tfUserName);
        add(labelUserName);

        editPassword1 = new JPasswordFieldMaxLength(8);
        editPassword1.setBounds(180, 50, 200, 20);
        editPassword1.setFont(AllConstants.FONT_TAHOMA_PLAIN_12);
        labelPassword1.setBounds(10, 50, 120, 20);
        add(editPassword1);
        add(labelPassword1);

        editPassword2 = new JPasswordFieldMaxLength(6);
        editPassword2.setBounds(180, 80, 200, 20);
        editPassword2.setFont(AllConstants.FONT_TAHOMA_PLAIN_12);
        labelPassword2.setBounds(10, 80, 120, 20);
        add(editPassword2);
        add(labelPassword2);

        btnOk.setIcon(AllConstants.ICON_OK_GIF);
        btnOk.setBounds(30, 120, 120, 20);
        btnOk.setActionCommand("login");
        btnOk.addActionListener(this);

        btnCancel.setIcon(AllConstants.ICON_CANCEL_GIF);
        btnCancel.setBounds(180, 120, 120, 20);
        btnCancel.setActionCommand("logout");
        btnCancel.addActionListener(this);

        chBoxSavePwd.setBounds(340, 120, 140, 20);
        chBoxSavePwd.setActionCommand("savepwd");

        //file download from ekarg
        btnDownload.setIcon(AllConstants.ICON_DOWNLOAD_GIF);
        btnDownload.setBounds(10, 190, 140, 20);
        btnDownload.setActionCommand("download");
        btnDownload.addActionListener(this);
        //send to ekarg

        btnUpload.setIcon(AllConstants.ICON_UPLOAD_GIF);
        btnUpload.setBounds(190, 190, 140, 20);
        btnUpload.setActionCommand("upload");
        btnUpload.addActionListener(this);

        // These bounds are superseded once tfLog becomes the scroll pane's viewport view; the
        // scroll pane's own bounds decide where the log appears.
        tfLog.setBounds(10, 220, 570, 230);
        tfLog.setBackground(Color.black);
        tfLog.setForeground(Color.GREEN);
        tfLog.setFont(new Font("Tahoma", Font.PLAIN, 13));
        tfLog.setAutoscrolls(true);
        JScrollPane scpPane = new JScrollPane();
        scpPane.setViewportView(tfLog);
        scpPane.setBounds(10, 220, 570, 240);

        // Prefills the form with whatever initLabels decoded from the saved file, so a saved user
        // only needs to press the login button.
        tfUserName.setText(loginUser);
        editPassword1.setText(loginPwd1);
        editPassword2.setText(loginPwd2);

        add(btnOk);
        add(btnCancel);
        add(chBoxSavePwd);
        add(btnDownload);
        add(btnUpload);
        // The scroll pane is added to the panel, not tfLog itself, which is why the log scrolls.
        add(scpPane);

        setSize(400, 200);
    }

    /**
     * Creates all non-field widgets with their captions and then loads the saved login. It returns
     * true when no file exists or when the saved MAC matches the local one. It returns false when
     * the file decodes to non-empty text whose fourth field differs from
     * CommonUtils.getLocalMacAddreess(), or when any read or decode throws. For example, a file
     * decoding to "u\tp1\tp2\tAA-BB" on a machine reporting "CC-DD" makes the constructor refuse
     * the panel.
     */
    public boolean initLabels() {
        labelUserName = new JLabel();
        labelPassword1 = new JLabel();
        labelPassword2 = new JLabel();
        btnOk = new JButton();
        btnCancel = new JButton();
        chBoxSavePwd = new JCheckBox();
        btnDownload = new JButton();
        btnUpload = new JButton();
        tfLog = new JTextArea();
        tfLog.setLineWrap(true);

        labelUserName.setText("İstifadəçi adı");
        labelPassword1.setText("İstifadəçi parolu");
        labelPassword2.setText("İstifadəçi şifrəsi");

        btnOk.setText("Sayta Qoşul");
        btnCancel.setText("Saytdan cix");
        chBoxSavePwd.setText("Yadda saxla");
        btnDownload.setText("File download");
        btnUpload.setText("File upload");

        try {
            if (new File(logininfofile).exists()) {
                String s = "";

                InputStream is = new FileInputStream(logininfofile);
                ByteArrayOutputStream streamBuilder = new ByteArrayOutputStream();
                int bytesRead;
                byte[] tempBuffer = new byte[16 * 1024];
                while ((bytesRead = is.read(tempBuffer)) != -1) {
                    streamBuilder.write(tempBuffer, 0, bytesRead);
                }
                is.close();
                // Trimming before decoding removes trailing whitespace or a newline around the
                // Base64 text; the decoded text is trimmed again before it is split.
                s = new String(streamBuilder.toByteArray(), "UTF-8").trim();
                s = new String(b64d.decodeBuffer(s), "UTF-8").trim();
                String macFile = "";
                String ss[] = s.split("\t");

                // With fewer than four fields the fields and macFile keep their initial values, so
                // the MAC comparison below runs against that value.
                if (ss.length >= 4) {
                    loginUser = ss[0];
                    loginPwd1 = ss[1];
                    loginPwd2 = ss[2];
                    macFile = ss[3];
                }
                String localMacAddres = CommonUtils.getLocalMacAddreess();
                // The check box is ticked as soon as the file holds any decoded text, before the
                // MAC check decides whether the panel is allowed.
                if (!s.equals("")) {
                    chBoxSavePwd.setSelected(true);
                    if (!localMacAddres.equals(macFile)) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isOnline() {
        return isOnline;
    }

    /**
     * Dispatches on the action commands that the constructor assigned to the buttons. Every branch
     * catches and prints its own exceptions, so a failure never propagates to Swing.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("login")) {
            try {
                // A second login is ignored while online, and any action is ignored while a
                // download or upload thread has p_finish set to false.
                if (isOnline) {
                    return;
                }
                if (!p_finish) {
                    return;
                }
                // A raw map of form fields for CommonUtils.executePost. When the reply is empty,
                // the same map is checked for an err_msg entry, which is logged if present.
                HashMap paramMap = new HashMap();
                paramMap.put("username", this.tfUserName.getText().trim());
                paramMap.put("password1", new String(this.editPassword1.getPassword()).trim());
                paramMap.put("password2", new String(this.editPassword2.getPassword()).trim());
                paramMap.put("eyekscommand", "LOGIN");
                paramMap.put("redirectionpath", "context1");
                paramMap.put("cmd", "LOGIN");

                String nodePath = "";
                String response = CommonUtils.executePost(url, paramMap, this.parent).trim();
                if (response.equals("")) {
                    if (paramMap.containsKey("err_msg")) {
                        addLog(String.valueOf(paramMap.get("err_msg")));
                    }
                    return;
                }
                // The reply is parsed as XML with a conntype attribute on root and msg and tkn
                // child nodes; XPath text() reads their contents.
                Document doc = AllConstants.createDocumentFromXML(response);
                nodePath = "/root/@conntype";
                String connType = XPathAPI.eval(doc, nodePath).toString();

                nodePath = "/root/msg/text()";
                String msg = XPathAPI.eval(doc, nodePath).toString();
                // Error messages arrive as Base64 of UTF-8 text and are decoded before display;
                // messages for other conntype values are shown as received.
                if (connType.equals("error")) {
                    msg = new String(b64d.decodeBuffer(msg), "UTF-8");
                    addLog(msg);
                    parent.showMessage(msg);
                    return;
                }

                nodePath = "/root/tkn/text()";
                String token = XPathAPI.eval(doc, nodePath).toString();

                // Only "loggedin" makes the panel online and starts the refresh timer. Any other
                // non-error conntype still logs and shows msg, but the panel stays offline.
                if (connType.equals("loggedin")) {
                    isOnline = true;
                    TOKEN = token;
                    // token is refreshed every 7 minutes while online
                    timer = new Timer(420000, new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                            if (!isOnline) {
                                timer.stop();
                            }
                            refresh_token();
                        }
                    });
                    timer.start();
                }

                System.out.println("response = " + response);
                addLog(msg);
                parent.showMessage(msg);
                // Credentials are written only when the box is ticked, and savePwd itself writes
                // only when isOnline is true. A rejected login therefore never overwrites the
                // saved file.
                if (chBoxSavePwd.isSelected()) {
                    savePwd();
                }
            } catch (Exception er) {
                er.printStackTrace();
            }
        } else if (e.getActionCommand().equals("logout")) {
            try {
                // Logout is skipped while a background job runs. The timer is stopped here
                // whatever the reply, even when logout returns early on an empty response.
                if (p_finish) {
                    logout();
                    if (timer != null) {
                        timer.stop();
                    }
                }
            } catch (Exception er) {
                er.printStackTrace();
            }
        } else if (e.getActionCommand().equals("savepwd")) {

        } else if (e.getActionCommand().equals("download")) {
            // Download and upload both need p_finish true and an online session; checkOnline shows
            // its own message when the panel is offline.
            try {
                if (p_finish) {
                    if (this.checkOnline()) {
                        this.getEkargFileByStep();
                    }
                }
            } catch (Exception er) {
                er.printStackTrace();
            }
        } else if (e.getActionCommand().equals("upload")) {
            try {
                if (p_finish) {
                    if (this.checkOnline()) {
                        upload_files();
                    }
                }
            } catch (Exception er) {
                er.printStackTrace();
            }
        }
    }

    /**
     * Writes the same four tab-separated fields that initLabels expects, as Base64 of UTF-8 bytes,
     * replacing any earlier file. It returns true without writing when the panel is offline, and
     * returns false only when writing throws.
     */
    public boolean savePwd() {
        try {
            if (isOnline) {
                String s = this.tfUserName.getText().trim() + "\t" + new String(this.editPassword1.getPassword()).trim() + "\t" + new String(this.editPassword2.getPassword()).trim() + "\t" + CommonUtils.getLocalMacAddreess();
                try (OutputStream os = new FileOutputStream(logininfofile)) {
                    // only the owner may read the saved passwords
                    new File(logininfofile).setReadable(false, false);
                    new File(logininfofile).setReadable(true, true);
                    os.write(b64e.encode(s.getBytes("UTF-8")).getBytes("UTF-8"));
                    os.flush();
                }
            }
            return true;
        } catch (Exception er) {
            er.printStackTrace();
            return false;
        }
    }

    /**
     * online olub olmamanı test edir
     */
    public boolean checkOnline() {
        // Shows the "connect first" message itself, so callers just return on false.
        if (!isOnline) {
            this.parent.showMessage("Əvvəlcə sayta qoşulun!");
            return false;
        }
        return true;
    }

    /**
     * Posts the current TOKEN and replaces it only when the reply's conntype is "refresh". An
     * empty reply is ignored, and exceptions are written to the log. It runs from the timer on the
     * event dispatch thread.
     */
    public void refresh_token() {
        HashMap paramMap = new HashMap();
        paramMap.put("eyekscommand", "CORE_REFRESH_EYEKS");
        paramMap.put("redirectionpath", "context1");
        paramMap.put("TOKEN", TOKEN);
        paramMap.put("cmd", "CORE_REFRESH_EYEKS");

        String nodePath = "";
        try {
            String response = CommonUtils.executePost(url, paramMap, this.parent).trim();
            if (response.equals("")) {
                return;
            }
            Document doc = AllConstants.createDocumentFromXML(response);
            nodePath = "/root/@conntype";
            String connType = XPathAPI.eval(doc, nodePath).toString();
            nodePath = "/root/msg/text()";
            String msg = XPathAPI.eval(doc, nodePath).toString();
            nodePath = "/root/tkn/text()";
            String token = XPathAPI.eval(doc, nodePath).toString();
            if (connType.equals("refresh")) {
                TOKEN = token;
            }
        } catch (Exception er) {
            addLog("Xəta :" + er.getMessage());
            er.printStackTrace();
        }
    }

    /**
     * Sends the current TOKEN. A reply of type "error" is only logged. A reply of type "logout"
     * clears isOnline, stores the returned token and stops the timer. Any other type is logged and
     * shown but leaves the session state unchanged.
     */
    public void logout() {
        HashMap paramMap = new HashMap();
        paramMap.put("eyekscommand", "LOGOUT");
        paramMap.put("redirectionpath", "context1");
        paramMap.put("TOKEN", TOKEN);
        paramMap.put("cmd", "LOGOUT");

        String nodePath = "";
        try {
            String response = CommonUtils.executePost(url, paramMap, this.parent).trim();
            if (response.equals("")) {
                return;
            }
            Document doc = AllConstants.createDocumentFromXML(response);
            nodePath = "/root/@conntype";
            String connType = XPathAPI.eval(doc, nodePath).toString();
            nodePath = "/root/msg/text()";
            String msg = XPathAPI.eval(doc, nodePath).toString();
            nodePath = "/root/tkn/text()";
            String token = XPathAPI.eval(doc, nodePath).toString();
            if (connType.equals("error")) {
                addLog(msg);
            } else {
                if (connType.equals("logout")) {
                    isOnline = false;
                    TOKEN = token;
                    if (timer != null) {
                        timer.stop();
                    }
                }
                addLog(msg);
                parent.showMessage(msg);
            }
        } catch (Exception er) {
            addLog(er.getMessage());
            er.printStackTrace();
        }
    }

    /**
     * Created on each successful login; no second timer is started while online, because login
     * returns early when isOnline is true.
     */
    Timer timer = null;
    /**
     * Set to false at the start of a download or upload and back to true when it ends or fails;
     * actionPerformed refuses login, logout, download and upload while it is false.
     */
    boolean p_finish = true;

    public boolean isP_finish() {
        return p_finish;
    }

    /**
     * Read once when the class loads. When it is "0", leftover zips are not unpacked, downloaded
     * packages stay zipped, and download counts come from getZip's result instead of unzipFiles'.
     */
    static String extract_zip = AllConstants.getExtractZip();
    /**
     * Reset at the start of each download run and increased by getEkargFile for each package name
     * it processes.
     */
    int downloaded_file_count = 0;

    /**
     * Runs the whole download on a new thread so the button handler returns at once. First it
     * unpacks any zips left in the inbound folder, unless extraction is off. It then asks the
     * server for the pending count k and calls getEkargFile k times, one package per call. Finally
     * it clears p_finish and logs the total. With k = 0, no package request is sent.
     */
    public void getEkargFileByStep() {
        try {
            p_finish = false;
            new Thread(new Runnable() {
                public void run() {
                    /**
                     * Əvvəlcə qovluqda qalmış zip faylları açırıq, sonra yeni sənəd sayını (k) alıb
                     * k dəfə yükləmə edirik
                     */
                    if (!extract_zip.equals("0")) {
                        ArrayList zip_file_lst = CommonUtils.generateZipList(ekarg_in_folder);
                        for (int i = 0; i < zip_file_lst.size(); i++) {
                            String zipPath = zip_file_lst.get(i).toString();
                            addLog("Oxunmamış sənəd aşkar olundu - " + zipPath);
                            String unzipMsg = CommonUtils.unzipFilesFromLocal(zipPath, ekarg_in_folder);
                            if (unzipMsg.equals("OK")) {
                                addLog("'" + zipPath + "' - sənəd emal olundu!");
                            } else {
                                addLog(unzipMsg);
                            }
                        }
                    }
                    String in_folder = AllConstants.propsVhfConfig.getProperty("ekarg_in_folder");
                    downloaded_file_count = 0;
                    // Returns 0 when the count request fails or its reply is empty, in which case
                    // the loop below does nothing.
                    int k = getEkargDocumentCount();//ekarge qoyulmuş sənəd sayı
                    for (int i = 0; i < k; i++) {
                        getEkargFile();
                    }
                    p_finish = true;

                    addLog("Proses müvəffəqiyyətlə başa çatdı...");
                    int sened_sayi = new File(in_folder).listFiles().length;

                    if (k == 0) {//no sened from ekarg
                        sened_sayi = 0;
                    }
                    addLog("Qəbul olunmuş sənəd sayı : " + downloaded_file_count);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An instance field shared by getEkargFile and upload_files, while the other methods use local
     * variables of the same name.
     */
    String nodePath = "";

    /**
     * ekargdan sənəd paketini yükləyir və zip faylini unzip edir
     */
    public void getEkargFile() {
        HashMap paramMap = new HashMap();
        String self_voen = AllConstants.propsVhfConfig.getProperty("self_voen");
        paramMap.put("cmd", "EHP_GET_EKARG_FILE");
        paramMap.put("TOKEN", TOKEN);
        paramMap.put("VERGINO", self_voen);
        paramMap.put("eyekscommand", "EHP_GET_EKARG_FILE");
        paramMap.put("redirectionpath", "context1");

        p_finish = false;
        // The loading dialog is disposed in finally only when p_finish is true, which every exit
        // path below sets before returning.
        DlgLoading dLoading = new DlgLoading(parent);
        try {
            String response = CommonUtils.executePost(url, paramMap,
                    this.parent).trim();
            if (response.equals("")) {
                p_finish = true;
                return;
            }
            System.out.println(response);
            Document doc = AllConstants.createDocumentFromXML(response);
            nodePath = "/root/@conntype";
            String connType = XPathAPI.eval(doc, nodePath).toString();
            // On an error reply the Base64 message is decoded and shown in a dialog rather than
            // the log, and nothing is downloaded.
            if (connType.equals("error")) {
                nodePath = "/root/msg/text()";
                String msg = XPathAPI.eval(doc, nodePath).toString();
                msg = new String(b64d.decodeBuffer(msg), "UTF-8");
                this.parent.showMessage(msg);
                p_finish = true;
                return;
            }

            nodePath = "/root/tkn/text()";
            String token = XPathAPI.eval(doc, nodePath).toString();
            this.TOKEN = token;
            nodePath = "/root/packagename/text()";
            String packagename = XPathAPI.eval(doc, nodePath).toString();
            nodePath = "/root/doc_oid/text()";
            String doc_oid = XPathAPI.eval(doc, nodePath).toString();
            System.out.println("doc_oid = " + doc_oid);
            String in_folder = AllConstants.propsVhfConfig.
                    getProperty("ekarg_in_folder");

            // For example, "a.zip,,b.zip" gives three entries; the empty middle entry is skipped
            // by the check below.
            String[] ss = packagename.split(",");

            for (int r = 0; r < ss.length; r++) {
                if ((ss[r] == null) || (ss[r].trim().equals(""))) {
                    continue;
                }
                // Rejects any name that could place the file outside in_folder, logs it and moves
                // on to the next name.
                if (!isPlainFileName(ss[r])) {
                    addLog("Proses zamanı xəta meydana gəldi...\n"
                            + ss[r]);
                    continue;
                }
                String responseZip = CommonUtils.getZip(tmpUrl, ss[r], in_folder);
                // getZip's result is treated as a failure when it is null, empty or contains
                // "Xeta". Such a failure ends the whole package without any status report to the
                // server.
                if ((responseZip == null) || (responseZip.indexOf(
                        "Xeta") >= 0) || (responseZip.equals(""))) {
                    addLog("Proses zamanı xəta meydana gəldi...\n"
                            + responseZip);
                    p_finish = true;
                    return;
                }
                // yükləmə nəticəsini ekarg-a bildiririk
                paramMap.put("cmd", "EHP_SET_EKARG_FILE_RESULT");
                paramMap.put("status", "ok");
                paramMap.put("TOKEN", token);
                paramMap.put("doc_oid", doc_oid);
                paramMap.put("packagename", packagename);
                paramMap.put("eyekscommand",
                        "EHP_SET_EKARG_FILE_RESULT");
                paramMap.put("voen", self_voen);
                response = CommonUtils.executePost(url, paramMap, parent).trim();

                // A reply without "<root", or one containing "Xeta", counts as a failed report.
                // The downloaded zip is then deleted, an "err" status is posted, and the method
                // stops.
                if ((!(response.indexOf("<root") >= 0))
                        || (response.indexOf("Xeta") >= 0)) {
                    // in_folder and the name are joined without a separator, so the configured
                    // folder path must already end with one.
                    File zipFile = new File(in_folder + ss[r].trim());

                    if (zipFile.exists()) {
                        zipFile.delete();
                    }

                    paramMap.put("cmd", "EHP_SET_EKARG_FILE_RESULT");
                    paramMap.put("status", "err");
                    paramMap.put("TOKEN", token);
                    paramMap.put("doc_oid", doc_oid);
                    paramMap.put("packagename", packagename);
                    paramMap.put("eyekscommand",
                            "EHP_SET_EKARG_FILE_RESULT");
                    paramMap.put("voen", self_voen);
                    response = CommonUtils.executePost(url, paramMap,
                            parent).trim();

                    p_finish = true;
                    return;
                }
                // The token from the status reply replaces the one from the package reply, and it
                // is also used for the next name's report.
                doc = AllConstants.createDocumentFromXML(response);
                nodePath = "/root/tkn/text()";
                token = XPathAPI.eval(doc, nodePath).toString();
                this.TOKEN = token;

                if (!extract_zip.equals("0")) {
                    response = CommonUtils.unzipFiles(ss[r], in_folder);
                    if ((response == null) || (response.indexOf(
                            "Xeta") >= 0) || (response.equals(""))) {
                        addLog("Proses zamanı xəta meydana gəldi...\n"
                                + response);
                        p_finish = true;
                        return;
                    }

                    // unzipFiles answers with the file count as text on success. A non-numeric
                    // answer makes parseInt throw, and the catch below ends the package with
                    // p_finish set to true.
                    this.downloaded_file_count += Integer.parseInt(response);
                } else if (extract_zip.equals("0")) {
                    // With extraction off, getZip's own result is parsed as the count.
                    this.downloaded_file_count += Integer.parseInt(responseZip);
                }
            }

            // Runs only after every name succeeded; when an earlier failure returned from the
            // method, the inbound folder is left as it was.
            if (!extract_zip.equals("0")) {
                CommonUtils.deleteFiles(in_folder,
                        new File(in_folder).listFiles());//tmp file-ları və zip-i sil
            }
            p_finish = true;
        } catch (Exception er) {
            er.printStackTrace();
            p_finish = true;
        } finally {
            if ((dLoading != null) && (p_finish)) {
                dLoading.dispose();
            }
        }
    }

    /**
     * Trims the name, then rejects empty, ".", "..", and anything containing '/', '\\' or ':'. The
     * File.getName check also rejects any name that the platform would read as having a parent.
     * For example, "a.zip" passes while "x/a.zip" and "C:a.zip" fail.
     */
    private static boolean isPlainFileName(String name) {
        String n = name.trim();
        return n.length() > 0 && !n.equals(".") && !n.equals("..")
                && n.indexOf('/') < 0 && n.indexOf('\\') < 0
                && n.indexOf(':') < 0 && new File(n).getName().equals(n);
    }

    /**
     * Returns the pending package count from the cnt node. The result is 0 for an empty reply, and
     * also 0 when parsing or the request throws, because res keeps its initial value. TOKEN is
     * replaced from the reply whatever its conntype.
     */
    public int getEkargDocumentCount() {
        int res = 0;
        HashMap paramMap = new HashMap();
        String self_voen = AllConstants.propsVhfConfig.getProperty("self_voen");
        paramMap.put("VERGINO", self_voen);
        paramMap.put("eyekscommand", "EHP_GET_EKARG_DOC_COUNT");
        paramMap.put("redirectionpath", "context1");
        paramMap.put("TOKEN", TOKEN);
        paramMap.put("cmd", "EHP_GET_EKARG_DOC_COUNT");

        String nodePath = "";
        try {
            String response = CommonUtils.executePost(url, paramMap, this.parent).trim();
            if (response.equals("")) {
                return 0;
            }
            Document doc = AllConstants.createDocumentFromXML(response);
            nodePath = "/root/@conntype";
            String connType = XPathAPI.eval(doc, nodePath).toString();
            nodePath = "/root/msg/text()";
            String msg = XPathAPI.eval(doc, nodePath).toString();
            nodePath = "/root/tkn/text()";
            String token = XPathAPI.eval(doc, nodePath).toString();
            this.TOKEN = token;
            nodePath = "/root/cnt/text()";
            String cnt = XPathAPI.eval(doc, nodePath).toString();
            addLog("Yeni sənəd sayı :" + cnt);
            System.out.println("egarg_doc_count = " + cnt);
            if (cnt != null) {
                res = Integer.parseInt(cnt);
            }
        } catch (Exception er) {
            er.printStackTrace();
        }
        return res;
    }

    /**
     * Each entry is followed by a dashed separator line, and moving the caret to the end keeps the
     * newest entry in view.
     */
    public void addLog(String s) {
        this.tfLog.append(s + "\n");
        this.tfLog.append("--------------------------------------------------------------------------------- \n");
        this.tfLog.setCaretPosition(this.tfLog.getText().length());
    }

    /**
     * Accepts only non-directory entries whose path does not end in ".zip", so only files already
     * unpacked from outbound zips are selected for upload.
     */
    FileFilter zipFileFilter = new FileFilter() {
        public boolean accept(File pathname) {
            if (!pathname.isDirectory()) {
                if (pathname.toString().endsWith(".zip")) {
                    return false;
                }
                return true;
            }
            return false;
        }
    };
    /**
     * out_file_count is the number of files selected at the start of an upload run. Together with
     * the count left in the folder afterwards, it gives the number sent, since accepted files are
     * deleted.
     */
    int out_file_count = 0;
    int uploaded_file_count = 0;

    /**
     * Runs on a new thread. It unpacks every zip in the outbound folder, collects the remaining
     * non-zip files, splits them into batches of 10 and uploads each batch in order. For example,
     * 23 files give batches of 10, 10 and 3. The loading dialog is created here on the calling
     * thread and disposed in finally.
     */
    public void upload_files() {
        final DlgLoading dLoading = new DlgLoading(parent);
        p_finish = false;
        this.uploaded_file_count = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                /**
                 * faylları 10-luq qruplarla upload_files istifadə edərək yükləyirik..
                 */
                ArrayList zip_file_lst;
                try {
                    zip_file_lst = CommonUtils.generateZipList(ekarg_out_folder);
                    for (int i = 0; i < zip_file_lst.size(); i++) {
                        String zipPath = zip_file_lst.get(i).toString();
                        String unzipMsg = CommonUtils.unzipFilesFromLocal(zipPath, ekarg_out_folder);
                        addLog(unzipMsg);
                    }

                    int batchSize = 10;
                    File[] files = new File(ekarg_out_folder).listFiles(zipFileFilter);
                    out_file_count = files.length;
                    Vector<File> targetFiles = new Vector<File>();
                    Vector<Vector<File>> batches = new Vector<Vector<File>>();
                    int counter = 0;

                    for (int i = 0; i < files.length; i++) {
                        counter++;
                        targetFiles.add(files[i]);
                        // Closes a batch after every tenth file; the remainder is added after the
                        // loop.
                        if (counter % batchSize == 0) {
                            batches.add(targetFiles);
                            targetFiles = new Vector<File>();
                        }
                    }

                    if (targetFiles.size() != 0) {
                        batches.add(targetFiles);
                    }

                    if (batches.size() != 0) {
                        for (int k = 0; k < batches.size(); k++) {
                            upload_files(batches.get(k));
                        }
                        addLog("Yükləmə başa çatdı...");
                        addLog("Ümumi sənəd sayı : " + out_file_count);
                        // The sent count is the number selected at the start minus the number of
                        // files still in the folder, which includes any zips left there.
                        addLog("Göndərilmiş sənədlərin sayı :" + (out_file_count - new File(ekarg_out_folder).listFiles().length));
                    } else {
                        addLog("Kataloqda heç bir fayl yoxdur...");
                    }
                    p_finish = true;
                } catch (Exception e) {
                    p_finish = true;
                    addLog("Xəta: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    if ((dLoading != null) && (p_finish)) {
                        dLoading.dispose();
                    }
                }
            }
        }).start();
    }

    /**
     * Uploads one batch as a single multipart POST to uploadUrl with TOKEN as a header. The
     * response body is read as a comma-separated list of accepted names, and batch files missing
     * from it are logged. On HTTP 200, the list is confirmed with EHP_UPLOAD_TO_EKARG, and the
     * accepted files are deleted from the outbound folder only when the reply's uploaded node is
     * "1". The connection is released in finally on every path.
     */
    public void upload_files(Vector<File> targetFiles) {
        PostMethod filePost = new PostMethod(uploadUrl);
        // With expect-continue off, the body is sent at once instead of waiting for a 100 Continue
        // reply.
        filePost.getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, false);

        try {
            HttpClient client = new HttpClient();
            // Proxy settings apply only when proxySet is "1". An empty port string becomes port 0,
            // and empty-string credentials are set for any host and realm with preemptive
            // authentication.
            if (AllConstants.propsUserConfig.getProperty("proxySet") != null
                    && AllConstants.propsUserConfig.getProperty("proxySet").trim().equals("1")) {
                String proxyHost = AllConstants.propsUserConfig.getProperty("proxyHost").trim();
                String proxyPort = AllConstants.propsUserConfig.getProperty("proxyPort").trim();

                int port = 0;
                if (proxyPort.length() > 0) {
                    port = Integer.parseInt(proxyPort);
                }
                client.getHostConfiguration().setProxy(proxyHost, port);
                String userName = "";
                String userPass = "";

                client.getState().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM), new UsernamePasswordCredentials(userName, userPass));
                client.getParams().setAuthenticationPreemptive(true);
            }
            client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);

            if (targetFiles.size() <= 0) {
                return;
            }

            // The request entity and header are set again on each pass; only the entity from the
            // last pass, with every part filled, is sent.
            Part[] parts = new FilePart[targetFiles.size()];
            String self_voen = AllConstants.propsVhfConfig.getProperty("self_voen");
            for (int i = 0; i < targetFiles.size(); i++) {
                File targetFile = targetFiles.get(i);
                parts[i] = new FilePart(targetFile.getName(), targetFile);
                filePost.setRequestEntity(new MultipartRequestEntity(parts,
                        filePost.getParams()));
                filePost.setRequestHeader("TOKEN", TOKEN);
            }

            int status = client.executeMethod(filePost);
            InputStream is = filePost.getResponseBodyAsStream();
            String uploadedFiles = CommonUtils.getStringFromInputStream(is);

            // The body's names are used both for the XML list sent to the server and for local
            // deletion.
            String realUpload[] = uploadedFiles.split(",");

            StringBuffer fileList = getUploadedFileListXml(realUpload);

            /**
             * upload edilmeyen faylların adını göstəririk...
             */
            Vector<String> notInFiles = compareFileNames(targetFiles, uploadedFiles);
            for (int i = 0; i < notInFiles.size(); i++) {
                addLog("'" + notInFiles.elementAt(i) + "' - faylı yüklənmədi!");
            }
            System.out.println("file upload response:"
                    + filePost.getResponseBodyAsString());

            if ((status == 200)
                    && (realUpload.length > 0)) {
                HashMap params = new HashMap();
                params.put("TOKEN", TOKEN);
                params.put("redirectionpath", "context1");
                params.put("eyekscommand", "EHP_UPLOAD_TO_EKARG");
                params.put("cmd", "EHP_UPLOAD_TO_EKARG");
                params.put("VERGINO", self_voen);
                // The StringBuffer itself is the map value; executePost receives it as an object.
                params.put("fileListXml", fileList);

                String response = CommonUtils.executePost(url, params, parent).trim();
                System.out.println("response = " + response);
                if (response.equals("")) {
                    addLog("Yükləmə tam başa çatmadı...");
                    return;
                }
                Document doc = AllConstants.createDocumentFromXML(response);
                nodePath = "/root/@conntype";
                String connType = XPathAPI.eval(doc, nodePath).toString();
                nodePath = "/root/tkn/text()";
                String token = XPathAPI.eval(doc, nodePath).toString();
                TOKEN = token;
                nodePath = "/root/uploaded/text()";
                String uploaded = XPathAPI.eval(doc, nodePath).toString();
                // Any value other than "1" keeps the local files, so the next upload run sends
                // them again.
                if (!uploaded.equals("1")) {
                    addLog("Yükləmə tam başa çatmadı...");
                    return;
                }

                CommonUtils.deleteFiles(realUpload, ekarg_out_folder);
            } else {
                addLog("Yükləmədə xəta, nəticə: " + status + " : "
                        + HttpStatus.getStatusText(status));
            }
        } catch (Exception ex) {
            addLog("Xəta: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            filePost.releaseConnection();
        }
    }

    /**
     * Wraps each name in a row/file_name element inside a data root. For example,
     * ["a.xml","b.xml"] gives two rows, and an empty array returns "<data></data>".
     */
    public static StringBuffer getUploadedFileListXml(String[] list) {
        String res = "";
        StringBuffer fileList = new StringBuffer();
        fileList.append("<data> \n");

        if (list.length <= 0) {
            return new StringBuffer("<data></data>");
        }
        for (int i = 0; i < list.length; i++) {
            fileList.append("\t <row> \n");
            fileList.append("\t\t <file_name>" + list[i] + "</file_name> \n");
            fileList.append("\t </row> \n");
        }

        fileList.append("</data> \n");
        return fileList;
    }

    /**
     * Returns the batch file names that do not appear exactly, case-sensitively and untrimmed,
     * among the comma-separated names. For example, files a, b, c against "a,c" give [b].
     */
    public static Vector<String> compareFileNames(Vector<File> targetFiles, String sendFileList) {
        Vector<String> res = new Vector<String>();
        for (int i = 0; i < targetFiles.size(); i++) {
            String fName = targetFiles.elementAt(i).getName();
            if (!Arrays.asList(sendFileList.split(",")).contains(fName)) {
                res.add(fName);
            }
        }
        return res;
    }

    /**
     * Switches the login button's caption and color between the offline and online states.
     */
    public void setLabelStyle(boolean isOnline) {
        if (!isOnline) {
            this.btnOk.setText("Sayta qoşul");
            btnOk.setForeground(Color.BLACK);
        } else {
            this.btnOk.setText("Saytdan çıx");
            btnOk.setForeground(Color.RED);
        }

    }
}
