/*
 * Main window of the file exchange program: main creates it and stores it in the static app field,
 * and the constructor centres a fixed 600 by 500 frame holding a CommonLoginPanelOld plus a menu
 * item that opens DlgSignQeyd. Closing goes through the window listener, which refuses while the
 * login panel reports an unfinished process and logs out first when it is online. The PublicFrame
 * overrides below do nothing or return null, except setLabelStyle, which forwards the shared
 * online flag to the login panel, and getActionListenner, which returns this frame.
 */
package pkg.plugin.exchange;

import common.CommonLoginPanelOld;
import common.PublicFrame;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.util.HashMap;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class FrmExchange extends PublicFrame implements ActionListener {

	public JMenuItem menuUserInfo;
	static FrmExchange app = null;
	CommonLoginPanelOld loginPanel;

	public FrmExchange() {
		setTitle("Fayl mübadilə proqramı");
		// Ignores the close button so the windowClosing check below decides whether the frame is
		// disposed.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setSize(600, 500);
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		int w = 600; // Frame-in eni
		int h = 500; // Frame-in hündürlüyü
		int x = (dim.width - w) / 2;
		int y = (dim.height - h) / 2;
		setLocation(x, y);
		setResizable(false);
		loginPanel = new CommonLoginPanelOld(this);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				if (!loginPanel.isP_finish()) {
					// app is the message parent; it is set in main after construction, so it is
					// null if the frame was built another way.
					JOptionPane.showMessageDialog(app, "Proses başa çatmadığı üçün proqramı bağlamaq olmaz!");
					return;
				}
				if (loginPanel.isOnline()) {
					loginPanel.logout();
				}
				FrmExchange.this.dispose();
			}
		});
		getContentPane().add(loginPanel);
		menuUserInfo = new JMenuItem("İstifadəçi məlumatı");
		menuUserInfo.addActionListener(userInfoActionListener());
		JMenu menu = new JMenu("Məlumat");
		menu.add(menuUserInfo);
		setJMenuBar(new JMenuBar());
		getJMenuBar().add(menu);
		setVisible(true);
	}

	public ActionListener userInfoActionListener() {
		ActionListener res = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DlgSignQeyd d = new DlgSignQeyd(FrmExchange.this);
				// Blocks until the modal dialog is disposed, so the values read next are those
				// left in its fields.
				d.setVisible(true);
				String telNo = d.getTelNo();
				String userID = d.getUserID();
				if (!telNo.equals("") && !userID.equals(""))
					return;
			}
		};
		return res;
	}

	public static void main(String[] args) {
		app = new FrmExchange();

	}

	public void actionPerformed(ActionEvent e) {
	}

	public boolean isOnline() {
		return false;
	}

	@Override
	public void setEUserCode(String eUserCode) {
		
	}

	@Override
	public void setLabelStyle() {
		loginPanel.setLabelStyle(PublicFrame.b_online);
		
	}

	public void setOnline(boolean onlineSv) {
		
	}

	@Override
	public void setDisabledAllComponent(boolean arg) {
		
	}

	@Override
	public ActionListener getActionListenner() {
		return this;
	}

	public Connection getConn() {
		return null;
	}

	@Override
	public void refreshByBox(int tabNum) {
		
	}

	@Override
	public void refreshTable() {
		
	}

	@Override
	public String insertVhfByParams(HashMap params) {
		return null;
	}

	@Override
	public String e_user_code() {
		return null;
	}

	@Override
	public String fakturaVarmi(String vhf_ser, String vhf_nom) {
		return null;
	}

	@Override
	public String getDeqFaktura(String vhf_ser, String vhf_nom) {
		return null;
	}

	@Override
	public void setReadStatus(String id, String read_stat) {
		
	}

	@Override
	public String userId() {
		return null;
	}

}
