package com.garnelix.harmony.client.maincontrol;

import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.client.ui.ClientUIManager;
import com.garnelix.harmony.client.ui.IClientUIListener;
import com.garnelix.harmony.client.ui.IClientUIManager;
import com.garnelix.harmony.common.operation.ILearningOperation;
import com.garnelix.harmony.common.operation.ILearningOperationListener;
import com.garnelix.harmony.common.operation.IOperation;
import com.garnelix.harmony.common.operation.IOperationListener;
import com.garnelix.harmony.common.operation.IOperationManager;
import com.garnelix.harmony.common.operation.OperationEvent;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.oemdata.data.EZHex;
import com.garnelix.harmony.oemdata.data.EZTut;
import com.garnelix.harmony.oemdata.data.EZUpgrade;
import com.garnelix.harmony.oemdata.data.FileConverter;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.oemskin.ISkinService;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.oemdata.oemskin.SkinDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * @brief the class to handle command from tray menu, socket, or device connect/disconnect event
 */
public class MainControl implements ICommandMonitor, IClientUIListener
{
    private static final Logger LOGGER = Logger.getLogger(MainControl.class);
    
    private IOperationManager mOperationManager;
    private MainActionPerformer m_MainActionPerformer;
    /**
     * Keyed by Skin, so lookups depend on Skin's equals and hashCode.
     */
    private Map m_UIManagers = new HashMap();
    private boolean m_BrowserLaunched = false;
    private SkinDetector    m_SkinDetector = new SkinDetector();
    private FileConverter   m_FileConverter = new FileConverter();
    
    public MainControl(IOperationManager oprationManager)
    {
        mOperationManager = oprationManager;
        // initialize command handler
        m_MainActionPerformer = new MainActionPerformer(oprationManager, this);
        // check autoupdate 
        boolean isPatcherMode = ClientProperties.isRunInPatcherMode();
        // start monitor if not in autoupdate mode
        if (!isPatcherMode)
            mOperationManager.startMonitor();
    }
    
    /**
     * @brief initial the tray icon
     * @exception NONE
     * @return NONE
     */
    protected void initialWatchMonitor(Skin skin)
    {
    }

    /**
     * @brief show the tray icon
     * @exception  NONE
     * @return NONE
     */
    public void showTrayMenu(Skin i_Skin)
    {
        initialWatchMonitor(i_Skin);
        // The generic skin creates a UI only when none exists, so a generic launch reuses an
        // existing vendor UI instead of adding another one.
        if (i_Skin.equals(Skin.GENERIC_SKIN))
        {
            if (true == m_UIManagers.isEmpty())
                getClientUIManager(i_Skin);
        }
        else
            getClientUIManager(i_Skin);
    }
    
    /**
     * Creates the UI for a skin on first use, registers it as a listener so clientUIExit is
     * called, and ties it to the operation manager once.
     */
    public IClientUIManager getClientUIManager(Skin i_Skin)
    {
        IClientUIManager ui = (IClientUIManager)m_UIManagers.get(i_Skin);
        if (ui == null)
        {
            ui = new ClientUIManager(i_Skin, m_MainActionPerformer);
            ui.setClientIUListener(this);
            m_UIManagers.put(i_Skin, ui);
            // Register the operation manager with the ClientUIManager
            ui.registerOperationManager(mOperationManager);
        }
        return ui;
    }
    

   /**
    * @brief return the current connected unit, it will return null if there is no unit connected 
    * @return the reference of the connected unit
    */
    public Unit getCurrentUnit()
    {
        List units = mOperationManager.getUnits();
        if (units.size() > 0)
        {
            if (units.size() == 1)
            {
                return (Unit) units.get(0);
            }
            return null;
        }
        return null;
    }
    
