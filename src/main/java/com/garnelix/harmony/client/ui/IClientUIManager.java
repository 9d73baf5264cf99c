package com.garnelix.harmony.client.ui;

import com.garnelix.harmony.common.operation.IOperationManager;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.oemdata.data.EZHex;
import com.garnelix.harmony.oemdata.data.EZTut;
import com.garnelix.harmony.oemdata.data.EZUpgrade;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.oemskin.Skin;

/**
 * The IClientUIManager interface
 * 
 */
public interface IClientUIManager
{

    /**
     * Gets the current skin. The current skin may be changed because of login.
     * 
     * @return
     */
    public Skin getCurrentSkin();

    /**
     * @param i_Unit
     * @param i_Update
     */
    public void showUpdate(Unit i_Unit, EZHex i_Update);

    /**
     * @param i_Unit
     * @param i_Update
     */
    public void showUpdate(Unit i_Unit, HarmonyConfigFile i_Update);

    /**
     * @param i_Unit
     * @param i_Upgrade
     */
    public void showUpgrade(Unit i_Unit, EZUpgrade i_Upgrade);

    /**
     * @param i_Unit
     * @param i_Upgrade
     */
    public void showUpgrade(Unit i_Unit, HarmonyConfigFile i_Upgrade);

    /**
     * @param i_Unit
     * @param i_Tut
     */
    public void showLearning(Unit i_Unit, EZTut i_Tut);

    /**
     * @param i_ErrorMessage
     */
    public void showErrorMessage(String i_ErrorMessage);

    /**
     * Show browser with the current skin at the give URL
     * 
     * @param i_Skin
     * @param i_Url
     */
    public void showBrowser(Skin i_Skin, String i_Url);

    /**
     * Show the login page browser with the login skin (profiling disabled) at
     * the give URL
     * 
     * @param i_skin
     * @param i_url
     */
    public void showBrowserOnLoginPage(Skin i_skin, String i_url);

    /**
     * Shut down the client application
     */
    public void terminateApplication();

    /**
     * Show the about dialog
     * 
     * @param i_Skin
     */
    public void showAboutDialog(Skin i_Skin);

    /**
     * Show the preferences dialog
     * 
     * @param i_Skin
     */
    public void showPreferencesDialog(Skin i_Skin);

    /**
     * @param operationManager
     */
    public void registerOperationManager(IOperationManager operationManager);

    /**
     * @param operationManager
     */
    public void unregisterOperationManager(IOperationManager operationManager);

    /**
     * @param operationManager
     * @param unit
     */
    public void unitChanged(IOperationManager operationManager, Unit unit);

    /**
     * @param clientUIListener
     */
    public void setClientIUListener(IClientUIListener clientUIListener);

    /**
     * @return - boolen true if the ui is initialized false not initialized
     */
    public boolean initialized();

}
