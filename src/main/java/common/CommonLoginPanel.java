/*
 * Builds a Swing panel that signs a user in through CommonUtils, keeps login data in a local file,
 * downloads and signs document packages from the server, and uploads files from an out folder.
 * Buttons reach actionPerformed, which dispatches on the action command. Download and upload run
 * on background threads and share the p_finish flag: they clear it when they start and set it
 * again when they end, and actionPerformed starts no server action while it is false. Server
 * replies are XML read with XPath, and most replies carry a fresh token that is stored with
 * PublicFrame.setTOKEN before the next request uses it.
 */
package common;

import com.cs.ui.formattedEdit.FormattedEdit;
import com.cs.ui.formattedEdit.editFormat.EditFormat;
import com.sun.org.apache.xpath.internal.XPathAPI;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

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

import pkg.plugin.exchange.EConnectMsgDlg;
import pkg.plugin.exchange.Utils;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class CommonLoginPanel extends JPanel implements ActionListener {

	/**
	 * Set to false only by logout(); the login and download checks read PublicFrame.b_online
	 * instead.
	 */
	boolean isOnline = false;

	/**
	 * Overwritten with AllConstants.baseDir by the constructor.
	 */
	static String baseDir = "";
	static String fs = System.getProperty("file.separator");
	/**
	 * new File("").getAbsolutePath() is the working directory, so the login data file is
	 * "logininfo" in whatever directory the program was started from.
	 */
	final static String logininfofile = new File("").getAbsolutePath() + File.separator + "logininfo";
	/**
	 * These addresses and folders are read once, when the class loads, from
	 * AllConstants.propsVhfConfig.
	 */
	static String url = AllConstants.propsVhfConfig.getProperty("url");
	static String tmpUrl = AllConstants.propsVhfConfig.getProperty("tmpUrl");
	static String uploadUrl = AllConstants.propsVhfConfig.getProperty("uploadUrl");
	static String ekarg_out_folder = AllConstants.propsVhfConfig.getProperty("ekarg_out_folder");

	/**
	 * Holds the full address of the last signed package; getEkargFile sets it and then reads it
	 * back to name and download that package.
	 */
	static String signed_adocFile = "";

	JTextField tfTel = null;
	/**
	 * Masked to "99 999-99-99"; only this text is sent at login, not the read-only "+994" field
	 * placed before it.
	 */
	FormattedEdit tfTelNo = null;

	JTextField tfUserPin = null;
	FormattedEdit tfUserID = null;

	JButton btnOk = null;
	JButton btnCancel = null;
	JButton btnDownload = null;
	JButton btnUpload = null;
	JCheckBox chBoxSavePwd = null;

	JLabel labelTelNo = null;
	JLabel labelUserPin = null;
	JLabel labelUserID = null;
	
	
	JTextArea tfLog = null;

	/**
	 * Filled by initLabels from the saved file and copied into the input fields at the end of the
	 * constructor; they stay empty when no file exists.
	 */
	String loginTelNo = "";
	String loginUserPin = "";
	String loginUserID = "";


	BASE64Decoder b64d = new BASE64Decoder();
	BASE64Encoder b64e = new BASE64Encoder();

	PublicFrame parent;

	/**
	 * initLabels must run first because it creates the labels, buttons, checkbox and log area that
	 * the rest of the constructor positions; when it returns false, a message is shown and the
	 * panel is left without components.
	 */
	public CommonLoginPanel(final PublicFrame parent) {
		this.parent = parent;
		baseDir = AllConstants.baseDir;

		if (!initLabels()) {
			parent.showMessage("Daxil olma hüququnuz yoxdur!");
			return;
		}


		setLayout(null);
		setFont(new Font("Arial", Font.BOLD, 12));


		tfTel = new JTextField("+994");
		tfTel.setBounds(135, 20, 35, 20);
		tfTel.setEditable(false);
		add(tfTel);

		tfTelNo = new FormattedEdit();
		tfTelNo.setFormat(EditFormat.getEditFormatFromString("MASKED,99 999-99-99"));
		tfTelNo.setBounds(180, 20, 200, 20);
		tfTelNo.setFont(AllConstants.FONT_TAHOMA_PLAIN_12);

		labelTelNo.setBounds(10, 20, 120, 20);
		add(tfTelNo);
		add(labelTelNo);


		tfUserPin = new JTextField(8);
		tfUserPin.setBounds(180, 80, 200, 20);
		tfUserPin.setFont(AllConstants.FONT_TAHOMA_PLAIN_12);
		labelUserPin.setBounds(10, 80, 120, 20);
		add(tfUserPin);
		add(labelUserPin);

		
		tfUserID = new FormattedEdit();
		tfUserID.setFormat(EditFormat.getEditFormatFromString("MASKED,999999"));
		tfUserID.setBounds(180, 50, 200, 20);
		tfUserID.setFont(AllConstants.FONT_TAHOMA_PLAIN_12);
		labelUserID.setBounds(10, 50, 120, 20);
		add(tfUserID);
		add(labelUserID);


		btnOk.setIcon(AllConstants.ICON_OK_GIF);
		btnOk.setBounds(30, 120, 120, 20);
		// The same "login" command both signs in and, when PublicFrame.b_online is already true,
		// signs out; setLabelStyle changes the caption to match.
		btnOk.setActionCommand("login");
		btnOk.addActionListener(this);
		
		btnCancel.setIcon(AllConstants.ICON_CANCEL_GIF);       
		btnCancel.setBounds(180, 120, 120, 20);
		btnCancel.setActionCommand("logout");
		btnCancel.addActionListener(this);
		
		
		// The checkbox state is read only in the login branch of actionPerformed, after loginSign
		// returns.
		chBoxSavePwd.setBounds(340, 120, 140, 20);
		chBoxSavePwd.setActionCommand("savepwd");
		
		
		btnDownload.setIcon(AllConstants.ICON_DOWNLOAD_GIF);
		btnDownload.setBounds(10, 190, 140, 20);
		btnDownload.setActionCommand("download");
		btnDownload.addActionListener(this);
		
		btnUpload.setIcon(AllConstants.ICON_UPLOAD_GIF);
		btnUpload.setBounds(190, 190, 140, 20);
		btnUpload.setActionCommand("upload");
		btnUpload.addActionListener(this);


		
		tfLog.setBounds(10, 220, 570, 230);
		tfLog.setBackground(Color.black);
		tfLog.setForeground(Color.GREEN);
		tfLog.setFont(new Font("Tahoma", Font.PLAIN, 13));
		// The text area sits inside scpPane, which is what gets added to the panel; moving the
		// caret to the end in addLog keeps the view at the newest entry.
		tfLog.setAutoscrolls(true);

		JScrollPane scpPane = new JScrollPane();
		scpPane.setViewportView(tfLog);
		scpPane.setBounds(10, 220, 570, 240);

		tfTelNo.setText(loginTelNo);
		tfUserPin.setText(loginUserPin);
		tfUserID.setText(loginUserID);

		add(btnOk);
		add(chBoxSavePwd);
		add(btnDownload);
		add(btnUpload);
		add(scpPane);
		setSize(400,200);
	}

	/**
	 * Creates the components and then restores saved login data. It returns true when there is no
	 * saved file, or when the file decodes to an empty string, or when its fourth tab field equals
	 * the local MAC address. It returns false when the MAC address differs or when reading or
	 * decoding throws.
	 */
	public boolean initLabels(){
		labelTelNo = new JLabel();
		labelUserPin = new JLabel();
		labelUserID = new JLabel();


		btnOk = new JButton();
		btnCancel = new JButton();
		chBoxSavePwd = new JCheckBox();
		
		btnDownload = new JButton();
		btnUpload = new JButton();
		
		tfLog = new JTextArea();
	
		tfLog.setLineWrap(true);
		
		labelTelNo.setText("Telefon nömrəsi");
		labelUserPin.setText("İstifadəçi PİNİ");
		labelUserID.setText("İstifadəçi İD-si");

		btnOk.setText("Sayta Qoşul");
		btnCancel.setText("Saytdan cix");
		chBoxSavePwd.setText("Yadda saxla");
		btnDownload.setText("File download");
		btnUpload.setText("File upload");
		

		try{
			if (new File(logininfofile).exists()){
				String s = "";
				InputStream is = new FileInputStream(logininfofile);
				ByteArrayOutputStream streamBuilder = new ByteArrayOutputStream();

				// The whole file is gathered into memory 16 KB at a time, because the base64 text
				// must be complete before it can be decoded.
				byte[] tempBuffer = new byte[16 * 1024];
				int bytesRead;

				while ((bytesRead = is.read(tempBuffer)) != -1) {
					streamBuilder.write(tempBuffer, 0, bytesRead);
				}
				is.close();

				// The file holds base64 text, so it is decoded twice: the file bytes into base64
				// text, then that text into the tab-separated UTF-8 record that savePwd wrote.
				s = new String(streamBuilder.toByteArray(), "UTF-8").trim();
				s = new String(b64d.decodeBuffer(s), "UTF-8").trim();
				String macFile = "";

				// The -1 limit keeps trailing empty fields. For example, a record with an empty
				// PIN still splits into four parts and is read. With fewer than four parts, every
				// login field and macFile stay empty.
				String[] ss = s.split("\t", -1);
				if (ss.length >= 4){
					loginTelNo = ss[0];
					loginUserPin = ss[1];
					loginUserID = ss[2]; 
					macFile = ss[3];
				}

				String localMacAddres = "";

				try{
					// When the MAC lookup throws, localMacAddres stays empty, and saved data is
					// then accepted only if its MAC field is also empty.
					localMacAddres = CommonUtils.getLocalMacAddreess();
				}catch(Exception e){

				}

				// saved login data is only accepted on the machine it was saved on
				if (!s.equals("")){
					// The box is ticked whenever the file decodes to something non-empty, even
					// when the MAC check below then rejects it.
					chBoxSavePwd.setSelected(true);

					if (!localMacAddres.equals(macFile)) {
						return false;
					}
				}
			}
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}

		return false;
	}

	public boolean isOnline(){
		return isOnline;
	}

	/**
	 * Dispatches on the action command. Every server action checks p_finish first, so clicks made
	 * while a download or upload thread is running do nothing.
	 */
	public void actionPerformed(ActionEvent e) {

		if (e.getActionCommand().equals("login")){
			try{
				if (PublicFrame.b_online){
					if (p_finish){
						String msg = CommonUtils.logout(parent);
						if (CommonUtils.timer != null)
							CommonUtils.timer.cancel();
						addLog(msg);
					}
				}else{
					if (p_finish){
						String telNo = tfTelNo.getText().trim();
						String signUserId = tfUserID.getText().trim();
						String userPIN = tfUserPin.getText().trim();
						String msg  = CommonUtils.loginSign(parent, telNo, signUserId, userPIN);
						// Known status codes in the reply are replaced with local text before
						// logging. Only the first matching code is handled.
						if (msg.indexOf("OUTSTANDING_TRANSACTION") > -1){
							msg = msg.replaceAll("OUTSTANDING_TRANSACTION", " Təkrar yoxlayın...");
						}else if (msg.indexOf("USER_CANCEL") > -1){
							msg = msg.replaceAll("USER_CANCEL", " İstifadəçi təsdiqləmədi...");
						}
						addLog(msg);
						// savePwd writes only when PublicFrame.b_online is true at that moment, so
						// ticking the box alone does not write the file.
						if (chBoxSavePwd.isSelected()) {
							savePwd();
						}
					}
				}

			}catch(Exception er){
				er.printStackTrace();
			}
		}
		else if (e.getActionCommand().equals("logout")){
			try{
				if (p_finish){
					String msg = CommonUtils.logout(parent);
					if (CommonUtils.timer != null)
						CommonUtils.timer.cancel();
					addLog(msg);
				}
			}catch(Exception er){
				er.printStackTrace();
			}
		}
		else if (e.getActionCommand().equals("savepwd")){

		}else if (e.getActionCommand().equals("download")){
			try{
				if (p_finish){
					if (checkOnline() ){
						getEkargFileByStep();
					}
				}
			}catch(Exception er){
				er.printStackTrace();
			}
		}	
		else if (e.getActionCommand().equals("upload")){
			try{
				if (p_finish){
					if (checkOnline()) {
						upload_files();
					}
				}
			}catch(Exception er){
				er.printStackTrace();
			}
		}

	}

	/**
	 * Switches btnOk between its sign-in caption in black and its sign-out caption in red.
	 */
	public void setLabelStyle(boolean isOnline){
		if (!isOnline){
			btnOk.setText("Sayta qoşul");
			btnOk.setForeground(Color.BLACK);
		}else{
			btnOk.setText("Saytdan çıx");
			btnOk.setForeground(Color.RED);
		}
	}


	/**
	 * Writes telephone number, PIN, user ID and MAC address, tab-separated in the order initLabels
	 * splits them, as base64 over any existing logininfo file. It returns true also when offline,
	 * having written nothing, and false only when an exception occurs.
	 */
	public boolean savePwd(){

		try {

			if (PublicFrame.b_online){
				String s = tfTelNo.getText().trim() + "\t" + tfUserPin.getText().trim() + "\t" + tfUserID.getText().trim() + "\t" +CommonUtils.getLocalMacAddreess();
				try (OutputStream os = new FileOutputStream(logininfofile)) {
					// only the owner may read the saved PIN
					new File(logininfofile).setReadable(false, false);
					new File(logininfofile).setReadable(true, true);
					os.write(b64e.encode(s.getBytes("UTF-8")).getBytes("UTF-8"));
					os.flush();
				}
			}
			return true;
		}catch(Exception er){
			er.printStackTrace();
		}

		return false;
	}

	/**
	 * Shows a message and returns false when not signed in; download and upload start only on
	 * true.
	 */
	public boolean checkOnline(){
		if (!PublicFrame.b_online){
			parent.showMessage("Əvvəlcə sayta qoşulun!");
			return false;
		}

		return true;

	}

	/**
	 * Asks the server to refresh the session. The stored token is replaced only when conntype is
	 * "refresh"; an empty reply or any other conntype leaves it unchanged.
	 */
	public void refresh_token() {

		HashMap<String,String> paramMap = new HashMap<String,String>();

		paramMap.put("eyekscommand", "CORE_REFRESH_EYEKS");
		paramMap.put("redirectionpath", "context1");
		paramMap.put("TOKEN", PublicFrame.getTOKEN());
		paramMap.put("cmd", "CORE_REFRESH_EYEKS");

		String nodePath = ""; 

		try {
			String response = CommonUtils.executePost(url, paramMap, parent).trim();
			if (response.equals("")) {
				return;
			}
			
			Document doc = AllConstants.createDocumentFromXML(response);

			nodePath = "/root/@conntype";
			String connType  = XPathAPI.eval(doc, nodePath).toString();

			nodePath = "/root/msg/text()";
			String msg = XPathAPI.eval(doc, nodePath).toString();

			nodePath = "/root/tkn/text()";
			String token =  XPathAPI.eval(doc, nodePath).toString();

			if (connType.equals("refresh")){
				PublicFrame.setTOKEN(token);
			}

		}catch (Exception er){
			addLog("Xəta :"+er.getMessage());
			er.printStackTrace();
		}
	}

	/**
	 * Signs out through the server. An "error" reply is logged and nothing changes. A "logout"
	 * reply clears isOnline, stores the returned token and cancels CommonUtils.timer. For every
	 * conntype other than "error", the message is both logged and shown in a dialog.
	 */
	public void logout() {

		HashMap<String,String> paramMap = new HashMap<String,String>();

		paramMap.put("eyekscommand", "LOGOUT");
		paramMap.put("redirectionpath", "context1");
		paramMap.put("TOKEN", PublicFrame.getTOKEN());
		paramMap.put("cmd", "LOGOUT");

		String nodePath = ""; 

		try {
			String response = CommonUtils.executePost(url, paramMap, parent).trim();
			if (response.equals("")) {
				return;
			}
			Document doc = AllConstants.createDocumentFromXML(response);

			nodePath = "/root/@conntype";
			String connType  = XPathAPI.eval(doc, nodePath).toString();

			nodePath = "/root/msg/text()";
			String msg = XPathAPI.eval(doc, nodePath).toString();

			nodePath = "/root/tkn/text()";
			String token =  XPathAPI.eval(doc, nodePath).toString();

			if (connType.equals("error")){
				addLog(msg);
				return;
			}

			if (connType.equals("logout")){
				isOnline = false;
				PublicFrame.setTOKEN(token);
				if (CommonUtils.timer != null)
					CommonUtils.timer.cancel();
			}

			addLog(msg);
			parent.showMessage(msg);
		}catch (Exception er){
			addLog(er.toString());
			er.printStackTrace();
		}
	}

	/**
	 * True while no download or upload is in progress. Background threads set it back to true on
	 * each of their exit paths, which is what lets the next click run.
	 */
	boolean p_finish = true;

	public boolean isP_finish() {
		return p_finish;
	}


	/**
	 * Reset by getEkargFileByStep and increased by the file count that the unzip step reports.
	 */
	int downloaded_file_count = 0;
	String sign_folder = AllConstants.propsVhfConfig.getProperty("ekarg_sign_folder");
	
	/**
	 * Runs on a new thread so the UI stays responsive. It asks the server for the number of
	 * waiting documents and calls getEkargFile once only when that number is above zero, then sets
	 * p_finish and logs how many files were received.
	 */
	public void getEkargFileByStep() {
		try{
			p_finish = false;
			new Thread(new Runnable(){
				public void run() {

					String in_folder = AllConstants.propsVhfConfig.getProperty("ekarg_in_folder");
					downloaded_file_count = 0;
					int k = getEkargDocumentCount();
					if (k > 0) {
						getEkargFile();
					}
					p_finish = true;
					int sened_sayi = new File(in_folder).listFiles().length;
					if (k == 0) {
						sened_sayi = 0;
					}
					addLog("Qəbul olunmuş sənəd sayı : " + downloaded_file_count);
				}

			}).start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Unlike the local variables of the same name in other methods, this field is shared by
	 * getEkargFile and the batch upload_files.
	 */
	String nodePath = "";
	static EConnectMsgDlg dlgMsg;
	/**
	 * Static so that the anonymous Runnable started inside getEkargFile can read it.
	 */
	static String msgSign = "";

	/**
	 * Runs the whole receive-and-sign exchange in order: fetch the package details, ask the user
	 * to confirm, request a signature, poll until the signature exists, unzip the signed package
	 * into the in folder, sort its files, download the package into the sign folder, and report
	 * the result. Each reply's token is stored before the next request, and each early return sets
	 * p_finish.
	 */
	public void getEkargFile() {

		HashMap<String,String> paramMap = new HashMap<String,String>();

		paramMap.put("cmd", "EHP_GET_EKARG_FILE");
		paramMap.put("TOKEN", PublicFrame.getTOKEN());
		paramMap.put("eyekscommand", "EHP_GET_EKARG_FILE");
		paramMap.put("redirectionpath", "context1");

		p_finish = false;
		DlgLoading dLoading = null;

		try{
			// The loading dialog is disposed before the confirmation dialog and created again
			// after OK; the finally block disposes whichever dialog exists when p_finish is true.
			dLoading = new DlgLoading(parent);
			String response = CommonUtils.executePost(url, paramMap, parent).trim();
			if (response.equals("")) {
				p_finish = true;
				return;
			}
			System.out.println(response);
			Document doc = AllConstants.createDocumentFromXML(response);

			nodePath = "/root/@conntype";
			String connType  = XPathAPI.eval(doc, nodePath).toString();

			if (connType.equals("error")) {
				nodePath = "/root/msg/text()";
				String msg = XPathAPI.eval(doc, nodePath).toString();

				// Error text in these replies is base64-encoded UTF-8 and must be decoded before
				// logging, unlike in refresh_token and logout.
				msg = new String(b64d.decodeBuffer(msg), "UTF-8");
				addLog(msg);
				p_finish = true;
				return;
			}

			nodePath = "/root/tkn/text()";
			String token =  XPathAPI.eval(doc, nodePath).toString();
			PublicFrame.setTOKEN(token);

			nodePath = "/root/packagename/text()";
			String packagename =  XPathAPI.eval(doc, nodePath).toString();

			nodePath = "/root/doc_oid/text()";
			String doc_oid =  XPathAPI.eval(doc, nodePath).toString();

			System.out.println("doc_oid = " + doc_oid);

			dLoading.dispose();

			// The same HTML text is shown to the user and later sent to the server as msgHtml.
			String msgHtml = "<html> Siz '"+packagename+"' adlı <br> fayl(ları) qəbul etdiyinizə görə imzalamağa əminsinizmi?</html>";

			int res = parent.showMessageDlg(msgHtml);

			// Any answer other than OK, including closing the dialog, ends the exchange without
			// requesting a signature.
			if (res != JOptionPane.OK_OPTION) {
				p_finish = true;
				return;
			}

			dLoading = new DlgLoading(parent);

			String telNo = tfTelNo.getText().trim();
			
			System.out.println("telNoYeni = " + telNo);

			String singuserID = tfUserID.getText().trim();
			
			System.out.println("singuserID = " + singuserID);
			
			String userPIN = tfUserPin.getText().trim();
			
			// The PIN is printed masked, while the phone number and user ID are printed as
			// entered.
			System.out.println("userPIN = ***");

			HashMap<String,String> params  = new HashMap<String,String>();
			
			params.put("telNo", telNo);
			params.put("singuserID", singuserID);
			params.put("msgHtml", msgHtml);
			params.put("docOids", doc_oid);
			params.put("zip_file_name", packagename);
			params.put("TOKEN", PublicFrame.getTOKEN());
			params.put("redirectionpath", "context1");
			params.put("eyekscommand", "EHP_EKARG_FILE_SIGN");
			params.put("cmd", "EHP_EKARG_FILE_SIGN");
			
			response = CommonUtils.executePost(url, params, parent).trim();
			System.out.println("response = " + response);
			
			
			if (response.equals("")) {
				addLog("Yükləmə tam başa çatmadı...");
				p_finish = true;
				return;
			}else {		
				doc = AllConstants.createDocumentFromXML(response);
	
				nodePath = "/root/@conntype";
				connType  = XPathAPI.eval(doc, nodePath).toString();
	
				nodePath = "/root/msg/text()";
				msgSign = XPathAPI.eval(doc, nodePath).toString();
				// An empty msg is left as it is, since only non-empty text is decoded.
				if (!msgSign.equals("")) {
					msgSign = new String(b64d.decodeBuffer(msgSign), "UTF-8");
				}
	
				if (connType.equals("error")) {
					nodePath = "/root/msg/text()";
					addLog(msgSign);
					p_finish = true;
					return;
				}
	
				if (!msgSign.equals("")) {
	
					Thread t = new Thread(new Runnable() {
						public void run() {
							addLog(msgSign);
						}
	
					});
					t.start();
	
	
				}
	
				nodePath = "/root/tkn/text()";
				token =  XPathAPI.eval(doc, nodePath).toString();
				PublicFrame.setTOKEN(token);
				
				nodePath = "/root/oidSign/text()";
				String oidSign =  XPathAPI.eval(doc, nodePath).toString();
	
				nodePath = "/root/SIGNATURE_CREATED/text()";
				String signatureCreated =  XPathAPI.eval(doc, nodePath).toString();
				
				String signedFile = "";

				// Polling waits k = 20000 ms before the first status request and 10000 ms before
				// each later one. Because hh runs from 0 to 22, there are at most 23 requests,
				// about 20 s + 22 × 10 s = 240 s, before giving up.
				int k = 20000;
				int hh = 0;
				// The requested name for the signed file is self_voen followed by "_" and the PIN,
				// and it is sent with every status request.
				String signed_file_name = AllConstants.propsUserConfig.getProperty("self_voen") + "_" +userPIN;
				
				// poll the signing status until the signature has been created
				while (!signatureCreated.equals("1") && (hh <= 22)) {

					// params is the map used for the sign request, so every status request also
					// carries telNo, msgHtml, docOids and the other earlier keys.
					params.put("TOKEN", PublicFrame.getTOKEN());
					params.put("redirectionpath", "context1");
					params.put("eyekscommand", "EHP_EKARG_GET_SIGN_STATUS");
					params.put("cmd", "EHP_EKARG_GET_SIGN_STATUS");
					params.put("oidSign", oidSign);
					params.put("signed_file_name", signed_file_name);
					if (hh == 0) {
						Thread.sleep(k);
					}else {
						Thread.sleep(10000);
					}
					hh++;
					response = CommonUtils.executePost(url, params, parent).trim();
					System.out.println("response = "+response);
					if (response.equals("")) {
						parent.showMessage("Yükləmə tam başa çatmadı...");
						p_finish = true;
						return;
					}
					
					doc = AllConstants.createDocumentFromXML(response);

					nodePath = "/root/@conntype";
					connType  = XPathAPI.eval(doc, nodePath).toString();
					
					if (connType.equals("error")) {
						nodePath = "/root/msg/text()";
						msgSign = XPathAPI.eval(doc, nodePath).toString();
						msgSign = new String(b64d.decodeBuffer(msgSign), "UTF-8");
						parent.showMessage(msgSign);
						p_finish = true;
						return;
					}
					
					nodePath = "/root/tkn/text()";
					token =  XPathAPI.eval(doc, nodePath).toString();
					PublicFrame.setTOKEN(token);
					
					nodePath = "/root/oidSign/text()";
					oidSign =  XPathAPI.eval(doc, nodePath).toString();
					
					
					nodePath = "/root/SIGNATURE_CREATED/text()";
					signatureCreated =  XPathAPI.eval(doc, nodePath).toString();
					
					nodePath = "/root/SIGNED_FILE/text()";
					signedFile =  XPathAPI.eval(doc, nodePath).toString();
				
				}

				// Reached after 23 polls without SIGNATURE_CREATED being "1"; nothing is unzipped
				// or reported.
				if (!signatureCreated.equals("1")) {
					addLog("Yükləmə tam başa çatmadı...");
					p_finish = true;
					return;
				}
				
				System.out.println("Succesfuly signed");
				addLog("Fayllar müvəffəqiyyətlə imzalandı...");
				
				// signedFile is a name relative to tmpUrl. The joined address is passed to the
				// unzip step and, further down, downloaded whole into sign_folder.
				String signedFileUrl = tmpUrl + signedFile;
				// Saved in the static field so the download step below can work out the package
				// name and open the address.
				signed_adocFile = signedFileUrl;
				String in_folder = AllConstants.propsVhfConfig.getProperty("ekarg_in_folder");
				
				// An empty result means the unzip failed; otherwise the result is parsed as a
				// number at the downloaded_file_count step, and text that is not a number throws
				// there into the outer catch, which skips the result report.
				response = Utils.unzipFiles(signedFileUrl, in_folder);
				if (response.equals("")){
					addLog("Proses zamanı xəta meydana gəldi...\n Zəhmət olmasa yenidən yoxlayın...");
					p_finish = true;
					return;
				}
				
				String sourceFiles[]  = {"sign_files_info.html","mimetype"};
				File f = new File(in_folder);
				
		        File[] matchingFiles = f.listFiles();

		        for(int l=0;l<matchingFiles.length;l++){
		        	
		        	boolean success = false;
		        	String fileType = "";
		            String fileName = matchingFiles[l].getName();
		            
					System.out.println(matchingFiles[l].getName());
					
					// The extension is taken from the last dot only when that dot is not the first
					// character, so ".zip" alone yields no type and is kept.
					if (fileName.lastIndexOf('.') > 0) {
			            fileType = fileName.substring(fileName.lastIndexOf('.'));
			        }
					
					// Zip files left in the in folder are deleted. If a delete fails,
					// System.exit(0) ends the whole application.
					if (fileType.equals(".zip")) {
						success = matchingFiles[l].delete();
						if (!success) {
						    System.out.println("Silmə əməliyyatı baş tutmadı.");
						    System.exit(0);
						}else {
							System.out.println("Faylı silindi: " + fileName);
						}
					}else if (fileName.equals("sign_files_info.html") || fileName.equals("mimetype")){
						// move the signature info files to the sign folder
						try{
							// The file is copied into sign_folder and the original deleted, which
							// together move it out of the in folder.
							File fileO = new File(sign_folder+"/" + matchingFiles[l].getName()); 
							InputStream is = new FileInputStream(matchingFiles[l]);
							OutputStream os = new FileOutputStream(fileO);
							CommonUtils.copy(is, os);
							success = matchingFiles[l].delete();
							if (!success) {
							    System.out.println("Silmə əməliyyatı baş tutmadı.");
							    System.exit(0);
							}else {
								System.out.println("Faylı silindi: " + fileName);
							}
							os.flush();
							os.close();	
						}catch(FileNotFoundException e){
							e.printStackTrace();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					
				}
		        
				try{   					
					// The package name is the text after the last "/" of the address. If its
					// canonical path does not lie inside sign_folder, the IOException is caught
					// below and only printed, so the download is skipped while the result is still
					// reported.
					String adocName = new File(signed_adocFile.substring(signed_adocFile.lastIndexOf("/") + 1, signed_adocFile.length())).getName();
					File adocOut = new File(sign_folder + "/" + adocName);
					String signFolderPath = new File(sign_folder + "/").getCanonicalPath();
					if (!adocOut.getCanonicalPath().startsWith(signFolderPath + File.separator)) {
						throw new IOException("Invalid file name: " + adocName);
					}
					// Downloads the whole signed package from its address into sign_folder.
					URL urladoc = new URL(signed_adocFile);
					InputStream is = urladoc.openStream();
					OutputStream os = new FileOutputStream(adocOut);
					CommonUtils.copy(is, os);
					os.flush();
					os.close();	
				}catch(FileNotFoundException e){
					e.printStackTrace();
				}catch(MalformedURLException e){
					e.printStackTrace();
				}catch(IOException e){
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
				
				downloaded_file_count += Integer.parseInt(response); 
				
				// report the signed file back to the server
				
				paramMap.put("cmd", "EHP_SET_EKARG_FILE_RESULT");
				// paramMap is the first request's map, so redirectionpath stays "context1"; token
				// here is the one returned by the last status request.
				paramMap.put("TOKEN", token);
				paramMap.put("voen", AllConstants.propsUserConfig.getProperty("self_voen"));
				paramMap.put("doc_oid", doc_oid);
				paramMap.put("packagename", packagename);
				paramMap.put("signed_file", signedFile);
				paramMap.put("eyekscommand", "EHP_SET_EKARG_FILE_RESULT");
	
				response = CommonUtils.executePost(url, paramMap, parent).trim();
	
				// Only the token is taken from this reply.
				doc = AllConstants.createDocumentFromXML(response);
				nodePath = "/root/tkn/text()";
	
				token =  XPathAPI.eval(doc, nodePath).toString();
				PublicFrame.setTOKEN(token);

			}	
			
			p_finish = true;
			
		}catch(Exception er){
			er.printStackTrace();
			p_finish = true;
			addLog(er.toString());
		} finally {
			// On every path p_finish is already true here, so the open loading dialog is closed.
			if (dLoading != null)
				if (p_finish)
					dLoading.dispose();
		}

	}

	/**
	 * Returns the number of waiting documents from the cnt node. An empty reply, an "error"
	 * conntype or any exception yields 0. The token is stored before the error check, so even an
	 * error reply updates it.
	 */
	public int getEkargDocumentCount() {

		int res = 0;

		HashMap<String,String> paramMap = new HashMap<String,String>();

		paramMap.put("eyekscommand", "EHP_GET_EKARG_DOC_COUNT");
		paramMap.put("redirectionpath", "context1");
		paramMap.put("TOKEN", PublicFrame.getTOKEN());
		paramMap.put("cmd", "EHP_GET_EKARG_DOC_COUNT");

		String nodePath = ""; 

		try {
			String response = CommonUtils.executePost(url, paramMap, parent).trim();
			if (response.equals("")) {
				return 0;
			}
			Document doc = AllConstants.createDocumentFromXML(response);

			nodePath = "/root/@conntype";
			String connType  = XPathAPI.eval(doc, nodePath).toString();

			nodePath = "/root/msg/text()";
			String msg = XPathAPI.eval(doc, nodePath).toString();

			nodePath = "/root/tkn/text()";
			String token =  XPathAPI.eval(doc, nodePath).toString();
			PublicFrame.setTOKEN(token);

			nodePath = "/root/cnt/text()";
			String cnt =  XPathAPI.eval(doc, nodePath).toString();

			if (connType.equals("error")){
				nodePath = "/root/msg/text()";
				msg = XPathAPI.eval(doc, nodePath).toString();

				msg = new String(b64d.decodeBuffer(msg), "UTF-8");
				addLog(msg);
				p_finish = true;
				return 0;
			}

			addLog("Yeni sənəd sayı :" + cnt);
			System.out.println("egarg_doc_count = " + cnt);

			if (cnt != null ){
				// For example, a reply with cnt 3 returns 3, which makes getEkargFileByStep fetch
				// one package.
				res = Integer.parseInt(cnt);
			}

		}catch (Exception er){
			er.printStackTrace();
		}

		return res;
	}
	
	
	
	/**
	 * Text containing "&" is wrapped in html tags before it is appended. Every entry ends with a
	 * separator line, and the caret moves to the end so the scroll pane follows the newest entry.
	 */
	public void addLog(String s){
		if (s.indexOf("&") > -1){
			tfLog.append("<html>"+s +"</html>"+ "\n");
		}
		else{
			tfLog.append(s +"\n");
		}
		tfLog.append("--------------------------------------------------------------------------------- \n");
		tfLog.setCaretPosition(tfLog.getText().length());
	}
	
	
	/**
	 * Logs the exception text together with the class, file, line and method of the top stack
	 * frame only; an exception with an empty stack trace would throw at elements[0].
	 */
	public void addLog(Exception error){
		String msg = error.toString()+ "\n";
		StackTraceElement[] elements = error.getStackTrace();
		String exClass = elements[0].getClassName();
		String exFile = elements[0].getFileName();
		String exLine = String.valueOf(elements[0].getLineNumber());
		String exMethod = elements[0].getMethodName();
		msg += "Class Name :" + exClass + "\n" + "File Name :" + exFile + "\n" + "Line Number :" + exLine + "\n"
				+ "Method Name :" + exMethod + "\n" + " ------------------- \n";
		
		tfLog.append(msg +"\n");
		tfLog.append("--------------------------------------------------------------------------------- \n");
		tfLog.setCaretPosition(tfLog.getText().length());
	}
	
	
	/* UPLOAD METHODS */
	
	FileFilter zipFileFilter = new FileFilter() {
		// Accepts only files whose path does not end in ".zip", so directories and zip archives
		// are left out of the upload.
		public boolean accept(File pathname) {
			if (pathname.isDirectory() || (pathname.toString().endsWith(".zip"))){
				return false;
			}

			return true;
		}
	};
	
	/**
	 * out_file_count is the number of files found before the upload; uploaded_file_count counts
	 * only files from batches the server confirmed.
	 */
	int out_file_count = 0;
	int uploaded_file_count = 0;
	
	/**
	 * The loading dialog is created on the calling thread. The worker thread first extracts each
	 * zip in the out folder so its contents are included, then lists the non-zip files and uploads
	 * them in batches. For example, 23 files form batches of 10, 10 and 3, since a batch closes
	 * each time counter is a multiple of 10 and the remainder is added afterwards.
	 */
	public void upload_files(){
		DlgLoading dLoading = new DlgLoading(parent);
		p_finish = false;
		uploaded_file_count = 0;
		
		new Thread(new Runnable() {

			public void run() {
				try{
					ArrayList zip_file_lst = CommonUtils.generateZipList(ekarg_out_folder);
					for(int i=0;i<zip_file_lst.size();i++){
						String zipPath = zip_file_lst.get(i).toString();
						String unzipMsg  = CommonUtils.unzipFilesFromLocal(zipPath, ekarg_out_folder);
						addLog(unzipMsg);	
					}
			        
			        int batchSize = 10;
			        
			        File[] files = new File(ekarg_out_folder).listFiles(zipFileFilter);
			        out_file_count = files.length;
					
					// upload the files in batches of batchSize files
					Vector<File> targetFiles = new Vector<File>();
					Vector<Vector<File>> batches = new Vector<Vector<File>>();
					
					int counter = 0;
					
					for(int i=0;i<files.length;i++)
					{
						counter++;
						targetFiles.add(files[i]);
						if(counter%batchSize==0){
							batches.add(targetFiles);
							targetFiles = new Vector<File>();
						}
					}
					
					if(targetFiles.size() !=0){
						batches.add(targetFiles);
					}
					
					
					// No batches means no eligible files were found; one message is logged instead
					// of the totals.
					if(batches.size() !=0){
						for(int k=0;k<batches.size();k++){			
							upload_files(batches.get(k));
						}
						addLog("Yükləmə başa çatdı...");
						addLog("Ümumi sənəd sayı : " + out_file_count);
						addLog("Göndərilmiş sənədlərin sayı :" + uploaded_file_count);
					}else{
						addLog("Kataloqda heç bir fayl yoxdur...");
					}
					
					p_finish = true;
				}catch(Exception e){
					p_finish = true;
					addLog("Xəta: " + e.getMessage());
					e.printStackTrace();
				}finally {

					if (dLoading != null)
						if (p_finish)
							dLoading.dispose();
				}
			}

		}).start();
		
		
	}
	
	
	/**
	 * Sends one batch as a multipart POST to uploadUrl and then reports the file names to the main
	 * url. The local files are deleted and counted only when that report's reply has uploaded
	 * equal to "1". A failed report returns without deleting, so those files are sent again by a
	 * later upload.
	 */
	public void upload_files(Vector<File> targetFiles){
		
        PostMethod filePost = new PostMethod(uploadUrl);                       		
        filePost.getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE,false);
        
        try{ 
        	HttpClient client = new HttpClient();
	         
         // A proxy is used only when proxySet is "1". An empty proxyPort gives port 0, and empty
         // credentials are set for any host, port and realm, sent without waiting for a challenge.
         if (AllConstants.propsUserConfig.getProperty("proxySet") != null && AllConstants.propsUserConfig.getProperty("proxySet").trim().equals("1") ) {
	             String proxyHost = AllConstants.propsUserConfig.getProperty("proxyHost").trim();
	             String proxyPort = AllConstants.propsUserConfig.getProperty("proxyPort").trim();
	             int port = 0;
	             if(proxyPort.length()>0){
	            	 port = Integer.parseInt(proxyPort);
	             }
	             client.getHostConfiguration().setProxy(proxyHost, port);
	             String userName = "";
	             String userPass = ""; 			 
	             client.getState().setCredentials(new AuthScope(AuthScope.ANY_HOST,AuthScope.ANY_PORT,AuthScope.ANY_REALM), new UsernamePasswordCredentials(userName, userPass));
	             client.getParams().setAuthenticationPreemptive(true); 
     	 }
         // Only the connection attempt is limited, to 5000 ms; reading the reply has no limit set
         // here.
         client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
         StringBuffer fileList = new StringBuffer();
         fileList.append("<data> \n");
         // An empty batch returns before any request is made, and the finally block still releases
         // the method.
         if (targetFiles.size() <= 0) {
        	 return;
         }
         Part[] parts = new FilePart[targetFiles.size()];
         for(int i=0;i< targetFiles.size();i++) {
        	fileList.append("\t <row> \n");
        	File targetFile = targetFiles.get(i);
        	fileList.append("\t\t <file_name>" + targetFile.getName() + "</file_name> \n");
     		parts[i] = new FilePart(targetFile.getName(), targetFile);
     		// The request entity is rebuilt on every pass, and the one set on the last pass holds
     		// all the batch's parts.
     		filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));
     		fileList.append("\t </row> \n");
         }
         
         // The list sent to the server has the form data, then one row per file containing its
         // file_name.
         fileList.append("</data> \n");
         
         int status = client.executeMethod(filePost);
         System.out.println("file upload response:" + filePost.getResponseBodyAsString());
         // Only status 200 counts as a received upload; any other status is logged with its reason
         // phrase and no files are deleted.
         if(status==200){
        	
        	 HashMap params  = new HashMap();
			 params.put("TOKEN", PublicFrame.getTOKEN());
			 params.put("redirectionpath", "context1");
			 params.put("eyekscommand", "EHP_UPLOAD_TO_EKARG");
			 params.put("cmd", "EHP_UPLOAD_TO_EKARG");
			 params.put("fileListXml", fileList);
			
			String response = CommonUtils.executePost(url, params, parent).trim();
			System.out.println("response = " + response);
			
			if (response.equals("")) {
				addLog("Yükləmə tam başa çatmadı...");
				return;
			}
			Document doc = AllConstants.createDocumentFromXML(response);
			
			nodePath = "/root/@conntype";
			String connType  = XPathAPI.eval(doc, nodePath).toString();

			nodePath = "/root/msg/text()";
			String msg = XPathAPI.eval(doc, nodePath).toString();

			// The reply message is base64-encoded UTF-8 and is decoded before it is logged.
			msg = new String(b64d.decodeBuffer(msg), "UTF-8");
			
			nodePath = "/root/tkn/text()";
			String token =  XPathAPI.eval(doc, nodePath).toString();
			PublicFrame.setTOKEN(token);
			
			
			nodePath = "/root/uploaded/text()";
			String uploaded =  XPathAPI.eval(doc, nodePath).toString();
			
			
			
			addLog(msg);	
			
			if (uploaded.equals("1")) {
				
				CommonUtils.deleteFiles(targetFiles);
				uploaded_file_count += targetFiles.size();
				
			} else {
				addLog("Yükləmə tam başa çatmadı...");
				return;
			}
			
			
         }else{
        	 
        	 addLog("Yükləmədə xəta, nəticə: " + status +" : "+HttpStatus.getStatusText(status));
        	 
         }
                        	
        }catch(Exception ex){
        	addLog("Xəta: " + ex.getMessage());
        	ex.printStackTrace();
        }
        finally{
        	// Runs on every path, including the early returns, so the HTTP connection is always
        	// returned to the client's manager.
        	filePost.releaseConnection();
        }
        
	}
	
}
