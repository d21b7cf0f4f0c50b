/*
 * White desktop pane that paints one image centred in its area, read as a resource relative to
 * this class. setImage chooses the image by name; if none is set when painting starts, logovhf.jpg
 * is loaded and kept.
 */
package common;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;

public class MyDesktopTemp extends JDesktopPane {

    private static final long serialVersionUID = 1L;
    private Image image;
    private Color bgColor = Color.WHITE;

    public MyDesktopTemp(PublicFrame parent) {

        setOpaque(true);
        setBackground(bgColor);
        getActionMap().put("close", new CloseAction(this));
        setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);
        setDoubleBuffered(true);

        paintImmediately(0, 0, (int) getSize().getWidth(), (int) getSize().getHeight());
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (image == null) {
            image = new ImageIcon(getClass().getResource("logovhf.jpg")).getImage();
        }

        // draw the image centered
        int w = (int) getSize().getWidth();
        int h = (int) getSize().getHeight();
        int xw = image.getWidth(this);
        int yh = image.getHeight(this);
        // Passing this as the image observer makes the pane repaint as new frames arrive, which
        // keeps an animated image such as loading.gif moving.
        g.drawImage(image, w / 2 - xw / 2, h / 2 - yh / 2, xw, yh, this);
    }

    public void setImage(String name) {
        image = new ImageIcon(getClass().getResource(name)).getImage();
    }
}
