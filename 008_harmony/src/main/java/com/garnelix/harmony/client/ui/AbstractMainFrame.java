/*
 * Base window of the client UI: an 800x600, non-resizable frame, centred on screen, that shows one
 * panel at a time (update, upgrade or learning tutorial) in a CardLayout at the top of the content
 * pane. Each show method removes the earlier panel of its kind and builds a new one with the
 * current skin, the action performer and this frame as watcher. It gives the panel the unit and
 * its data, then makes it current through updateCurrentPanel, all while holding the
 * operation-listener map's lock. The current panel receives unit changes and, through the shared
 * OperationListenerMap, operation events. Window events reach only the frame's own WindowHandler:
 * the constructor strips other window listeners and addWindowListener ignores new ones.
 */
package com.garnelix.harmony.client.ui;

import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.client.common.ClientSoftware;
import com.garnelix.harmony.client.ui.learningpanel.LearningPanel;
import com.garnelix.harmony.client.ui.updatepanel.UpdatePanel;
import com.garnelix.harmony.client.ui.upgradepanel.UpgradePanel;
import com.garnelix.harmony.common.operation.IOperationListener;
import com.garnelix.harmony.common.operation.OperationListenerMap;
import com.garnelix.harmony.common.swing.util.SwingUtil;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.oemdata.data.EZHex;
import com.garnelix.harmony.oemdata.data.EZTut;
import com.garnelix.harmony.oemdata.data.EZUpgrade;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.util.OSUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public abstract class AbstractMainFrame extends JFrame implements IPanelWatcher
{
    private final static Logger g_logger = Logger.getLogger(AbstractMainFrame.class);
    private static final String TUTOR_NAME = "tutor";
    private static final String UPGRADE_NAME = "upgrade";
    private static final String UPDATE_NAME = "update";
    public static final  Dimension RESOLUTION_800_600 = new Dimension(800,600);    
    public static final  Dimension RESOLUTION_1024_768 = new Dimension(1024,768);
    /**
     * Card container; each panel is added under one of the name constants, and showing that name
     * brings the panel up.
     */
    private JPanel m_cards;    
    /**
     * Panel that receives unit updates, operation events and the close notice; set to null when
     * removePanel takes it out.
     */
    private AbstractPanel m_CurrentPanel;
    private UpdatePanel m_UpdatePanel;
    private UpgradePanel m_UpgradePanel;    
    private LearningPanel m_LearningPanel;
    /**
     * Decides whether onPanelExit also calls terminateMainFrame. The config-file upgrade view and
     * both update views set it true, the tutorial sets it false, and the EZUpgrade upgrade view
     * leaves it unchanged.
     */
    private boolean m_ExitWhenDone = false;
    private IUIActionPerformer m_ActionPerformer;
    /**
     * Forwards operation events to whichever panel setCurrentPanel installed; the show methods and
     * setCurrentPanel synchronize on it, so panel replacement and the listener swap happen under
     * one lock.
     */
    private OperationListenerMap m_OperationListenerMap = new OperationListenerMap();    
    private IClientUIManager m_uiManager;    
    private Unit mUnit;
    private Skin m_Skin;

    public AbstractMainFrame(IClientUIManager uiManager, IUIActionPerformer actionPerformer)
    {
        super(MessageTranslator.getText( uiManager.getCurrentSkin(),"LabelAppName")   + 
                " " +  ClientSoftware.getVersionAsString());
        // A close click does nothing by itself; the WindowHandler decides what closing does.
        super.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        m_Skin = uiManager.getCurrentSkin();        
        // Clears any existing listeners and registers the handler through super, bypassing the
        // no-op addWindowListener override.
        resetWindowListeners(); 
        updateIcon(uiManager.getCurrentSkin());        
        m_ActionPerformer  = actionPerformer;
        m_uiManager = uiManager;
        m_cards = new JPanel(new CardLayout());
        getContentPane().add(m_cards, BorderLayout.NORTH);      
		setSize(RESOLUTION_800_600);
        setResizable(false);
        SwingUtil.setToScreenCenter(this);
    }
    public void updateIcon(Skin i_Skin)
    {
        ImageIcon windowIcon = null;
        if (OSUtil.isMacOsx())
        {
            windowIcon =  MessageTranslator.createImageIcon(i_Skin, "ImgMacIcon");
        }
        else
        {
            windowIcon =  MessageTranslator.createImageIcon(i_Skin, "ImgFrameIcon");
        }

        if (windowIcon != null) 
        {
            setIconImage(windowIcon.getImage());
        }  
    }    
    protected boolean isExitWhenDone()
    {
        return m_ExitWhenDone;
    }

    protected void setExitWhenDone(boolean exitWhenDone)
    {
        m_ExitWhenDone = exitWhenDone;
    }

    private void resetWindowListeners()
    {    
        WindowListener[] listeners = getWindowListeners();

        Iterator it = Arrays.asList(listeners).iterator();
        while(it.hasNext())
        {
            WindowListener listener = (WindowListener)it.next();
            removeWindowListener(listener);
        }
        // super is required here because this class's addWindowListener discards its argument.
        super.addWindowListener(createWindowHandler());
    }
    /**
     * Ignores every listener passed in, so only the handler registered in resetWindowListeners
     * reacts to window events.
     */
    public void addWindowListener(WindowListener l)
    {  //safen against people screwing around with listeners 
    }
    /**
     * Subclasses may override this to supply their own close handling; it is called from this
     * class's constructor, before subclass fields are initialised.
     */
    protected WindowHandler createWindowHandler()
    {
        return new WindowHandler();
    }
    protected IClientUIManager getClientUIManager()
    {
        return m_uiManager;
    }
    public Skin getSkin()
    {
        return m_Skin;
    }
    protected IUIActionPerformer getUIActionPerformer()
    {
        return m_ActionPerformer;
    }
    public IOperationListener getOperationListener()
    {
        return m_OperationListenerMap;
    }
    
    public Unit getUnit()
    {
        return mUnit;
    }

    /**
     * Stores the unit for panels created later and pushes it to the current panel at once.
     */
    public void setUnit(Unit unit)
    {
        mUnit = unit;
        
        if (m_CurrentPanel != null)
        {
            m_CurrentPanel.setUnit(unit);
        }
    }    
    /**
     * The panel becomes current and gets the unit before its card is added and shown; pack then
     * resizes the frame to its preferred size.
     */
    protected void updateCurrentPanel(AbstractPanel panel, String i_panelName)
    {
		setCurrentPanel(panel);
	    m_cards.add(panel, i_panelName);
	    CardLayout cl = (CardLayout)((CardLayout)m_cards.getLayout());
	    cl.show(m_cards, i_panelName);
        pack();
    }
    protected void setCurrentPanel(AbstractPanel panel)
    {
        m_CurrentPanel = panel;
        m_CurrentPanel.setUnit(getUnit());
        // The show methods already hold this lock when they reach here; Java monitors are
        // reentrant, so this nested lock does not block.
        synchronized(m_OperationListenerMap)
        {
            m_OperationListenerMap.setOperationListener(m_CurrentPanel);
        }
    }
    /**
     * Clearing m_CurrentPanel stops unit changes and close notices from reaching a removed panel;
     * the listener map is not changed here.
     */
    protected void removePanel(AbstractPanel panel)
    {
        if ( m_CurrentPanel == panel )
        {
            m_CurrentPanel = null;
        }

        m_cards.remove(panel);        
    }

    /**
     * Always hides the frame; terminateMainFrame also runs only when the last show method set
     * exit-when-done.
     */
    public void onPanelExit()
    {
        setVisible(false);        
        if (isExitWhenDone())
        {        
           terminateMainFrame(m_Skin);
        }
    }
    
    /**
     * Show upgrade
     */
    public void showUpgrade(EZUpgrade i_ezUp)
    {
        // Unlike the other show methods, this one leaves the exit-when-done flag as it was.
        synchronized(m_OperationListenerMap)
        {
            // The old panel is removed first so that only the new panel is added under the
            // "upgrade" card name.
            if (m_UpgradePanel != null )
            {
                m_cards.remove(m_UpgradePanel);
            }
            
            Skin skin = m_uiManager.getCurrentSkin(); 
            m_UpgradePanel = new UpgradePanel(skin, m_ActionPerformer,this);
            m_UpgradePanel.setUnit(getUnit());
            m_UpgradePanel.setEZUpgrade(i_ezUp);
            updateCurrentPanel(m_UpgradePanel, UPGRADE_NAME);
        }
    }   
    
    /**
     * Show upgrade
     */
    public void showUpgrade(HarmonyConfigFile i_config)
    {
        synchronized(m_OperationListenerMap)
        {
            if (m_UpgradePanel != null )
            {
                m_cards.remove(m_UpgradePanel);
            }
            
            setExitWhenDone(true);
            Skin skin = m_uiManager.getCurrentSkin(); 
            m_UpgradePanel = new UpgradePanel(skin, m_ActionPerformer,this);
            m_UpgradePanel.setUnit(getUnit());
            m_UpgradePanel.setConfigFile(i_config);
            updateCurrentPanel(m_UpgradePanel, UPGRADE_NAME);
        }
    }   

   
    
    /**
     * Show update
     */
    public void showUpdate(EZHex i_ezHex)
    {
        synchronized(m_OperationListenerMap)
        {
            if (m_UpdatePanel != null )
            {
                m_cards.remove(m_UpdatePanel);
            }
            
            setExitWhenDone(true);
            Skin skin = m_uiManager.getCurrentSkin(); 
            m_UpdatePanel = new UpdatePanel(skin, m_ActionPerformer,this);
            m_UpdatePanel.setUnit(getUnit());
            m_UpdatePanel.setEZHex(i_ezHex);
            updateCurrentPanel(m_UpdatePanel, UPDATE_NAME);
        }
    }

    /**
     * Show update
     */
    public void showUpdate(HarmonyConfigFile i_config)
    {
        synchronized(m_OperationListenerMap)
        {
            if (m_UpdatePanel != null )
            {
                m_cards.remove(m_UpdatePanel);
            }
            
            setExitWhenDone(true);
            Skin skin = m_uiManager.getCurrentSkin(); 
            m_UpdatePanel = new UpdatePanel(skin, m_ActionPerformer,this);
            m_UpdatePanel.setUnit(getUnit());
            m_UpdatePanel.setConfigFile(i_config);
            updateCurrentPanel(m_UpdatePanel, UPDATE_NAME);
        }
    }
    
    /**
     * Show learning tutorial
     */
    public void showLearning(EZTut i_ezTut)
    {
        synchronized(m_OperationListenerMap)
        {
            if (m_LearningPanel != null )
            {
                m_cards.remove(m_LearningPanel);
            }
            
            setExitWhenDone(false);
            Skin skin = m_uiManager.getCurrentSkin(); 
            m_LearningPanel = new LearningPanel(skin, m_ActionPerformer,this);
            m_LearningPanel.setUnit(getUnit());
            m_LearningPanel.setEZTut(i_ezTut);
            updateCurrentPanel(m_LearningPanel, TUTOR_NAME);
        }
    }
    
    /**
     * This version only hides the frame; subclasses may override it to do more on shutdown.
     */
    public void terminateMainFrame(Skin i_Skin)
    {
        setVisible(false);
    }
    
    public void forceToFront()
    {
       ProcessToFront.forceToFront(this);
    }//forceToFront
    
    protected class WindowHandler extends WindowAdapter
    {
        /**
         * Notifies the current panel, then terminates the frame; in patcher mode the application
         * exit action is also invoked, with a null argument.
         */
        public void windowClosing(WindowEvent e)
        {
            if (m_CurrentPanel != null)                
            {
                m_CurrentPanel.mainFrameClosed();
            }
            terminateMainFrame(m_Skin);
            if(ClientProperties.isRunInPatcherMode())
            {
            	getUIActionPerformer().onExitApplication(null);
            }
        }//windowClosing
    }
}
