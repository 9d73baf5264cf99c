/*
 * Gives the tray menu's actions to macOS through the OS X application menu instead of a tray icon.
 * The constructor makes sure an enabled About item exists and registers a listener that forwards
 * the About, Preferences and reopen events to the actions inherited from TrayMenu.
 */
package com.garnelix.harmony.client.ui.tray;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;
import com.garnelix.harmony.client.ui.IClientUIManager;
import com.garnelix.harmony.client.ui.IUIActionPerformer;

import java.awt.event.ActionEvent;

public class MacTrayMenu extends TrayMenu {
	
	/** manager of application in OS X */
	private Application m_Application;
	
	public MacTrayMenu(IClientUIManager uiManager, IUIActionPerformer i_ActionPerformer) {
		super(uiManager, i_ActionPerformer);
		
		m_Application = new Application();
		if (!m_Application.isAboutMenuItemPresent()) {
			m_Application.addAboutMenuItem();
		}
		m_Application.setEnabledAboutMenu(true);
		m_Application.addApplicationListener(new TrayMenuHandler());
	}
	
	/**
	 * Left empty, so no JDIC tray icon is created on this platform, and the inherited actions are
	 * reached only through the application listener.
	 */
	@Override
	public void startTrayIcon(boolean isRegular) {	
		
	}
	
	@Override
	public void terminateTrayIcon() {
		
	}
	
	/**
	 * Only handleAbout, handleReOpenApplication and handlePreferences run an action and mark the
	 * event handled; the other callbacks just print to standard output.
	 */
	public class TrayMenuHandler implements ApplicationListener {
		
		public void handleAbout(ApplicationEvent e) {			
			System.out.println("about 2");
			getAboutAction().actionPerformed(new ActionEvent(this, -1, ""));
			e.setHandled(true);
		}
		
		public void handleOpenApplication(ApplicationEvent e) {
			System.out.println("open application 2");			
		}
		
		public void handleReOpenApplication(ApplicationEvent e) {
			System.out.println("reopen application");
			getOpenAction().actionPerformed(new ActionEvent(this, -1, ""));
			e.setHandled(true);
		}
		
		public void handleOpenFile(ApplicationEvent e) {
			System.out.println("open file 2");
		}
		
		public void handlePreferences(ApplicationEvent e) {
			System.out.println("preferences 2");
			getPreferencesAction().actionPerformed(new ActionEvent(this, -1, ""));
			e.setHandled(true);
		}
		
		public void handlePrintFile(ApplicationEvent e) {
			System.out.println("print file 2");
		}
		
		public void handleQuit(ApplicationEvent e) {
			System.out.println("quit 2");
		}
	}
}