    /**
     * @brief start operation according to the specified file
     * @param skin
     *          the skin use to specify the UIManager to be used
     * @param fileName
     *          the file name
     * @return true on successful, false on failure
     */
    public boolean handleFile(Skin skin, String fileName)
    {
        // The extension is the text after the last dot, compared without regard to case. For
        // example, "c:/x/file.ezhex" gives "ezhex". A dot inside a folder name with none in the
        // file name yields a piece of the path, which fails every match.
        String extension = "";
        
        int dotPos = fileName.lastIndexOf(".");
        if( dotPos >= 0 )
            extension = fileName.substring(dotPos + 1, fileName.length());
        else
        {
            LOGGER.error( "Invalid Operation" );
            return false;
        }
        
        if( extension.equalsIgnoreCase("EZHex") )
        {
            if( LOGGER.isDebugEnabled() )
            {
                LOGGER.debug("The EZHex file to process is " + fileName );
            }
            updateFromFile( fileName );
        }
        else if( extension.equalsIgnoreCase("EZUp") || 
                 extension.equalsIgnoreCase("EZUpgrade") )
        {
            upgradeFromFile( fileName );
        }
        else if( extension.equalsIgnoreCase("EZTut") ||
                 extension.equalsIgnoreCase("EZTutor") )
        {
            learnFromFile( fileName );
        }
        else if( extension.equalsIgnoreCase("hfw") )
        {
            upgradeFromZipFile( fileName );
        }
        else if( extension.equalsIgnoreCase("hcu") )
        {
            updateFromZipFile( fileName );
        }
        else if( extension.equalsIgnoreCase("hol") )
        {
        	processOpenLink( skin, fileName );
        }
        else
        {
            LOGGER.error( "Invalid extension" );
            return false;
        }
        // True means the file type was recognized. A conversion failure after that is reported by
        // the converter and still returns true.
        return true;
    }
    
    /**
     * @brief start operation without UI support. 
     *        the feature would not saved in UI, such as last update time.
     * @param fileName
     *          the file name
     */
    public void handleFileWithoutUI(Skin skin, String fileName)
    {
        
        int dotPos = fileName.lastIndexOf(".");
        Unit unit = getCurrentUnit();
        if( dotPos < 0 || unit == null )
        {
            if (unit == null)
                System.out.println("no remote is connected");
            else
                System.out.println("The file extension not specified");
        }
        else
        {
            String extension = fileName.substring(dotPos + 1, fileName.length());
            if( extension.equalsIgnoreCase("EZHex") )
            {
                mOperationManager.addOperationListener(new OperationListenerAsSystemOut());
                m_MainActionPerformer.onStartUpdate(skin, unit, convertToEZHex(fileName));
            }
            else if( extension.equalsIgnoreCase("EZUp") || 
                     extension.equalsIgnoreCase("EZUpgrade") )
            {
                mOperationManager.addOperationListener(new OperationListenerAsSystemOut());
                m_MainActionPerformer.onStartUpgrade(skin, unit, convertToEZUpgrade( fileName ));
            }
            else if( extension.equalsIgnoreCase("EZTut") ||
                     extension.equalsIgnoreCase("EZTutor") )
            {
                mOperationManager.addOperationListener(new OperationListenerAsSystemOut());
                m_MainActionPerformer.onStartLearn(skin, unit, convertToEZTut(fileName), new LearningListenerAsSystemOut());
            }
            else if( extension.equalsIgnoreCase("hfw") )
            {
                mOperationManager.addOperationListener(new OperationListenerAsSystemOut());
                m_MainActionPerformer.onStartUpgrade(skin, unit, convertToConfigFile(fileName));
            }
            else if( extension.equalsIgnoreCase("hcu") )
            {
                mOperationManager.addOperationListener(new OperationListenerAsSystemOut());
                m_MainActionPerformer.onStartUpdate(skin, unit, convertToConfigFile(fileName));
            }
            else if( extension.equalsIgnoreCase("hol") )
            {
                System.out.println("The feature is obsoleted from command line mode");
            }
            else
            {
                System.out.println("Unsupported file extension: " + extension);
            }
        }
    }
    
    /**
    * @brief start operation upgrade/update/learning according to given file with the current connected unit
    * @param i_eZUpgradeFile
    *            EZUpgradeFile that be used to do upgrade 
    * @return NONE
    */
    public void upgradeFromFile( String i_eZUpgradeFile )
    {
        upgradeFromFile( getCurrentUnit(), i_eZUpgradeFile );
    }
    
    /**
    * @brief start operation upgrade/update/learning according to given file with the specified unit
    * @param i_eZUpgradeFile
    *            EZUpgradeFile that be used to do upgrade 
    * @return NONE
    */
    public void upgradeFromFile( Unit unit, String i_eZUpgradeFile )
    {
        // A null result means the converter has already shown the error.
        EZUpgrade ezUpgrade = convertToEZUpgrade( i_eZUpgradeFile );
        if( ezUpgrade != null )
        {
            upgrade( unit, ezUpgrade );
        }
    }
    
