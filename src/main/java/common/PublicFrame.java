/*
 * Abstract base for the program's frames. Static fields share an online flag, a session token, a
 * database connection and several values across all frames. Subclasses implement the abstract
 * operations, and DlgLoading calls setDisabledAllComponent on them. Two helpers wrap JOptionPane
 * message and confirm dialogs, with the frame as their owner.
 */
package common;

import java.awt.event.ActionListener;
import java.sql.Connection;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public abstract class PublicFrame extends JFrame {

    public static boolean b_online = false;
    public static String aTOKEN;
    public static boolean EVEZLESHME_AKT_UZRE_HAZIRLANIB = false;
    public static Connection conn;
    public static String auto_edv_dovr,
            tax_code_last_decl,
            year_last_decl,
            auto_evez_ser,
            auto_evez_nom;
    
    
    public static String getTOKEN() {
        return aTOKEN;
    }

    public static void setTOKEN(String token) {        
        // An empty token is ignored so the previous one survives; a null token throws.
        if (!token.equals("")) {
            aTOKEN = token;
        }
    }

    public abstract void setLabelStyle();

    public abstract void setEUserCode(String euserCode);

    public abstract void setDisabledAllComponent(boolean status);

    public abstract ActionListener getActionListenner();

    public abstract void refreshByBox(int type);

    public abstract void refreshTable();

    public abstract String insertVhfByParams(HashMap params);

    public abstract void setReadStatus(String insId, String type);

    public abstract String fakturaVarmi(String ekey, String period);

    public abstract String getDeqFaktura(String ekey, String period);
    
    public abstract String userId();
    
    public abstract String e_user_code();
    

    public void showMessage(String msg) {
        JOptionPane.showMessageDialog(this, msg);
    }

    public int showMessageDlg(String msg) {
        return JOptionPane.showConfirmDialog(this, msg);
    }
}
