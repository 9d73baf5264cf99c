/*
 * Builds and shows a system tray icon with a popup menu whose About, Preferences, optional Open
 * and Exit entries are driven by four shared Swing actions. The skin is fetched once in the
 * constructor, and every action reads its labels from it; those labels are reloaded each time the
 * popup is about to appear. startTrayIcon creates the tray, menu and icon on its first call only
 * and adds the icon on every call, while terminateTrayIcon removes it. The protected getters
 * expose the same action objects to subclasses.
 */
package com.garnelix.harmony.client.ui.tray;

import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.client.ui.IClientUIManager;
import com.garnelix.harmony.client.ui.IUIActionPerformer;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService;
import com.garnelix.harmony.oemdata.oemskin.ISkinService;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jdesktop.jdic.tray.SystemTray;
import org.jdesktop.jdic.tray.TrayIcon;

public class TrayMenu{
    private SystemTray mTray;
    private TrayIcon m_TrayIcon;
    private IClientUIManager m_UIManager;
	private IUIActionPerformer m_ActionPerformer;
	private Skin m_Skin;
    private AbstractInternationalAction m_AboutAction;
    private AbstractInternationalAction m_PreferencesAction;
    private AbstractInternationalAction m_OpenAction;    
    private AbstractInternationalAction m_ExitAction;
    
    /**
     * The actions are created here but get no name until their first refresh, which happens when
     * the popup opens.
     */
    public TrayMenu(IClientUIManager uiManager, IUIActionPerformer i_ActionPerformer) {
        m_UIManager = uiManager;
        m_Skin = m_UIManager.getCurrentSkin();
        m_ActionPerformer = i_ActionPerformer;

        m_AboutAction = new ActionAbout();
        m_PreferencesAction = new ActionPreferences();
        m_OpenAction = new ActionOpen();
        m_ExitAction = new ActionExit();	   
    }
    
    /**
     * isRegular is consulted only on the first call, because later calls skip building the menu
     * and just add the existing icon again.
     */
    public void startTrayIcon(boolean isRegular) {   
        // If tray is not initialized, then do so
        if (mTray == null) {
            // Get the system tray
            mTray = SystemTray.getDefaultSystemTray();
    
            // Create popup menu
            JPopupMenu menu = new JPopupMenu(); 
            // Refreshing just before display means each menu item shows text translated from the
            // skin at that moment, not at construction time.
            menu.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                    m_AboutAction.refresh();
                    m_PreferencesAction.refresh();
                    m_OpenAction.refresh();
                    m_ExitAction.refresh();
                }
                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                }
                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {
                }
            });
    
            JMenuItem aboutMenuItem = new JMenuItem();
            aboutMenuItem.setAction(m_AboutAction);            
            menu.add(aboutMenuItem);
    
            JMenuItem prefMenuItem = new JMenuItem();
            prefMenuItem.setAction(m_PreferencesAction);
            menu.add(prefMenuItem);
    
            // The Open entry appears only for a regular start with a skin whose translator service
            // reports integrated browser mode; the icon's own action listener below opens the
            // browser either way.
            if (isRegular){
            	ISkinService skinService = (ISkinService)ServiceManager.getInstance().getService(ISkinService.class);
            	IMessageTranslatorService messageService = skinService.getMessageTranslatorService(m_Skin);
            	if (messageService.isIntegrateBrowserMode()){
	                JMenuItem openMenuItem = new JMenuItem();
	                openMenuItem.setAction(m_OpenAction);            
	                menu.add(openMenuItem);
            	}
            }
    
            // Add Exit menu item.
            JMenuItem exitMenuItem = new JMenuItem();
            exitMenuItem.setAction(m_ExitAction);
            menu.add(exitMenuItem);
    
            // Set tray icon
            ImageIcon icon = MessageTranslator.createImageIcon(m_Skin, "ImgWinIcon");
            String applicationName = MessageTranslator.getText(m_Skin, "LabelAppName");
            m_TrayIcon = new TrayIcon(icon, applicationName, menu);
            m_TrayIcon.setIconAutoSize(true);
            m_TrayIcon.setToolTip(applicationName);
            // Activating the tray icon itself runs the Open action, which shows the default URL.
            m_TrayIcon.addActionListener(m_OpenAction);
        }
        mTray.addTrayIcon(m_TrayIcon);
    }  
    
    /**
     * Requires an earlier startTrayIcon call, which sets both mTray and m_TrayIcon.
     */
    public void terminateTrayIcon() {
        // Remove icon
    	mTray.removeTrayIcon(m_TrayIcon);
    }
   

    /**
     * International action interface.
     */
    private interface InternationalAction
    {
        /**
         * Refresh the action properties
         */
        void refresh();
    }
   
    /**
     * Abstract international action base class (implements interface).
     */
    private abstract class AbstractInternationalAction extends AbstractAction implements InternationalAction
    {
    }

    /**
     * The about action.
     */
    private class ActionAbout extends AbstractInternationalAction
    {
        private ActionAbout()
        {      	
        }

        @Override
        public void refresh()
        {
            // Only the name is set; unlike Open and Exit, this action gets no tooltip text.
            putValue(Action.NAME, MessageTranslator.getText(m_Skin, "LabelAbout"));
        }

        @Override
        public void actionPerformed(ActionEvent ae)
        {
            m_UIManager.showAboutDialog(m_Skin);
        }
    }   
    
    /**
     * The preferences action.
     */
    private class ActionPreferences extends AbstractInternationalAction
    {
        private ActionPreferences()
        {
        }

        @Override
        public void refresh()
        {
            putValue(Action.NAME, MessageTranslator.getText(m_Skin, "LabelPreferences"));
        }

        @Override
        public void actionPerformed(ActionEvent ae)
        {
            m_UIManager.showPreferencesDialog(m_Skin);
        }
    } 
       
    public class ActionOpen extends AbstractInternationalAction
    {  	
        public ActionOpen()
        {
        }

        @Override
        public void refresh()
        {
            putValue(Action.NAME, MessageTranslator.getText(m_Skin, "LabelOpen"));
            putValue(Action.SHORT_DESCRIPTION, MessageTranslator.getText(m_Skin, "LabelOpenTip"));
        }

        @Override
        public void actionPerformed(ActionEvent ae)
        {
        	// The URL is fetched from ClientProperties each time the action fires, then shown in
        	// the browser with the menu's skin.
        	String url = ClientProperties.getDefaultUrl();
        	m_UIManager.showBrowser(m_Skin, url);
        }
    }
    
    public class ActionExit extends AbstractInternationalAction
    {
        public ActionExit()
        {
        }

        @Override
        public void refresh()
        {
            putValue(Action.NAME, MessageTranslator.getText(m_Skin, "LabelExit"));
            putValue(Action.SHORT_DESCRIPTION, MessageTranslator.getText(m_Skin, "LabelExitTip"));
        }

        @Override
        public void actionPerformed(ActionEvent ae)
        {
        	// Exit is handed to the action performer together with the current skin; this class
        	// does no shutdown work itself.
        	m_ActionPerformer.onExitApplication(m_Skin);
        }
    }

	/**
	 * These protected getters give subclasses the same action instances the menu uses, as the Mac
	 * listener does for About, Open and Preferences.
	 */
	protected Action getAboutAction() {
		return m_AboutAction;
	}

	protected Action getExitAction() {
		return m_ExitAction;
	}

	protected Action getOpenAction() {
		return m_OpenAction;
	}

	protected Action getPreferencesAction() {
		return m_PreferencesAction;
	}   
}
