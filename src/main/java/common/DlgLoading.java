/*
 * Loading dialog that shows an animated image centred on its parent. The constructor disables the
 * parent through setDisabledAllComponent(false) and shows itself, and son re-enables the parent
 * with true, so callers pair the two.
 */
package common;

import javax.swing.JDialog;

public class DlgLoading extends JDialog {

    public DlgLoading(PublicFrame parent) {
        super(parent);
        
        parent.setDisabledAllComponent(false);    
        
        setTitle("Yüklənir...");
        MyDesktopTemp desktopTemp = new MyDesktopTemp(parent);
        desktopTemp.setImage("loading.gif");
        setContentPane(desktopTemp);

        setSize(140, 140);
        setLocation(parent.getWidth() / 2 - getWidth() / 2, parent.getHeight() / 2 - getHeight() / 2);
        setLocationRelativeTo(parent);
        setResizable(false);
        
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE); 

        setVisible(true);        
    }
    
    
    public void son(PublicFrame parent){
       parent.setDisabledAllComponent(true); 
    }
}