    /**
     * @brief convert the specified file to EZUpgrade 
     * @param i_eZUpgradeFile
     *            EZUpgradeFile that be used to do upgrade 
     * @return the EZUpgrade object related to the specified file, null if there is any error 
     */
    protected EZUpgrade convertToEZUpgrade( String i_eZUpgradeFile )
    {
        try 
        {
            return m_FileConverter.convertToEZUpgrade(i_eZUpgradeFile);
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
            getDefaultUIManager().showErrorMessage(e.getMessage());
        }
        return null;            
    }
    
    /**
     * @brief convert the specified file to HarmonyConfigFile 
     * @param i_configFile
     *            the config file that be used to do upgrade 
     * @return the HarmonyConfigFile object related to the specified file, null if there is any error 
     */
    protected HarmonyConfigFile convertToConfigFile(String i_configFile)
    {
        try 
        {
            return m_FileConverter.convertToConfigFile(i_configFile);
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
            getDefaultUIManager().showErrorMessage(e.getMessage());
        }
        return null;            
    }
    
    /**
    * @brief start operation upgrade/update/learning according to given EZUpgrade with the current connected unit
    * @param i_eZUpgrade
    *            EZUpgrade object that contains the upgrade information
    * @return NONE
    */
    public void upgrade( EZUpgrade i_eZUpgrade )
    {
        upgrade( getCurrentUnit(), i_eZUpgrade );
    }
    
    /**
    * @brief start operation upgrade/update/learning according to given EZUpgrade with the specified unit
    * @param i_eZUpgrade
    *            EZUpgrade object that contains the upgrade information
    * @return NONE
    */
    public void upgrade( Unit unit, EZUpgrade i_eZUpgrade )
    {
        // The file's own skin decides which UI runs the upgrade. See findClientUIManager(Unit,
        // Skin) for the fallbacks.
        IClientUIManager uiManager = findClientUIManager( unit, i_eZUpgrade );
        uiManager.showUpgrade( unit, i_eZUpgrade );
    }
    
    /**
     * @brief start operation upgrade/update/learning according to given file with the current connected unit
     * @param i_configFile
     *            the hfw file that will be used to do upgrade 
     * @return NONE
     */
     public void upgradeFromZipFile( String i_configFile )
     {
         upgradeFromZipFile( getCurrentUnit(), i_configFile );
     }
     
     /**
      * @brief start operation upgrade/update/learning according to given file with the specified unit
      * @param i_configFile
      *            the hfw file that will be used to do upgrade 
      * @return NONE 
      */
    public void upgradeFromZipFile( Unit unit, String i_configFile)
    {
        HarmonyConfigFile configFile = convertToConfigFile(i_configFile);
        if( configFile != null )
        {
            upgrade( unit, configFile );
        }
    }
     
     /**
      * @brief start operation upgrade/update/learning according to given a HarmonyConfigFile with the current connected unit
      * @param i_configFile
      *            the config file that will be used to do upgrade 
      * @return NONE
      */
      public void upgrade( HarmonyConfigFile i_configFile )
      {
          upgrade( getCurrentUnit(), i_configFile );
      }
      
      /**
       * @brief start operation upgrade/update/learning according to given a HarmonyConfigFile with the specified unit
       * @param i_configFile
       *            the config file that will be used to do upgrade 
       * @return NONE
       */
      public void upgrade( Unit unit, HarmonyConfigFile i_configFile )
      {
          IClientUIManager uiManager = findClientUIManager( unit, i_configFile );
          uiManager.showUpgrade( unit, i_configFile );
      }
    
    /**
     * @brief start operation upgrade/update/learning according to given file with the current connected unit
     * @param i_eZUpdateFile
     *            the hcu file that will be used to do update 
     * @return NONE
     */
     public void updateFromZipFile( String i_eZUpdateFile )
     {
         updateFromZipFile( getCurrentUnit(), i_eZUpdateFile );
     }
     
     /**
      * @brief start operation upgrade/update/learning according to given file with the specified unit
      * @param i_eZUpdateFile
      *            the hcu file that will be used to do update 
      * @return NONE 
      */
     public void updateFromZipFile( Unit unit, String i_eZUpdateFile )
     {
         HarmonyConfigFile configFile = convertToConfigFile(i_eZUpdateFile);
         if( configFile != null )
         {
              update( unit, configFile );
         }
     }
    
