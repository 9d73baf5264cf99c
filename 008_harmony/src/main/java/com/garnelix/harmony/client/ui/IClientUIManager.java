package com.garnelix.harmony.client.ui;

import com.garnelix.harmony.common.operation.IOperationManager;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.oemdata.data.EZHex;
import com.garnelix.harmony.oemdata.data.EZTut;
import com.garnelix.harmony.oemdata.data.EZUpgrade;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.oemskin.Skin;

/**
 * Entry point through which the client opens its dialogs, browser and about and preferences
 * windows, and keeps the UI informed of the operation managers and the units they work on. Dialog
 * openers for a unit take that unit; windows that need a look take the skin explicitly.
 */
public interface IClientUIManager
{
	// get Ui skin
	public Skin getCurrentSkin();

	// show Update dialog with EZHex
	public void showUpdate(Unit i_Unit, EZHex i_ezHexUpdate);

	// show Update dialog with configuration file
	public void showUpdate(Unit i_Unit, HarmonyConfigFile i_configFile);

	// show Upgrade dialog with EZHex
	public void showUpgrade(Unit i_Unit, EZUpgrade i_ezUpgrade);

	// show Upgrade dialog with configuration file
	public void showUpgrade(Unit i_Unit, HarmonyConfigFile i_newCfgFile);

	// show Learning dialog with EZ tut
	public void showLearning(Unit i_Unit, EZTut i_ezTut);

	// show Error Message dialog
	public void showErrorMessage(String i_sMessage);

	// show Browser
	public void showBrowser(Skin i_Skin, String i_sURL);

	// show Browser on login page
	public void showBrowserOnLoginPage(Skin i_Skin, String i_sURL);

	// terminate UI panel
	public void terminateApplication();

	// show about dialog
	public void showAboutDialog(Skin i_Skin);

	// show preferences dialog
	public void showPreferencesDialog(Skin i_Skin);

	/** register an operation manager with the UI */
	public void registerOperationManager(IOperationManager i_OperationManager);

	/** unregister an operation manager with the UI */
	public void unregisterOperationManager(IOperationManager i_OperationManager);

	/** informs the UI that a certain operation manager may have another unit to work with */
	public void unitChanged(IOperationManager i_OperationManager, Unit i_Unit);

	/** sets the client UI listener */
	public void setClientIUListener(IClientUIListener i_Listener);

}
