/*
 * Builds a login dialog in a fixed layout with a user name field, two password fields, OK and
 * Cancel, and shows it from inside its own constructor. OK passes the input to CommonUtils.login,
 * or to CommonUtils.loginSign when no name is typed. It then reads the shared static
 * PublicFrame.b_online flag to decide whether to close. Cancel, Escape and closing the window all
 * dispose without touching isOnline. The labels and buttons must exist before prepare_login_frame
 * runs, so the constructor calls initLabels first.
 */
package common;

import com.cs.ui.vhf.MDIVHF;

import common.component.JPasswordFieldMaxLength;
import common.component.JTextFieldMaxLength;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import sun.misc.BASE64Decoder;

/**
 * Modal login dialog. The constructor shows it and blocks until dispose(); isOnline() then tells
 * whether the login succeeded.
 */
public class ELoginFrame extends JDialog {

    /**
     * Set only by the OK handler, which copies PublicFrame.b_online after each attempt; a failed
     * attempt leaves it false.
     */
    boolean isOnline = false;
    /**
     * Static, so each new dialog overwrites it with AllConstants.baseDir.
     */
    public static String baseDir = "";
    public static String fs = System.getProperty("file.separator");
    JTextFieldMaxLength editUserName = null;
    JPasswordFieldMaxLength editPassword1 = null;
    JPasswordFieldMaxLength editPassword2 = null;
    JButton btnOk = null;
    JButton btnCancel = null;
    JLabel labelUserName = null;
    JLabel labelPassword1 = null;
    JLabel labelPassword2 = null;
    JCheckBox chBoxLogonSave = null;
    BASE64Decoder b64d = new BASE64Decoder();
    PublicFrame parent;

    public ELoginFrame(PublicFrame parent) {
        super(parent);
        this.parent = parent;
        // Order matters: modality must be set before prepare_login_frame calls setVisible, or the
        // constructor would return at once.
        setModal(true);
        baseDir = AllConstants.baseDir;
        // prepare_login_frame sets bounds on the labels and buttons that initLabels creates, so
        // this call has to come first.
        initLabels();
        prepare_login_frame();
    }

    public void initLabels() {

        labelUserName = new JLabel();
        labelPassword1 = new JLabel();
        labelPassword2 = new JLabel();

        chBoxLogonSave = new JCheckBox();
        btnOk = new JButton();
        btnCancel = new JButton();

        setTitle("Sayta qoşul...");

        chBoxLogonSave.setText("Parolu saxla");

        labelUserName.setText("İstifadəçi adı");
        labelPassword1.setText("İstifadəçi parolu");
        labelPassword2.setText("İstifadəçi şifrəsi");

        btnOk.setText("Qəbul");
        btnCancel.setText("İmtina");



    }

    public void prepare_login_frame() {
        setBackground(new Color(0, 200, 255));
        setFont(new Font("Arial", Font.BOLD, 12));
        JPanel panelMain = new JPanel();
        panelMain.setLayout(null);
        setResizable(false);

        editUserName = new JTextFieldMaxLength(8);
        editUserName.setBounds(180, 20, 200, 20);
        editUserName.setFont(AllConstants.FONT_TAHOMA_PLAIN_12);
        labelUserName.setBounds(10, 20, 120, 20);
        panelMain.add(editUserName);
        panelMain.add(labelUserName);

        editPassword1 = new JPasswordFieldMaxLength(8);
        editPassword1.setBounds(180, 50, 200, 20);
        editPassword1.setFont(AllConstants.FONT_TAHOMA_PLAIN_12);
        labelPassword1.setBounds(10, 50, 120, 20);
        panelMain.add(editPassword1);
        panelMain.add(labelPassword1);

        editPassword2 = new JPasswordFieldMaxLength(6);
        editPassword2.setBounds(180, 80, 200, 20);
        editPassword2.setFont(AllConstants.FONT_TAHOMA_PLAIN_12);
        labelPassword2.setBounds(10, 80, 120, 20);
        panelMain.add(editPassword2);
        panelMain.add(labelPassword2);


        btnOk.setIcon(AllConstants.ICON_OK_GIF);
        btnOk.setBounds(190, 120, 90, 20);

        AbstractAction cancelAction = new AbstractAction() {

            @Override
            public Object getValue(String key) {
                // Only NAME is answered, and that name also serves as the key that binds this
                // action to Escape below.
                return key.equals(Action.NAME) ? "Imtina" : null;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };

        // setAction takes the button text from the action's NAME, which replaces the text set in
        // initLabels.
        btnCancel.setAction(cancelAction);
        btnCancel.setIcon(AllConstants.ICON_CANCEL_GIF);
        btnCancel.setBounds(285, 120, 90, 20);

        panelMain.add(btnOk);
        panelMain.add(btnCancel);

        editUserName.setText("");
        editPassword1.setText("");
        editPassword2.setText("");

        btnOk.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // A typed user name logs in with the typed passwords. With no user name typed, login
                // uses the phone number, user id and PIN stored on the main window.
                String telNo = MDIVHF.getApp().getMainWnd().signTelNo;
                String signUserId = MDIVHF.getApp().getMainWnd().signUserId;
                String userPIN = MDIVHF.getApp().getMainWnd().signUserPin;
                String userName = editUserName.getText().trim();
                if (userName.equals("")) {
                    CommonUtils.loginSign(parent, telNo, signUserId, userPIN);
                } else {
                    CommonUtils.login(parent, userName, new String(editPassword1.getPassword()).trim(),
                            new String(editPassword2.getPassword()).trim());
                }

                

                // The result of login is read from the static flag after the call; when it is
                // false the dialog stays open for another try.
                isOnline = PublicFrame.b_online;
                if (PublicFrame.b_online) {
                    dispose();
                }

            }
        });

        btnCancel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        // make ENTER key press OK button, ESCAPE cancel

        getRootPane().setDefaultButton(btnOk);
        // Escape maps to the action's name in the input map, and the action map resolves that name
        // to cancelAction.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
                put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                cancelAction.getValue(Action.NAME));
        getRootPane().getActionMap().
                put(cancelAction.getValue(Action.NAME), cancelAction);


        setContentPane(panelMain);
        setSize(400, 200);
        setLocationRelativeTo(parent);
        setResizable(false);

        setVisible(true);
    }

    /**
     * Reflects only the last OK press; false if the dialog was cancelled or closed before a
     * successful login.
     */
    public boolean isOnline() {
        return isOnline;
    }
}
