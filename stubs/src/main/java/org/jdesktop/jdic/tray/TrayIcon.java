// Stands in for org.jdesktop.jdic.tray.TrayIcon of JDIC (JDesktop Integration Components), which no package
// registry serves; the icon is handed on to java.awt.TrayIcon and shows its Swing popup menu itself.
package org.jdesktop.jdic.tray;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * An icon in the system tray with a caption, a tool tip and a Swing popup menu.
 */
public class TrayIcon
{
    private final Image image;
    private final JPopupMenu popupMenu;
    private String toolTip;
    private boolean iconAutoSize = false;
    private final List actionListeners = new ArrayList();
    private java.awt.TrayIcon awtTrayIcon = null;

    /**
     * @param icon the image shown in the tray
     * @param caption the icon's caption, shown as its tool tip until one is set
     * @param popup the menu shown on the popup click, or null
     */
    public TrayIcon(Icon icon, String caption, JPopupMenu popup)
    {
        image = toImage(icon);
        toolTip = caption;
        popupMenu = popup;
    }

    /**
     * @param autoSize true to scale the image to the size of the tray
     */
    public synchronized void setIconAutoSize(boolean autoSize)
    {
        iconAutoSize = autoSize;
        if (awtTrayIcon != null)
        {
            awtTrayIcon.setImageAutoSize(autoSize);
        }
    }

    public synchronized void setToolTip(String tooltip)
    {
        toolTip = tooltip;
        if (awtTrayIcon != null)
        {
            awtTrayIcon.setToolTip(tooltip);
        }
    }

    /**
     * @param listener told when the icon is activated (double clicked)
     */
    public synchronized void addActionListener(ActionListener listener)
    {
        actionListeners.add(listener);
        if (awtTrayIcon != null)
        {
            awtTrayIcon.addActionListener(listener);
        }
    }

    /**
     * @return the AWT tray icon that shows this icon, made on first use; the desktop must have a system tray
     */
    synchronized java.awt.TrayIcon getAwtTrayIcon()
    {
        if (awtTrayIcon == null)
        {
            awtTrayIcon = new java.awt.TrayIcon(image, toolTip);
            awtTrayIcon.setImageAutoSize(iconAutoSize);
            for (int i = 0; i < actionListeners.size(); i++)
            {
                awtTrayIcon.addActionListener((ActionListener) actionListeners.get(i));
            }
            if (popupMenu != null)
            {
                awtTrayIcon.addMouseListener(new MouseAdapter()
                {
                    public void mousePressed(MouseEvent e)
                    {
                        showPopup(e);
                    }

                    public void mouseReleased(MouseEvent e)
                    {
                        showPopup(e);
                    }
                });
            }
        }
        return awtTrayIcon;
    }

    /**
     * Shows the popup menu at the mouse, with a borderless window of its own as invoker, so that the menu closes when
     * the user clicks elsewhere.
     */
    private void showPopup(final MouseEvent e)
    {
        if (!e.isPopupTrigger())
        {
            return;
        }
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                final JWindow invoker = new JWindow();
                invoker.setAlwaysOnTop(true);
                invoker.setLocation(e.getX(), e.getY());
                invoker.setSize(1, 1);
                invoker.setVisible(true);
                popupMenu.addPopupMenuListener(new PopupMenuListener()
                {
                    public void popupMenuWillBecomeVisible(PopupMenuEvent pe)
                    {
                    }

                    public void popupMenuWillBecomeInvisible(PopupMenuEvent pe)
                    {
                        popupMenu.removePopupMenuListener(this);
                        invoker.dispose();
                    }

                    public void popupMenuCanceled(PopupMenuEvent pe)
                    {
                    }
                });
                popupMenu.show(invoker, 0, 0);
            }
        });
    }

    private static Image toImage(Icon icon)
    {
        if (icon instanceof ImageIcon)
        {
            return ((ImageIcon) icon).getImage();
        }
        BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()),
            BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return image;
    }
}
