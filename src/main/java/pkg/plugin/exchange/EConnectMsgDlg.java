/*
 * Non-modal message box that shows the given text in a read-only, word-wrapping scrolled area and
 * appears as soon as it is constructed.
 */
package pkg.plugin.exchange;

import common.PublicFrame;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class EConnectMsgDlg extends JDialog {

	JTextArea taLog = null;

	public EConnectMsgDlg(String msg, PublicFrame parent) {
		super(parent, "Info");
		// Overridden by setLocationRelativeTo(parent) at the end, once the size is known.
		setLocation(200, 200);
		setSize(410, 160);
		// Closing from the title bar is ignored; the Qəbul button closes it.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// Non-modal, so the constructor returns right after setVisible(true) and callers are not
		// blocked.
		setModal(false);
		setResizable(false);
		JPanel pan = new JPanel();
		// Absolute layout: the 400-wide scroll pane and the button at y 110 fit the 410 by 160
		// window only through these fixed bounds.
		pan.setLayout(null);
		final JButton btn = new JButton("Qəbul");
		btn.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		btn.setBounds(160, 110, 80, 20);
		pan.add(btn);
		taLog = new JTextArea();
		taLog.setWrapStyleWord(true);
		taLog.setLineWrap(true);
		taLog.setEditable(false);
		taLog.setAutoscrolls(true);
		taLog.setBackground(new Color(141, 167, 254));
		taLog.setForeground(new Color(128, 0, 0));
		taLog.setFont(new Font("Courier New", Font.PLAIN, 12));
		taLog.setCaretColor(Color.ORANGE);
		taLog.append(msg);
		final JScrollPane scPane = new JScrollPane(taLog);
		scPane.setBounds(2, 2, 400, 100);
		pan.add(scPane);
		getContentPane().add(pan);
		setLocationRelativeTo(parent);
		setVisible(true);
	}
}
