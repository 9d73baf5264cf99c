// Stands in for org.jdesktop.jdic.tray.SystemTray of JDIC (JDesktop Integration Components), which no package
// registry serves; the icons are handed on to java.awt.SystemTray.
package org.jdesktop.jdic.tray;

import java.awt.AWTException;

/**
 * The desktop's system tray (notification area).
 */
public class SystemTray
{
    private static final SystemTray defaultSystemTray = new SystemTray();

    private SystemTray()
    {
    }

    /**
     * @return the system tray of the desktop
     */
    public static SystemTray getDefaultSystemTray()
    {
        return defaultSystemTray;
    }

    /**
     * Shows the icon in the tray. Where the desktop has no tray, or no tray host runs, the icon is not shown and a
     * warning is written to the error stream.
     * 
     * @param trayIcon the icon
     */
    public void addTrayIcon(TrayIcon trayIcon)
    {
        if (!java.awt.SystemTray.isSupported())
        {
            System.err.println("SystemTray: the desktop has no system tray; tray icon not shown");
            return;
        }
        try
        {
            java.awt.SystemTray.getSystemTray().add(trayIcon.getAwtTrayIcon());
        }
        catch (AWTException e)
        {
            System.err.println("SystemTray: tray icon not shown: " + e.getMessage());
        }
    }

    /**
     * Takes the icon out of the tray.
     * 
     * @param trayIcon the icon
     */
    public void removeTrayIcon(TrayIcon trayIcon)
    {
        if (java.awt.SystemTray.isSupported())
        {
            java.awt.SystemTray.getSystemTray().remove(trayIcon.getAwtTrayIcon());
        }
    }
}