    /**
     * @brief start operation upgrade/update/learning according to given file with the current connected unit
     * @param i_eZUpdateFile
     *            EZHexFile that be used to do update 
     * @return NONE
     */
    public void updateFromFile( String i_eZUpdateFile )
    {
        updateFromFile( getCurrentUnit(), i_eZUpdateFile );
    }
    
    /**
     * @brief start operation upgrade/update/learning according to given file with the specified unit
     * @param i_eZUpdateFile
     *            EZHexFile that be used to do update 
     * @return NONE 
     */
    public void updateFromFile( Unit unit, String i_eZUpdateFile )
    {
        EZHex ezUpdate = convertToEZHex( i_eZUpdateFile );
        
        if( LOGGER.isDebugEnabled() )
        {
            // ezUpdate can be null here when conversion failed, so the config XML is only read
            // after the null check.
            LOGGER.debug("The file for update is: " + ezUpdate );
            if( ezUpdate != null )
            {
                LOGGER.debug("The file for update wrapps the following Harmony Config XML: " + ezUpdate.getConfigXml() );
            }
        }
        
        if( ezUpdate != null )
        {
            update( unit, ezUpdate );
        }
    }
    
    /**
     * @brief convert the specified EZHex file to the EZHex object
     * @param i_eZUpdateFile
     *            The EZHex file that will be converted
     * @return the EZHex object, null if there is any error
     */
    protected EZHex convertToEZHex( String i_eZUpdateFile )
    {
        try 
        {
            return m_FileConverter.convertToEZHex( i_eZUpdateFile );
        } 
        catch (IOException e) 
        {
            getDefaultUIManager().showErrorMessage(e.getMessage());
        }
        return null;
    }
    
    /**
    * @brief start operation upgrade/update/learning according to given EZHex with the current connected unit
    * @param i_eZHex
    *            EZHex that be used to do update/upgrade 
    * @return NONE
    */
    public void update( EZHex i_eZHex )
    {
        update( getCurrentUnit(), i_eZHex );
    }
    
    /**
    * @brief start operation upgrade/update/learning according to given EZHex with the specified unit
    * @param i_eZHex
    *            EZHex that be used to do update/upgrade 
    * @return NONE
    */
    public void update( Unit unit, EZHex i_eZHex )
    {
        IClientUIManager uiManager = findClientUIManager( unit, i_eZHex );
        uiManager.showUpdate( unit, i_eZHex );
    }
    
    /**
     * @brief start operation upgrade/update/learning according to given HarmonyConfigFile with the current connected unit
     * @param i_configFile
     *            HarmonyConfigFile that be used to do update 
     * @return NONE
     */
     public void update( HarmonyConfigFile i_configFile )
     {
         update( getCurrentUnit(), i_configFile );
     }
    
    /**
     * @brief start operation upgrade/update/learning according to given HarmonyConfigFile with the specified unit
     * @param i_configFile
     *            HarmonyConfigFile that be used to do update 
     * @return NONE
     */
     public void update( Unit unit, HarmonyConfigFile i_configFile )
     {
         IClientUIManager uiManager = findClientUIManager( unit, i_configFile );
         uiManager.showUpdate( unit, i_configFile );
     }
    
    
    /**
     * @brief start the learing operation according to the given file with the current connected unit
     * @param i_eZTutFile
     *            the file that used for learn
     * @return NONE
     */
    public void learnFromFile( String i_eZTutFile )
    {
        learnFromFile( getCurrentUnit(), i_eZTutFile );
    }
    
    /**
     * @brief start the learing operation according to the given file with the specified unit
     * @param i_eZTutFile
     *            the file that used for learn
     * @return NONE
     */    
    public void learnFromFile( Unit unit, String i_eZTutFile )
    {
        EZTut ezTut = convertToEZTut( i_eZTutFile );
        if( ezTut != null )
        {
            learn( unit, ezTut );
        }
    }
    
    /**
     * @brief convert the eztut file to EZTut object
     * @param i_eZTutFile
     *            the file that used for learn
     * @return EZTut object if no error, null if there is any error
     */
    protected EZTut convertToEZTut( String i_eZTutFile  )
    {
        try 
        {
            return m_FileConverter.convertToEZTut( i_eZTutFile );
        } 
        catch (IOException e) 
        {
            getDefaultUIManager().showErrorMessage(e.getMessage());
        }
        return null;
    }
    
