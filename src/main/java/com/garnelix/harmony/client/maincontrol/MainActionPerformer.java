/*
 * Carries out the user interface's actions by delegating them to an IOperationManager. Each start
 * action returns the IOperation the manager creates for that skin and unit. Firmware upgrades wrap
 * the EZUpgrade or HarmonyConfigFile in the matching Firmware adapter first. Exit goes through an
 * ICommandMonitor, and asks the user to confirm if an operation is still pending. Aborting
 * learning does nothing here.
 */
package com.garnelix.harmony.client.maincontrol;

import com.garnelix.harmony.client.ui.IUIActionPerformer;
import com.garnelix.harmony.common.data.FirmwareEZUpgrade;
import com.garnelix.harmony.common.data.FirmwareHarmonyConfigFile;
import com.garnelix.harmony.common.operation.ILearningOperationListener;
import com.garnelix.harmony.common.operation.IOperation;
import com.garnelix.harmony.common.operation.IOperationManager;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.oemdata.data.EZHex;
import com.garnelix.harmony.oemdata.data.EZTut;
import com.garnelix.harmony.oemdata.data.EZUpgrade;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JOptionPane;

// Maps IUIActionPerformer to an IOperationManager.
public class MainActionPerformer implements IUIActionPerformer
{
	private IOperationManager mOperationManager;
	/**
	 * Receives terminateApplication when the user exits.
	 */
	private ICommandMonitor m_CommandMonitor;
	
	public MainActionPerformer(
			IOperationManager operationManager, 
			ICommandMonitor i_CommandMonitor)
	{
		mOperationManager = operationManager;
		m_CommandMonitor = i_CommandMonitor;
	}
	
	public IOperation onStartUpdate(Skin i_Skin, Unit unit, EZHex ezHex) 
	{
		return mOperationManager.doUpdate(i_Skin, unit, ezHex);
	}
	
	public IOperation onStartUpdate(Skin i_Skin, Unit unit, HarmonyConfigFile file) 
	{
		return mOperationManager.doUpdate(i_Skin, unit, file);
	}
	
	public IOperation onStartUpgrade(Skin i_Skin, Unit unit, EZUpgrade ezUpgrade) 
	{
		// The upgrade is wrapped in FirmwareEZUpgrade, while the update for the same unit passes
		// the raw data.
		return mOperationManager.doUpgrade(i_Skin, unit, new FirmwareEZUpgrade(ezUpgrade));		
	}
	
	public IOperation onStartUpgrade(Skin i_Skin, Unit unit, HarmonyConfigFile file) 
	{
		return mOperationManager.doUpgrade(i_Skin, unit, new FirmwareHarmonyConfigFile(file));
	}

	public IOperation onStartLearn(Skin i_Skin, Unit unit, EZTut ezTut, ILearningOperationListener listenable) 
	{
		return mOperationManager.doLearning(i_Skin, unit, ezTut,listenable);	
	}
	
	/**
	 * Does nothing, so the learning operation from onStartLearn is not stopped by this call.
	 */
	public void onAbortLearn(Skin i_Skin, Unit unit, String commandName) 
	{
	}

	// Exit Application
	public void onExitApplication(Skin i_Skin)
	{
		// With no pending operation, the application exits at once without asking.
		if(mOperationManager.hasPendingOperation())
		{
			// The focused window may be null, in which case JOptionPane centres the dialog on a
			// default frame.
			Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
			int result = JOptionPane.showConfirmDialog(window, 
					MessageTranslator.getText(i_Skin,"InformationProcessRunning"), 
					MessageTranslator.getText(i_Skin,"LabelAppName"), 
					JOptionPane.YES_NO_OPTION);
			
			// Answering No or closing the dialog leaves the application and its pending operation
			// running.
			if(JOptionPane.YES_OPTION == result)
			{
				m_CommandMonitor.terminateApplication(i_Skin);
			}
		}
		else
		{
			m_CommandMonitor.terminateApplication(i_Skin);
		}
	}

	@Override
	public IOperation onStartApiCommand(Skin skin, Unit unit, byte[] cmd)
	{
		// Passes the raw command bytes on unchanged.
		return mOperationManager.doApiCommand(skin, unit, cmd);
	}

}
