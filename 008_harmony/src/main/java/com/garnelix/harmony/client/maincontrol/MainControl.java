/*
 * Turns incoming requests (opened files, browser links, skin launches) into calls on per-skin UI
 * managers, which it keeps in a map keyed by Skin and creates on demand. handleFile picks a
 * handler from the file extension. Each handler converts the file with the FileConverter, finds a
 * UI manager from the skin detected in the data, falling back to the current unit's skin and then
 * to any existing manager, and asks it to show the update, upgrade or learning screen. When the
 * last UI manager exits through clientUIExit, the browser cache is cleared, the operation
 * manager's monitor is stopped and the JVM exits.
 */
package com.garnelix.harmony.client.maincontrol;

import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.client.ui.ClientUIManager;
import com.garnelix.harmony.client.ui.IClientUIListener;
import com.garnelix.harmony.client.ui.IClientUIManager;
import com.garnelix.harmony.common.operation.IOperationManager;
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
import org.mozilla.jrex.cache.JRexCacheService;

/**
 *
 * logic class used to make sure that one instance will be mapped to a tray menu
 * if its available
 *
 */

public class MainControl implements ICommandMonitor, IClientUIListener
{

    private static final Logger LOGGER
            = Logger.getLogger(MainControl.class);

    private IOperationManager mOperationManager;

    private MainActionPerformer m_MainActionPerformer;

    /**
     * Skin to IClientUIManager; holds at most one manager per skin, added by getClientUIManager
     * and removed by clientUIExit.
     */
    private Map m_UIManagers = new HashMap();

    private SkinDetector m_SkinDetector = new SkinDetector();

    private FileConverter m_FileConverter = new FileConverter();

    public MainControl(IOperationManager opManager)
    {
        mOperationManager = opManager;
        m_MainActionPerformer = new MainActionPerformer(opManager, this);

        // In patcher mode the device monitor is not started here.
        boolean isPatcherMode = ClientProperties.isRunInPatcherMode();

        if(!isPatcherMode)
        {
            mOperationManager.startMonitor();
        }
    }

    protected void initialWatchMonitor(Skin i_Skin)
    {
    }

    /**
     * The generic skin only gets a UI manager when no manager exists yet, so it never adds a
     * second one beside a real skin; any other skin always gets its own manager, created if
     * missing.
     */
    public void showTrayMenu(Skin i_Skin)
    {
        initialWatchMonitor(i_Skin);

        if(i_Skin.equals(Skin.GENERIC_SKIN))
        {
            if(m_UIManagers.isEmpty())
            {
                this.getClientUIManager(i_Skin);
            }
        }
        else
        {
            this.getClientUIManager(i_Skin);
        }
    }

    /**
     * Lazily creates and caches one manager per skin; later calls with an equal skin return the
     * same instance.
     */
    public IClientUIManager getClientUIManager(Skin i_Skin)
    {
        IClientUIManager ui = (IClientUIManager)m_UIManagers.get(i_Skin);
        if(ui == null)
        {
            ui = new ClientUIManager(i_Skin, m_MainActionPerformer);

            // Registering this as listener lets the manager report its exit back through
            // clientUIExit.
            ui.setClientIUListener(this);

            // The manager is put in the map before it is registered with the operation manager, so
            // it can already be found by skin while that registration runs.
            m_UIManagers.put(i_Skin, ui);

            ui.registerOperationManager(mOperationManager);
        }
        return ui;
    }