    /**
     * @brief start the learing operation according to the given EZTutFile with the current connected unit
     * @param i_eZTut
     *            EZTut object that used for learn
     * @return NONE
     */
     public void learn( EZTut i_eZTut )
     {
         learn( getCurrentUnit(), i_eZTut );
     }
     
     /**
      * @brief start the learing operation according to the given EZTutFile with the specified unit
      * @param i_eZTut
      *            EZTut object that used for learn
      * @return NONE
      */
      public void learn( Unit unit, EZTut i_eZTut )
      {
          IClientUIManager uiManager = findClientUIManager( unit, i_eZTut );
          uiManager.showLearning( unit, i_eZTut );
      }
    
    /**
     * @brief show the browser with specified url
     * @param i_Skin
     *          the skin use to specify the UIManager to be used
     * @param url
     *          The url to show
     * @return NONE
     */
    public void showBrowser(Skin i_Skin, String url)
    {
        LOGGER.debug("URL: " + url);
        
        // Recorded so that clientUIExit knows a browser was shown.
        m_BrowserLaunched = true;
        
        IClientUIManager ui = getClientUIManager(i_Skin);
        ui.showBrowser(i_Skin, url);
    }
    
    /**
     * @brief find the client UI manager related to the specified unit and EZUpgrade object 
     * @param unit
     *          the unit object
     * @param i_eZUpgrade
     *          the EZUpgrade object
     * @return the client UI manager to be used for the specified unit and EZUpgrade object, null if not found
     */
    private IClientUIManager findClientUIManager( Unit unit, EZUpgrade i_eZUpgrade )
    {
        Skin skin = m_SkinDetector.findSkin(i_eZUpgrade);
        return findClientUIManager(unit, skin);
    }
    
    /**
     * @brief find the client UI manager related to the specified unit and EZHex object 
     * @param unit
     *          the unit object
     * @param hex
     *          the EZHex object
     * @return the client UI manager to be used for the specified unit and EZHex object, null if not found
     */
    private IClientUIManager findClientUIManager( Unit unit, EZHex hex )
    {
        Skin skin = m_SkinDetector.findSkin(hex);
        return findClientUIManager(unit, skin);
    }
    
    /**
     * @brief find the client UI manager related to the specified unit and EZTut object 
     * @param unit
     *          the unit object
     * @param hex
     *          the EZTut object
     * @return the client UI manager to be used for the specified unit and EZTut object, null if not found
     */
    private IClientUIManager findClientUIManager( Unit unit, EZTut hex )
    {
        Skin skin = m_SkinDetector.findSkin(hex);
        return findClientUIManager(unit, skin);
    }
    
    /**
     * @brief find the client UI manager related to the specified unit and HarmonyConfigFile object 
     * @param unit
     *          the unit object
     * @param hex
     *          the HarmonyConfigFile object
     * @return the client UI manager to be used for the specified unit and HarmonyConfigFile object, null if not found
     */
    private IClientUIManager findClientUIManager( Unit unit, HarmonyConfigFile hex )
    {
        Skin skin = m_SkinDetector.findSkin(hex);
        return findClientUIManager(unit, skin);
    }
    
    /**
     * @brief find the client UI manager related to the specified skin
     * @param unit
     *          the unit object
     * @param skin
     *          The skin
     * @return the client UI manager to be used for the specified unit and skin, null if not found
     */
    private IClientUIManager findClientUIManager( Unit unit, Skin skin)
    {
        if( skin == null )
        {
            skin = m_SkinDetector.findSkin(unit);
        }
        
        IClientUIManager ui = null;
        
        if( skin != null )
        {
            ui = (IClientUIManager) m_UIManagers.get(skin);
        }
        
        if( ui == null )
        {
            ui = getDefaultUIManager();
        }
        return ui;
    }
    
    /**
     * @brief find the default ClientUIManager, now is the first ClientUIManager returned by the manager map
     * @return the default UIManager
     */
    private IClientUIManager getDefaultUIManager()
    {
        // HashMap order is unspecified, so with several skins the "first" manager is not a fixed
        // one.
        Iterator it = m_UIManagers.values().iterator();
        
        if( it.hasNext() )
        {
            IClientUIManager ui = (IClientUIManager) it.next();
            return ui;
        }
        return null;
    }
    
