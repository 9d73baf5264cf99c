/*
 * Turns UI actions into operation-manager calls. Each update, upgrade and learn request passes its
 * skin and unit straight to doUpdate, doUpgrade or doLearning and returns the IOperation it gets
 * back. Upgrade files are first wrapped in a firmware adapter type. An exit request goes to the
 * command monitor, but when an operation is still pending the user must confirm it first.
 */
package com.garnelix.harmony.client.maincontrol;

import com.garnelix.harmony.client.platform.data.FirmwareEZUpgrade;
import com.garnelix.harmony.client.platform.data.FirmwareHarmonyConfigFile;
import com.garnelix.harmony.client.ui.IUIActionPerformer;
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

public class MainActionPerformer implements IUIActionPerformer {

	private IOperationManager mOperationManager;
	private ICommandMonitor m_CommandMonitor;
	
	public MainActionPerformer( IOperationManager i_OperationManager, ICommandMonitor i_CommandMonitor) {
		mOperationManager = i_OperationManager;
		m_CommandMonitor = i_CommandMonitor;
	}
	
	public IOperation onStartUpdate( Skin i_Skin, Unit i_Unit, EZHex i_HexFile) {
		return mOperationManager.doUpdate( i_Skin,i_Unit, i_HexFile);
	}

	public IOperation onStartUpdate( Skin i_Skin, Unit i_Unit, HarmonyConfigFile i_File) {
		return mOperationManager.doUpdate( i_Skin,i_Unit, i_File);
	}

	public IOperation onStartUpgrade( Skin i_Skin, Unit i_Unit, EZUpgrade i_UpgradeFile) {
		// The EZUpgrade is wrapped in FirmwareEZUpgrade before doUpgrade sees it. The config-file
		// overload below does the same with FirmwareHarmonyConfigFile.
		return mOperationManager.doUpgrade( i_Skin,i_Unit, new FirmwareEZUpgrade( i_UpgradeFile));
	}
	
	public IOperation onStartUpgrade( Skin i_Skin, Unit i_Unit, HarmonyConfigFile i_File) {
		return mOperationManager.doUpgrade( i_Skin,i_Unit, new FirmwareHarmonyConfigFile( i_File));
	}

	public IOperation onStartLearn( Skin i_Skin, Unit i_Unit, EZTut i_ToLearn, ILearningOperationListener i_Listenable) {
		return mOperationManager.doLearning( i_Skin,i_Unit, i_ToLearn, i_Listenable);
	}

	/**
	 * The body is empty, so aborting a learn makes no call on the operation manager.
	 */
	public void onAbortLearn( Skin i_Skin, Unit i_Unit, String i_CommandName) {	
	}
	
	public void onExitApplication( Skin i_Skin) {
		if( mOperationManager.hasPendingOperation() == true ) {
			// The focused window, which may be null, becomes the dialog's parent.
			final Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow(); 
			// The message and title come from the skin's translated texts under the two given
			// keys.
			int answer = JOptionPane.showConfirmDialog( window, MessageTranslator.getText( i_Skin, "InformationProcessRunning"), MessageTranslator.getText( i_Skin, "LabelAppName"), JOptionPane.YES_NO_OPTION);
			// Any other answer, including closing the dialog, leaves the application running with
			// its operation pending.
			if( JOptionPane.YES_OPTION == answer) { 
				m_CommandMonitor.terminateApplication( i_Skin);
			}
		} else {
			// When no operation is pending, termination is requested at once without asking.
			m_CommandMonitor.terminateApplication( i_Skin);
		}
	}

}
