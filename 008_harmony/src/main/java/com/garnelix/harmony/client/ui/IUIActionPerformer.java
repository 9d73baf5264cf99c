package com.garnelix.harmony.client.ui;

import com.garnelix.harmony.common.operation.ILearningOperationListener;
import com.garnelix.harmony.common.operation.IOperation;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.oemdata.data.EZHex;
import com.garnelix.harmony.oemdata.data.EZTut;
import com.garnelix.harmony.oemdata.data.EZUpgrade;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.oemskin.Skin;

/**
 * Callbacks the UI panels invoke when the user starts or aborts an action. Each start method
 * returns the IOperation it started. Aborting a learning session names it by tutorial id, not by
 * operation.
 */
public interface IUIActionPerformer
{
	// on start update action (from update panel)
	public IOperation onStartUpdate(Skin i_Skin, Unit i_Unit, EZHex i_update);

	// on start update action (from update panel with configuration file)
	public IOperation onStartUpdate(Skin i_Skin, Unit i_Unit, HarmonyConfigFile i_newCfgFile);

	// on start upgrade action (from upgrade panel)
	public IOperation onStartUpgrade(Skin i_Skin, Unit i_Unit, EZUpgrade i_upgrade);

	// on start upgrade action (from upgrade panel with configuration file)
	public IOperation onStartUpgrade(Skin i_Skin, Unit i_Unit, HarmonyConfigFile i_newCfgFile);

	// on start Learning action (from learn panel)
	public IOperation onStartLearn(Skin i_Skin, Unit i_Unit, EZTut i_tut, ILearningOperationListener i_Listener);

	// on abort Learning action (from learn panel)
	public void onAbortLearn(Skin i_Skin, Unit i_Unit, String i_sTutorial_id);

	// on exit application
	public void onExitApplication(Skin i_Skin);
}