    /**
     * @brief get byte array from a file
     * @param i_File
     *         the file object
     * @return the byte array from the file
     */
    private byte[] loadBinaryFromFile(File i_File)
    {
        InputStream Input = null;
        try
        {
            Input = new FileInputStream( i_File );
            long NumBytes = i_File.length();
            if (NumBytes <= 0)
                return new byte[0];
            // The length is cast to int, so only files under 2 GB fit in one array.
            byte ReturnValue[] = new byte[(int)NumBytes];
            Input.read( ReturnValue );                                                                                       
            return ReturnValue;
        }
        catch (FileNotFoundException e)
        {
            // assume file not found is treated as if no file exists
            return new byte[0];
        }
        catch (IOException e)
        {
            return new byte[0];
        }
        finally
        {
            if (null != Input)
            {
                try
                {
                    Input.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }
    
    /**
     * The whole .hol file, decoded as UTF-8, is taken as the URL. UTF-8 is always supported, so
     * the catch below is never reached.
     */
    private void processOpenLink(Skin skin, String name)
    {
        if( null != name )
        {
            File file = new File(name);
            byte[] bytes = loadBinaryFromFile(file);
            
            String url = null;
            try 
            {
                url = new String(bytes, "UTF-8" );
            } 
            catch (UnsupportedEncodingException e) 
            {
            }
            
            if (null != url)
            {
                showBrowser(skin, url);
            }
        }
    }

    /**
     * @brief terminate applications
     * @param i_Skin The skin that one client ui run in
     * @return NONE
     */
    public void terminateApplication(Skin i_Skin)
    {
        // A null skin terminates every UI, while a given skin terminates only its own UI, if it
        // has one.
        if (i_Skin != null)
        {
            IClientUIManager ui = (IClientUIManager) m_UIManagers.get(i_Skin);
            if(ui != null)
                ui.terminateApplication();
        }
        else
        {
            // The managers are copied first so that the map can change while they terminate, for
            // example if clientUIExit removes entries.
            List uiManagers = new ArrayList();
            Iterator it = m_UIManagers.values().iterator();
            while(it.hasNext())
            {
                IClientUIManager ui = (IClientUIManager) it.next();
                uiManagers.add(ui);
            }
            
            Iterator it1 = uiManagers.iterator();
            while(it1.hasNext())
            {
                IClientUIManager ui = (IClientUIManager) it1.next();
                ui.terminateApplication();
            }
        }
    }
    
    public void refreshUSBConnection()
    {
        // The refresh runs on a daemon thread so that the caller is not blocked and the thread
        // does not keep the JVM alive.
        Runnable r = new Runnable()
        {

            public void run()
            {
                if (null != mOperationManager)
                    mOperationManager.refresh();
            }
        };
        
        Thread t = new Thread( r, "Refresh USB Devices" );
        t.setDaemon(true);
        t.start();
    }
    
    /**
     * Prints operation events to standard output for command-line mode, where no UI shows
     * progress.
     */
    public class OperationListenerAsSystemOut implements IOperationListener
    {

        double lastProgress = 0;
        
        boolean unitChangeForReboot = true;
        
        public OperationListenerAsSystemOut()
        {
        }

        public void operationError(OperationEvent event)
        {
            System.out.println("Operation progress: error - " + event.getMessage());
        }

        public void operationEvent(OperationEvent event)
        {
            printWithoutDuplicate(event.getMessage(), false);
        }

        public void operationIdle(OperationEvent event)
        {
        }

        public void operationOnFinish(OperationEvent event)
        {
            String progr = getName(event) + " finished";
            printWithoutDuplicate(progr, true);
        }

        public void operationOnLogInformation(OperationEvent event)
        {
            printWithoutDuplicate(event.getMessage(), true);
        }

        public void operationOnProgress(OperationEvent event)
        {
            double progress = event.getProgress();
            
            // Prints only after progress moves by at least 0.05. From 0.10, a value of 0.13 is
            // skipped and 0.16 prints "16".
            if (Math.abs(lastProgress-progress) >= 0.05)
            {
                String progr = String.valueOf((int)(progress*100));
                System.out.println("Operation progress: " + progr);
                lastProgress = progress;
            }
        }

        public void operationOnSetInstruction(OperationEvent event)
        {
            printWithoutDuplicate(event.getMessage(), true);
        }

        public void operationOnUnexpectedDisconnect(OperationEvent event)
        {
        }

        public void operationStarted(OperationEvent event)
        {
            String progr = "start " + getName(event);
            printWithoutDuplicate(progr, true);
            // Reset so that the next operation's progress prints from its first step of 0.05.
            lastProgress = 0;
        }
        
        public void operationUnitChanged(OperationEvent event)
        {
            // Alternates between messages. The first unit change is reported as a reboot, the next
            // as a reconnect, and so on, assuming the events come in pairs.
            if (unitChangeForReboot)
                System.out.println("Operation progress: unit start to reboot");
            else
                System.out.println("Operation progress: unit reconnected");
            unitChangeForReboot = !unitChangeForReboot;
        }
        
        private String getName(OperationEvent e)
        {
            IOperation op = e.getOperation();
            if (op != null)
            {
                String name = op.toString();

                int start = name.lastIndexOf(".");
                int end = name.lastIndexOf("@");
                if (end != -1)
                {
                    // Takes the class simple name from a default toString, e.g.
                    // "a.b.UpdateOperation@1f2e" gives "UpdateOperation".
                    return name.substring(start+1, end);
                }
                else
                {
                    return name.substring(start);
                }
            }
            else
                return "operation";
        }
        
        private String shorterInfo(String msg)
        {
            final int MAX_INFO_LENGTH = 80;
            // Longer messages are cut to 80 characters plus "...", 83 in all.
            if (msg.length() > MAX_INFO_LENGTH)
                msg = msg.substring(0, MAX_INFO_LENGTH) + "...";
            return msg;
        }
        
        /**
         * Skips a message that is the same as the previous one printed, after shortening.
         */
        private void printWithoutDuplicate(String message, boolean shorten)
        {
            String msg;
            if (shorten)
                msg = shorterInfo(message);
            else
                msg = message;
            
            if (!lastMsg.equals(msg))
            {
                System.out.println("Operation infomation: " + msg);
            }
            lastMsg = msg;
        }
        
    }
    
    public class LearningListenerAsSystemOut implements ILearningOperationListener
    {

        public void learningEnded(ILearningOperation learningOperation)
        {
        }

        public void learningStarted(ILearningOperation learningOperation)
        {
        }
        
    }
    
    /**
     * Static, so the duplicate check is shared by every stdout listener and every skin.
     */
    private static String lastMsg = "";

    /**
     * Called when a skin's UI exits. With no UI left, monitoring stops and the process exits.
     * Otherwise the units are refreshed and the generic skin is dropped from the skin service.
     */
    public void clientUIExit(Skin i_Skin)
    {
        IClientUIManager ui = (IClientUIManager)m_UIManagers.get(i_Skin);
        if (ui != null)
        {
            ui.unregisterOperationManager(mOperationManager);
            m_UIManagers.remove(i_Skin);
        }
        ISkinService service = (ISkinService)ServiceManager.getInstance().getService(ISkinService.class);
        service.removeSkin(i_Skin);
        
        if (true == m_UIManagers.isEmpty())
        {
            if (m_BrowserLaunched)
            {
                try
                {
                    long start = System.currentTimeMillis();
                    LOGGER.debug("Clearing cache...");
                    long used = System.currentTimeMillis() - start;
                    LOGGER.debug("Done clearing cache: " + used + "ms");
                }
                catch (Exception e)
                {
                    LOGGER.info("Error clearing brwoser cache", e);
                }
                
            }
            mOperationManager.stopMonitor();
            // Ends the whole JVM, including the command-file monitor and any server thread.
            System.exit(0);
        }
        else
        {
            mOperationManager.refresh();
            service.removeSkin(Skin.GENERIC_SKIN);
        }
    }
    
    //Remote API related functions
    public void executeRemoteAPICommand( Skin skin, byte[] cmd )
    {
        IClientUIManager ui = getClientUIManager(skin);
        // Commands that arrive before the UI is initialized are refused, not queued. The sender
        // must send them again.
        if (!ui.initialized())
        {
            System.out.println("/API Warning 001: application is not started yet, please re-send the command later");
        }
        else
        {
            Unit unit = getCurrentUnit();
            if( unit != null )
            {
                mOperationManager.addOperationListener(new OperationListenerAsSystemOut());
                m_MainActionPerformer.onStartApiCommand(skin, unit, cmd);
            }
            else
                System.out.println("/API Warning 002: no remote is connected, remote API command abort");
        }
    }
    
    public void stopLearningIr(Skin skin)
    {
        // getCurrentUnit gives null when zero or several units are connected.
        mOperationManager.cancelOperation( getCurrentUnit() );
    }
}
