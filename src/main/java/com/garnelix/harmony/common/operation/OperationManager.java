/*
 * Starts device operations on units and runs a background device-monitoring thread. Each do*
 * method asks the injected IOperationFactory for an operation matching its inputs, passes it with
 * its unit to the inherited performOperation, and returns it to the caller. A single
 * DevicesStatusRunnable, built once in the constructor from the UnitManager and the inherited
 * listener delegate, answers unit and connection queries and is reused across monitor restarts.
 */
package com.garnelix.harmony.common.operation;

import com.garnelix.harmony.common.data.IFirmware;
import com.garnelix.harmony.common.remotedevice.DeviceProperties;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.common.unit.UnitManager;
import com.garnelix.harmony.oemdata.data.EZHex;
import com.garnelix.harmony.oemdata.data.EZTut;
import com.garnelix.harmony.oemdata.data.EZUpgrade;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.util.List;

/**
 * Operation Manager implementation This class relies on the DevicesStatusRunnable to maintain a
 * list of connected and disconnected devices. UnitManager is utilized to get a list of known units
 */
public class OperationManager extends AbstractOperationManager {
	private UnitManager mUnitManager;
	private DevicesStatusRunnable mDevicesStatusRunnable;

	private IOperationFactory m_OperationFactory;

	public OperationManager(UnitManager unitManager,IOperationFactory i_OperationFactory, boolean enabledRestartOperation)
	{
		super(enabledRestartOperation);
		mUnitManager = unitManager;
		m_OperationFactory = i_OperationFactory;
		// Created once, so startMonitor restarts this same runnable; it reports to the listener
		// delegate obtained from the superclass.
		mDevicesStatusRunnable = new DevicesStatusRunnable(mUnitManager, getOperationListenerDelegate());
	}
	
	public void startMonitor() {
		// Stopping first means a repeated startMonitor call asks the previous thread to terminate
		// before the runnable is reset and a new thread is started on it.
		stopMonitor();
		mDevicesStatusRunnable.restart();
		Thread deviceStatusThread = new Thread(mDevicesStatusRunnable, "Device Status Thread");
		// A daemon thread does not keep the JVM alive once the other threads have ended.
		deviceStatusThread.setDaemon(true);
		deviceStatusThread.start();
	}

	public void stopMonitor() {
		mDevicesStatusRunnable.terminateThread();
	}

	public void refresh() {
		// DeviceProperties is refreshed through a static call before the unit manager refreshes
		// its own units.
		DeviceProperties.refresh();
		mUnitManager.refresh();
	}
	
	/**
	 * Returns a raw List straight from the monitoring runnable; its element type is not declared
	 * here.
	 */
	public List getUnits() {
		return (mDevicesStatusRunnable.getUnits());
	}

	public boolean isConnected(com.garnelix.harmony.common.unit.Unit unit) {
		return (mDevicesStatusRunnable.isConnected(unit));
	}

	public IOperation doUpdate(Skin i_Skin, Unit unit, EZHex ezHex)
	{
		IOperation updateOperation = m_OperationFactory.createUpdateOperation(i_Skin, unit, ezHex);		
		performOperation(unit, updateOperation);
		return updateOperation;
	}

	public IOperation doUpdate(Skin i_Skin, Unit unit, HarmonyConfigFile file)
	{
		IOperation updateOperation = m_OperationFactory.createUpdateOperation(i_Skin, unit, file);		
		performOperation(unit, updateOperation);
		return updateOperation;
	}
	
	public IOperation doUpgrade(Skin i_Skin, Unit unit, EZUpgrade ezUpgrade) 
	{
		// Unpacks the EZUpgrade into validity, region id and binary data, so this overload reaches
		// the same factory method as the overload that takes those values directly.
		IOperation upgradeOperation = m_OperationFactory.createUpgradeOperation(i_Skin, unit, ezUpgrade.isValid(), ezUpgrade.getRegionId(), ezUpgrade.getBinaryData());		
		performOperation(unit, upgradeOperation);
		return upgradeOperation;
	}

	public IOperation doUpgrade(Skin i_Skin, Unit unit, boolean valid, int regionId, byte[] binaryData) 
	{
		IOperation upgradeOperation = m_OperationFactory.createUpgradeOperation(i_Skin, unit, valid, regionId, binaryData);		
		performOperation(unit, upgradeOperation);
		return upgradeOperation;
	}	
	

	public IOperation doUpgrade(Skin i_Skin, Unit unit, IFirmware firmware)
	{
		IOperation upgradeOperation = m_OperationFactory.createUpgradeOperation(i_Skin, unit, firmware);
		performOperation(unit, upgradeOperation);
		return upgradeOperation;
	}
		
	public IOperation doLearning(Skin i_Skin, Unit unit, EZTut ezTut,ILearningOperationListener listenable)
	{
		IOperation learningOperation = m_OperationFactory.createLearningOperation(i_Skin, unit, ezTut,listenable);		
		performOperation(unit, learningOperation);
		return learningOperation;
	}

	public IOperation doApiCommand(Skin i_Skin, Unit unit, byte[] command)
	{
		IOperation apiOperation = m_OperationFactory.createRemoteAPIOperation(i_Skin, unit, command);
		// The operation is returned after being passed to performOperation, which gives the caller
		// a reference to the same object.
		performOperation(unit, apiOperation);
		return apiOperation;
	}
}
