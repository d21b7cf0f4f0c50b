/*
 * Swing action that closes whichever internal frame is selected on the given desktop, using the
 * frame's default close action. It does nothing when no frame is selected or the selected frame is
 * not closable.
 */
package common;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * The desktop's "close" action: closes the selected internal frame.
 */
public class CloseAction extends AbstractAction {
    JDesktopPane desktop;

    public CloseAction(JDesktopPane desktop) {
        super("close");
        this.desktop = desktop;
    }

    public void actionPerformed(ActionEvent e) {
        JInternalFrame frame = desktop.getSelectedFrame();
        if (frame != null && frame.isClosable()) {
            frame.doDefaultCloseAction();
        }
    }
}
