/*
 * Mac variant of the tray menu that exposes the inherited actions through the application menu and
 * dock events instead of a system tray icon. It hooks into the com.apple.eawt Application at
 * construction. It overrides startTrayIcon and terminateTrayIcon with no-ops, so no tray icon is
 * ever created. A listener forwards About, Preferences and reopen events to the actions from
 * TrayMenu and marks them handled. The other events are only logged.
 */
package com.garnelix.harmony.client.ui.tray;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;
import com.garnelix.harmony.client.ui.IClientUIManager;
import com.garnelix.harmony.client.ui.IUIActionPerformer;

import java.awt.event.ActionEvent;

public class MacTrayMenu extends TrayMenu {

    private Application m_Application;

    public MacTrayMenu(IClientUIManager uiManager, IUIActionPerformer i_ActionPerformer) {
        super(uiManager, i_ActionPerformer);

        // Created after super() so the inherited actions already exist when the listener below
        // uses them.
        m_Application = new Application();

        // Adds the About item only when missing, so it is never added twice.
        if (!m_Application.isAboutMenuItemPresent()) {
            m_Application.addAboutMenuItem();
        }
        m_Application.setEnabledAboutMenu(true);
        m_Application.setEnabledPreferencesMenu(true);
        m_Application.addApplicationListener(new TrayMenuHandler());
    }

    /**
     * Overrides the tray version, so mTray and the tray icon in TrayMenu are never created on this
     * platform.
     */
    public void startTrayIcon(boolean isRegular) {
        // We do here nothing
    }

    public void terminateTrayIcon() {
        // We do here nothing
    }

    // ==================================================================================
    // Handle for activate the clic on actions from the system menus
    // ==================================================================================
    public class TrayMenuHandler implements ApplicationListener {
        /**
         * Fires the shared About action with a synthetic event (id -1); setHandled(true) marks the
         * event as consumed.
         */
        public void handleAbout(final ApplicationEvent event) {
            System.out.println("about 2");
            getAboutAction().actionPerformed(new ActionEvent(this, -1, ""));
            event.setHandled(true);
        }

        /**
         * Only logs; the event is left unhandled.
         */
        public void handleOpenApplication(final ApplicationEvent event) {
            System.out.println("open application 2");
        }

        /**
         * A reopen (e.g. dock icon click) runs the same Open action the tray icon uses elsewhere.
         */
        public void handleReOpenApplication(final ApplicationEvent event) {
            System.out.println("reopen application");
            getOpenAction().actionPerformed(new ActionEvent(this, -1, ""));
            event.setHandled(true);
        }

        public void handleOpenFile(final ApplicationEvent event) {
            System.out.println("open file 2");
        }

        public void handlePreferences(final ApplicationEvent event) {
            System.out.println("preferences 2");
            getPreferencesAction().actionPerformed(new ActionEvent(this, -1, ""));
            event.setHandled(true);
        }

        public void handlePrintFile(final ApplicationEvent event) {
            System.out.println("print file 2");
        }

        /**
         * Only logs and does not mark the event handled.
         */
        public void handleQuit(final ApplicationEvent event) {
            System.out.println("quit 2");
        }
    }

}
