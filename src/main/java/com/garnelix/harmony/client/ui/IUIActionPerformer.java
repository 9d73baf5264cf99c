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
 * The IUIActionPerformer interface
 * 
 */
public interface IUIActionPerformer
{

    /**
     * @param i_Skin
     * @param i_Unit
     * @param i_Hex
     * @return - the update operation
     */
    public IOperation onStartUpdate(Skin i_Skin, Unit i_Unit, EZHex i_Hex);

    /**
     * @param i_Skin
     * @param i_Unit
     * @param i_Hex
     * @return - the update operation
     */
    public IOperation onStartUpdate(Skin i_Skin, Unit i_Unit, HarmonyConfigFile i_Hex);

    /**
     * @param i_Skin
     * @param i_Unit
     * @param i_Upgrade
     * @return - the upgrade operation
     */
    public IOperation onStartUpgrade(Skin i_Skin, Unit i_Unit, EZUpgrade i_Upgrade);

    /**
     * @param i_Skin
     * @param i_Unit
     * @param i_Upgrade
     * @return - the upgrade operation
     */
    public IOperation onStartUpgrade(Skin i_Skin, Unit i_Unit, HarmonyConfigFile i_Upgrade);

    /**
     * @param i_Skin
     * @param i_Unit
     * @param i_Ez
     * @param i_Listener
     * @return - the learn operation
     */
    public IOperation onStartLearn(Skin i_Skin, Unit i_Unit, EZTut i_Ez, ILearningOperationListener i_Listener);

    /**
     * @param i_Skin
     * @param i_Unit
     * @param i_Command
     * @return - the api command operation
     */
    public IOperation onStartApiCommand(Skin i_Skin, Unit i_Unit, byte[] i_Command);

    /**
     * @param i_Skin
     * @param i_Unit
     * @param i_CommandName
     */
    public void onAbortLearn(Skin i_Skin, Unit i_Unit, String i_CommandName);

    /**
     * Called on exit
     * 
     * @param i_Skin
     *        skin in use
     */
    public void onExitApplication(Skin i_Skin);

}
