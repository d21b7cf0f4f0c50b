package common;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DlgSyncResult extends JDialog {

    /**
     * Shows the two counts as given, in a panel with no layout manager. Each label is 160 px wide,
     * room for a three-digit count.
     */
    public DlgSyncResult(PublicFrame parent,String cntNormal, String cntLegv) {
        super(parent, "Eynilləşmə - NƏTİCƏSİ");
        
        setSize(200, 120);
        // The offset is computed from the parent's size alone. It therefore centres on the parent
        // only when the parent sits at the screen origin.
        setLocation(parent.getWidth() / 2 - getWidth() / 2, parent.getHeight() / 2 - getHeight() / 2);
        
        JPanel pan = new JPanel();
        pan.setLayout(null);
        
        
        JLabel lbl1 = new JLabel();
        lbl1.setText("Yeni faktura sayı :" + cntNormal);
        lbl1.setBounds(20, 20, 160, 20);
        pan.add(lbl1);
        
        JLabel lbl2 = new JLabel();
        lbl2.setText("Ləğv faktura sayı :" + cntLegv);
        lbl2.setBounds(20, 40, 160, 20);
        pan.add(lbl2);
        
        getContentPane().add(pan);
        

        setVisible(true);
    }
}
