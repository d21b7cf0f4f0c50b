/*
 * Modal dialog that edits a phone number, user ID and PIN and keeps them between runs in a
 * serialized MelumatSign file under the user's home directory. The constructor builds the fields
 * and calls load to fill them from that file. The accept button calls save and disposes the
 * dialog, which ends the caller's blocking setVisible(true); callers then read the values through
 * the getters. The melumat field holds a record only while save or load runs.
 */
package pkg.plugin.exchange;

import com.cs.ui.formattedEdit.FormattedEdit;
import com.cs.ui.formattedEdit.editFormat.EditFormat;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DlgSignQeyd extends JDialog {
	/**
	 * Read-only "+994" prefix; save stores it in front of the masked number and load strips those
	 * four characters again.
	 */
	JTextField tfTel = null;
	JTextField tfUserPin = null;
	FormattedEdit tfTelNo = null;
	FormattedEdit tfUserID = null;
	MelumatSign melumat = null;

	public DlgSignQeyd(JFrame parent) {
		super(parent);
		setTitle("İstifadəçi məlumatı");
		setSize(300, 200);
		final Toolkit tk = Toolkit.getDefaultToolkit();
		int xSize = (int) tk.getScreenSize().getWidth();
		int ySize = (int) tk.getScreenSize().getHeight();
		setLocation(xSize / 2 - 110, ySize / 2 - 124);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		JPanel pan = new JPanel();
		pan.setLayout(null);
		JLabel lblTelNo = new JLabel("Telefon Nömrəsi");
		lblTelNo.setBounds(10, 20, 150, 20);
		pan.add(lblTelNo);
		tfUserID = new FormattedEdit();
		tfUserID.setBounds(140, 50, 80, 20);
		tfUserID.setFormat(EditFormat.getEditFormatFromString("MASKED,999999"));
		pan.add(tfUserID);
		tfTel = new JTextField("+994");
		tfTel.setBounds(140, 20, 37, 20);
		tfTel.setEditable(false);
		pan.add(tfTel);
		tfTelNo = new FormattedEdit();
		tfTelNo.setFormat(EditFormat.getEditFormatFromString("MASKED,99 999-99-99"));
		tfTelNo.setBounds(175, 20, 115, 20);
		pan.add(tfTelNo);
		tfUserPin = new JTextField("");
		tfUserPin.setBounds(140, 80, 150, 20);
		tfUserPin.setEditable(true);
		pan.add(tfUserPin);
		JLabel lblUserID = new JLabel("İstifadəçi İD-si");
		lblUserID.setBounds(10, 50, 150, 20);
		pan.add(lblUserID);
		JLabel lblPin = new JLabel("Istifadəçi pini:");
		lblPin.setBounds(10, 80, 150, 20);
		pan.add(lblPin);
		JButton btnQebul = new JButton("Qəbul");
		btnQebul.setBounds(170, 120, 80, 20);
		btnQebul.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				save();
				DlgSignQeyd.this.dispose();
			}
		});
		pan.add(btnQebul);
		getContentPane().add(pan);
		setModal(true);
		// Fields are filled here, before the caller shows the dialog; setModal(true) only blocks
		// on a later setVisible(true), so construction returns at once.
		load();
		setVisible(false);
	}

	/**
	 * Joins prefix and masked number untrimmed, unlike save, which trims each part.
	 */
	public String getTelNo() {
		String res = "";
		if (tfTel != null && tfTelNo != null)
			res = tfTel.getText() + tfTelNo.getText();
		return res;
	}

	public String getUserID() {
		String res = "";
		if (tfUserID != null)
			res = tfUserID.getText();
		return res;
	}

	public String getUserPin() {
		String res = "";
		if (tfUserPin != null)
			res = tfUserPin.getText();
		return res;
	}

	public void save() {
		melumat = new MelumatSign();
		melumat.telNo = tfTel.getText().trim() + tfTelNo.getText().trim();
		melumat.userID = tfUserID.getText().trim();
		melumat.userPin = tfUserPin.getText().trim();
		ObjectOutputStream os = null;
		try {
			// Each save overwrites the same file; any failure is only printed, so the caller
			// cannot tell whether it was written.
			os = new ObjectOutputStream(new FileOutputStream(System.getProperty("user.home") + File.separator
					+ "sign_mel.dat"));
			os.writeObject(melumat);
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			if (melumat != null)
				melumat = null;
		}
	}

	public void load() {
		melumat = new MelumatSign();
		File f = new File(System.getProperty("user.home") + File.separator + "sign_mel.dat");
		// With no file the fields keep their constructor defaults.
		if (!f.exists())
			return;
		ObjectInputStream is = null;
		try {
			is = new ObjectInputStream(new FileInputStream(f));
			melumat = (MelumatSign) is.readObject();
			// For example, a stored "+99450 123-45-67" becomes "50 123-45-67"; a value shorter
			// than four characters throws, is printed by the catch, and leaves user ID and PIN
			// unset.
			tfTelNo.setText(melumat.telNo.substring(4, melumat.telNo.length()));
			tfUserID.setText(melumat.userID);
			tfUserPin.setText(melumat.userPin);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			if (melumat != null)
				melumat = null;
		}
	}

}
