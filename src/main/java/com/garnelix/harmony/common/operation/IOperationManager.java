/*
 * Front for unit monitoring and operation launching: it lists and checks connected units, starts
 * and stops monitoring, and offers doUpdate, doUpgrade, doLearning and doApiCommand, each
 * returning an IOperation, along with listener registration, a stand-by listener and per-unit
 * cancellation.
 */
package com.garnelix.harmony.common.operation;

import com.garnelix.harmony.common.data.IFirmware;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.common.windows.IStandByRequestListener;
import com.garnelix.harmony.oemdata.data.EZHex;
import com.garnelix.harmony.oemdata.data.EZTut;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.util.List;

public interface IOperationManager
{
    public List getUnits();
    
    public boolean isConnected(Unit unit);
    
    public void startMonitor();
    
    public void stopMonitor();
    
    public void setStandByListener(IStandByRequestListener listener);

    public boolean hasPendingOperation();
    
    /**
     * Cancels by unit, so callers need only the Unit, not the IOperation that a do method
     * returned.
     */
    public void cancelOperation(Unit unit);
    
    public void refresh();

    public IOperation doUpdate(Skin currentSkin, Unit sourceUnit, HarmonyConfigFile endPoint);
    
    public IOperation doUpdate(Skin currentSkin, Unit sourceUnit, EZHex endPoint);
    
    public IOperation doUpgrade(Skin currentSkin, Unit sourceUnit, IFirmware firmware);
    
    public IOperation doLearning(Skin currentSkin, Unit sourceUnit, EZTut tut, ILearningOperationListener learningOperationListener);
    
    public IOperation doApiCommand(Skin currentSkin, Unit sourceUnit, byte[] userCredentials);
    
    public void addOperationListener(IOperationListener listener);
    
    public void removeOperationListener(IOperationListener listener);
}