    /**
     * Returns a unit only when exactly one is known; with none, or with two or more connected, the
     * result is null and the caller's skin lookup must rely on the file data alone.
     */
    public Unit getCurrentUnit()
    {
        List units = mOperationManager.getUnits();

        if(units.size() > 0)
        {
            if(units.size() == 1)
            {
                return (Unit)units.get(0);
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }


    /**
     * Dispatches on the text after the last dot, compared without case, so "tune.EZUP" goes to
     * upgradeFromFile and "a.b.hol" opens a link. A name with no dot, or an unknown extension such
     * as "x.txt", logs an error and returns false. A true result only means the extension was
     * recognised; a conversion failure inside the handler still returns true.
     */
    public boolean handleFile(Skin skin,String fileName)
    {
        String extension = "";
        int dotPos = fileName.lastIndexOf(".");
        if (dotPos >= 0)
        {
            // The extension is empty when the name ends with a dot, which falls through to the
            // invalid-extension branch.
            extension = fileName.substring(dotPos+1,fileName.length());
            if(extension.equalsIgnoreCase("EZHex"))
            {
                updateFromFile(fileName);
            }else if(extension.equalsIgnoreCase("EZUp") == true
                || extension.equalsIgnoreCase("EZUpgrade") == true)
            {
                upgradeFromFile(fileName);
            }else if(extension.equalsIgnoreCase("EZTut") == true
                || extension.equalsIgnoreCase("EZTutor") == true)
            {
                learnFromFile(fileName);
            }
            else if (extension.equalsIgnoreCase("hfw"))
            {
                upgradeFromZipFile(fileName);
            }
            else if (extension.equalsIgnoreCase("hcu"))
            {
                updateFromZipFile(fileName);
            }
            else if (extension.equalsIgnoreCase("hol"))
            {
                processOpenLink(skin, fileName);
            }
            else
            {
                LOGGER.error("Invalid extension");
                return false;
            }
            return true;
        }
        else
        {
            LOGGER.error("Invalid Operation");
            return false;
        }
    }


    /**
     * Like the other one-argument forms below, this targets getCurrentUnit(), which may be null.
     */
    public void upgradeFromFile(String i_eZUpgradeFile)
    {
        upgradeFromFile(getCurrentUnit(),i_eZUpgradeFile);
    }

    public void upgradeFromFile(Unit unit,String i_eZUpgradeFile)
    {
        EZUpgrade ezUpgrade = convertToEZUpgrade(i_eZUpgradeFile);
        if(ezUpgrade != null)
        {
            this.upgrade(unit,ezUpgrade);
        }
    }

    /**
     * On an IOException the message is shown by the default UI manager and null is returned;
     * callers skip the upgrade on null.
     */
    protected EZUpgrade convertToEZUpgrade(String i_eZUpgradeFile)
    {
        try
        {
            EZUpgrade ezUpgrade = m_FileConverter.convertToEZUpgrade(i_eZUpgradeFile);
            return ezUpgrade;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            this.getDefaultUIManager().showErrorMessage(e.getMessage());
            return null;
        }

    }

    protected HarmonyConfigFile convertToConfigFile(String i_configFile)
    {
        try
        {
            HarmonyConfigFile configFile = m_FileConverter.convertToConfigFile(i_configFile);
            return configFile;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            this.getDefaultUIManager().showErrorMessage(e.getMessage());
            return null;
        }

    }

    public void upgrade(EZUpgrade i_eZUpgrade)
    {
        upgrade(getCurrentUnit(),i_eZUpgrade);
    }

    /**
     * The UI manager is chosen from the skin found in the upgrade data, not from the unit alone.
     */
    public void upgrade(Unit unit,EZUpgrade i_eZUpgrade)
    {
        IClientUIManager uiManager = this.findClientUIManager(unit,i_eZUpgrade);
        uiManager.showUpgrade(unit,i_eZUpgrade);
    }

    public void upgradeFromZipFile(String i_configFile)
    {
        upgradeFromZipFile(getCurrentUnit(),i_configFile);
    }

    public void upgradeFromZipFile(Unit unit,String i_configFile)
    {
        HarmonyConfigFile configFile = convertToConfigFile(i_configFile);
        if(configFile != null)
        {
            this.upgrade(unit,configFile);
        }
    }

    public void upgrade(HarmonyConfigFile i_configFile)
    {
        upgrade(getCurrentUnit(),i_configFile);
    }

    public void upgrade(Unit unit,HarmonyConfigFile i_configFile)
    {
        IClientUIManager uiManager = this.findClientUIManager(unit,i_configFile);
        uiManager.showUpgrade(unit,i_configFile);
    }

    public void updateFromZipFile(String i_eZUpdateFile)
    {
        updateFromZipFile(getCurrentUnit(),i_eZUpdateFile);
    }

    public void updateFromZipFile(Unit unit,String i_eZUpdateFile)
    {
        HarmonyConfigFile configFile = convertToConfigFile(i_eZUpdateFile);
        if(configFile != null)
        {
            this.update(unit,configFile);
        }
    }

    public void updateFromFile(String i_eZUpdateFile)
    {
        updateFromFile(getCurrentUnit(),i_eZUpdateFile);
    }

    public void updateFromFile(Unit unit,String i_eZUpdateFile)
    {
        EZHex ezUpdate = convertToEZHex(i_eZUpdateFile);
        if(ezUpdate != null)
        {
            this.update(unit,ezUpdate);
        }
    }

    /**
     * Unlike convertToEZUpgrade and convertToConfigFile, this reports the failure without printing
     * a stack trace.
     */
    protected EZHex convertToEZHex(String i_eZUpdateFile)
    {
        try
        {
            EZHex hex = m_FileConverter.convertToEZHex(i_eZUpdateFile);
            return hex;
        }
        catch(IOException e)
        {
            this.getDefaultUIManager().showErrorMessage(e.getMessage());
            return null;
        }

    }

    public void update(EZHex i_eZHex)
    {
        update(getCurrentUnit(),i_eZHex);
    }

    public void update(Unit unit,EZHex i_eZHex)
    {
        IClientUIManager uiManager = this.findClientUIManager(unit,i_eZHex);
        uiManager.showUpdate(unit,i_eZHex);
    }

    public void update(HarmonyConfigFile i_configFile)
    {
        update(getCurrentUnit(),i_configFile);
    }

    public void update(Unit unit,HarmonyConfigFile i_configFile)
    {
        IClientUIManager uiManager = this.findClientUIManager(unit,i_configFile);
        uiManager.showUpdate(unit,i_configFile);
    }

    public void learnFromFile(String i_eZTutFile)
    {
        learnFromFile(getCurrentUnit(), i_eZTutFile);
    }

    public void learnFromFile(Unit unit,String i_eZTutFile)
    {
        EZTut ezTut = convertToEZTut(i_eZTutFile);
        if(ezTut != null)
        {
            learn(unit, ezTut);
        }
    }

    protected EZTut convertToEZTut(String i_eZTutFile)
    {
        try
        {
            EZTut tut = m_FileConverter.convertToEZTut(i_eZTutFile);
            return tut;
        }
        catch(IOException e)
        {
            this.getDefaultUIManager().showErrorMessage(e.getMessage());
            return null;
        }

    }

    public void learn(EZTut i_eZTut)
    {
        learn(getCurrentUnit(),i_eZTut);
    }

    public void learn(Unit unit, EZTut i_eZTut)
    {
        IClientUIManager uiManager = this.findClientUIManager(unit, i_eZTut);
        uiManager.showLearning(unit, i_eZTut);
    }

    /**
     * Uses, or creates, the UI manager of the given skin instead of the skin detection that the
     * file handlers use.
     */
    public void showBrowser(Skin i_Skin,String url)
    {
        System.out.println("ShowBrowser : "+url);
        IClientUIManager ui = this.getClientUIManager(i_Skin);
        ui.showBrowser(i_Skin,url);
    }

    private IClientUIManager findClientUIManager(Unit unit, EZUpgrade i_eZUpgrade)
    {
        Skin skin = m_SkinDetector.findSkin(i_eZUpgrade);
        return findClientUIManager(unit,skin);
    }

    private IClientUIManager findClientUIManager(Unit unit, EZHex hex)
    {
        Skin skin = m_SkinDetector.findSkin(hex);
        return findClientUIManager(unit,skin);
    }

    private IClientUIManager findClientUIManager(Unit unit, EZTut hex)
    {
        Skin skin = m_SkinDetector.findSkin(hex);
        return findClientUIManager(unit,skin);
    }

    private IClientUIManager findClientUIManager(Unit unit, HarmonyConfigFile hex)
    {
        Skin skin = m_SkinDetector.findSkin(hex);
        return findClientUIManager(unit,skin);
    }

    /**
     * Resolution order: the skin from the data, else the unit's skin, then the cached manager for
     * that skin, else the default manager. A detected skin with no open manager also falls back to
     * the default.
     */
    private IClientUIManager findClientUIManager(Unit unit,Skin skin)
    {
        IClientUIManager ui = null;
        if(skin == null)
        {
            skin = m_SkinDetector.findSkin(unit);
        }
        if(skin != null)
        {
            ui = (IClientUIManager)m_UIManagers.get(skin);
        }
        if(ui == null)
        {
            ui = this.getDefaultUIManager();
        }
        return ui;
    }

    /**
     * Returns whichever manager the HashMap iterates first, so with several open managers the
     * choice is not tied to any skin; returns null when the map is empty.
     */
    private IClientUIManager getDefaultUIManager()
    {
        IClientUIManager ui;
        Iterator it = m_UIManagers.values().iterator();
        if(it.hasNext())
        {
            ui = (IClientUIManager)it.next();
            return ui;
        }
        return null;
    }

    /**
     * Reads the whole file into one array sized from File.length(). A missing file, an I/O error
     * or a zero-length file all give an empty array instead of an exception; the stream is closed
     * in finally on every path.
     */
    private byte[] loadBinaryFromFile(File i_File)
    {
        InputStream input = null;
        try
        {
            input = new FileInputStream(i_File);
            long NumBytes = i_File.length();
            if (NumBytes > 0)
            {
                byte[] ReturnValue = new byte[(int) NumBytes];
                input.read(ReturnValue);
                return ReturnValue;
            }
        }
        catch (FileNotFoundException fnf)
        {
        }
        catch (IOException io)
        {
        }
        finally
        {
            if (null != input)
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return new byte[0];
    }

    /**
     * The .hol file's whole content, decoded as UTF-8, is passed as the URL to showBrowser for the
     * given skin.
     */
    private void processOpenLink(Skin skin,String name)
    {
        if (null != name)
        {
            File f = new File(name);
            byte[] bytes = loadBinaryFromFile(f);
            String url = null;
            try
            {
                url = new String(bytes, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
            }
            if (null != url)
            {
                this.showBrowser(skin,url);
            }
        }
    }

    /**
     * A non-null skin terminates only that skin's manager, if one is open; null terminates every
     * open manager.
     */
    public void terminateApplication(Skin i_Skin)
    {
        if(i_Skin != null)
        {
            IClientUIManager ui = (IClientUIManager)m_UIManagers.get(i_Skin);
            if(ui != null)
            {
                ui.terminateApplication();
            }
        }
        else
        {
            // The managers are copied into a list first, so that removals from m_UIManagers during
            // terminateApplication, such as clientUIExit performs, do not disturb this iteration.
            List uiManagers = new ArrayList();
            Iterator it = m_UIManagers.values().iterator();
            while(it.hasNext())
            {
                IClientUIManager ui = (IClientUIManager)it.next();
                uiManagers.add(ui);
            }
            it = uiManagers.iterator();
            while(it.hasNext())
            {
                IClientUIManager ui = (IClientUIManager)it.next();
                ui.terminateApplication();
            }
        }
    }

    /**
     * The refresh runs on its own daemon thread so the caller is not blocked and the thread does
     * not keep the JVM alive at exit.
     */
    public void refreshUSBConnection()
    {
        Runnable r = new Runnable()
        {
            public void run()
            {
                if (null != mOperationManager)
                {
                    mOperationManager.refresh();
                }
            }
        };
        Thread t = new Thread(r, "Refresh USB Devices");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Called back by a UI manager when its UI closes. The manager is unregistered and dropped from
     * the map, and the skin is removed from the skin service even if no manager was found for it.
     */
    public void clientUIExit(Skin i_Skin)
    {
        IClientUIManager ui = (IClientUIManager)m_UIManagers.get(i_Skin);
        if(ui != null)
        {
            ui.unregisterOperationManager(mOperationManager);
            m_UIManagers.remove(i_Skin);
        }
        ISkinService service = (ISkinService)ServiceManager.getInstance().getService(ISkinService.class);
        service.removeSkin(i_Skin);
        if(m_UIManagers.isEmpty())
        {
            // last UI closed: clear the browser cache and shut down
            try
            {
                long start = System.currentTimeMillis();
                LOGGER.debug("Clearing cache...");
                JRexCacheService.getInstance().clearCache();
                long used = System.currentTimeMillis() - start;
                LOGGER.debug("Done clearing cache: " + used + "ms");
            }
            catch(Exception e)
            {
                LOGGER.info("Error clearing brwoser cache", e);
            }
            // The monitor is stopped before System.exit so the device monitoring ends with the
            // last UI.
            mOperationManager.stopMonitor();
            System.exit(0);
        }
        else
        {
            // With other UIs still open, the devices are refreshed and the generic skin is also
            // removed from the skin service.
            mOperationManager.refresh();
            service.removeSkin(Skin.GENERIC_SKIN);
        }
    }
}
