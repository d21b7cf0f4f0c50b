/*
 * Stand-in for the host program (not in this repository) whose main window hosts CommonLoginPanel
 * and runs the CommonUtils jobs. main() is the example of the host's part: it opens the host
 * database, shows the main window with the login panel, and offers the sync jobs in a menu.
 */
package com.cs.ui.vhf;

import com.cs.ui.mainpr.LoginFrame;

import common.CommonLoginPanel;
import common.CommonUtils;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class MDIVHF {
    static MDIVHF app;
    MainWnd mainWnd;

    public static MDIVHF getApp() {
        if (app == null) {
            app = new MDIVHF();
        }
        return app;
    }

    public MainWnd getMainWnd() {
        if (mainWnd == null) {
            mainWnd = new MainWnd();
        }
        return mainWnd;
    }

    public static void main(String[] args) {
        try {
            LoginFrame.getConn();
        } catch (Exception e) {
            System.out.println("The host database is not reached: " + e.getMessage());
        }
        final MainWnd w = getApp().getMainWnd();
        w.loginPanel = new CommonLoginPanel(w);
        w.getContentPane().add(w.loginPanel);
        JMenu menu = new JMenu("Eynilləşmə");
        JMenuItem item = new JMenuItem("Fakturalar");
        item.addActionListener(e -> CommonUtils.eynileshdir_by_step(w));
        menu.add(item);
        item = new JMenuItem("Obyektlər");
        item.addActionListener(e -> new Thread(() -> CommonUtils.eynileshdirObjects(w)).start());
        menu.add(item);
        JMenuBar bar = new JMenuBar();
        bar.add(menu);
        w.setJMenuBar(bar);
        w.setVisible(true);
    }
}
