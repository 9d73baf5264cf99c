/*
 * Builds the operation objects handed out through IOperationFactory. Each one is stamped with the
 * client software version and type, captured once per factory, and with a user-agent string
 * derived from the given skin's message translator. Every create method resolves that user agent
 * afresh through the service manager's skin service. It then passes the user agent, the skin and
 * the payload (config file, hex file, firmware, tutorial or raw bytes) into the matching operation
 * constructor.
 */
package com.garnelix.harmony.client.operation;

import com.garnelix.harmony.client.common.ClientSoftware;
import com.garnelix.harmony.common.data.IFirmware;
import com.garnelix.harmony.common.operation.ILearningOperationListener;
import com.garnelix.harmony.common.operation.IOperation;
import com.garnelix.harmony.common.operation.IOperationFactory;
import com.garnelix.harmony.common.operation.LearningOperation;
import com.garnelix.harmony.common.operation.RemoteAPIOperation;
import com.garnelix.harmony.common.operation.UpdateOperation;
import com.garnelix.harmony.common.operation.UpgradeOperation;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.oemdata.data.EZHex;
import com.garnelix.harmony.oemdata.data.EZTut;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService;
import com.garnelix.harmony.oemdata.oemskin.ISkinService;
import com.garnelix.harmony.oemdata.oemskin.Skin;

public class ClientOperationFactory implements IOperationFactory {

    /**
     * Captured when the factory is constructed, so every operation this factory creates reports
     * the same version and type strings.
     */
    private String m_ClientSoftwareVersion = ClientSoftware.getVersionAsString();
    private String m_ClientSoftwareType = ClientSoftware.getClientSoftwareTypeAsString();

    /**
     * Looks up the skin service from the global service manager on each call and asks it for the
     * translator tied to this skin, so the user-agent text depends on the skin's messages rather
     * than on factory state.
     */
    private String getUserAgent(Skin i_Skin) {
	ISkinService skinService = (ISkinService) ServiceManager.getInstance()
		.getService(ISkinService.class);

	IMessageTranslatorService messageService = skinService
		.getMessageTranslatorService(i_Skin);
	return ClientSoftware.generateUserAgentString(messageService);
    }

    public IOperation createUpdateOperation(Skin i_Skin, Unit i_Unit,
			HarmonyConfigFile i_newHarmonyConfig) {
	return new UpdateOperation(m_ClientSoftwareVersion, m_ClientSoftwareType,
		getUserAgent(i_Skin), i_Skin, i_newHarmonyConfig);
    }

    public IOperation createUpdateOperation(Skin i_Skin, Unit i_Unit, EZHex i_newFile) {
        return new UpdateOperation(m_ClientSoftwareVersion, m_ClientSoftwareType,
        	getUserAgent(i_Skin), i_Skin, i_newFile);
    }

    public IOperation createUpgradeOperation(Skin i_Skin, Unit i_Unit,
			IFirmware i_Firmware) {
	return new UpgradeOperation(m_ClientSoftwareVersion, m_ClientSoftwareType,
		getUserAgent(i_Skin), i_Skin, i_Firmware);
    }

    /**
     * This factory does not offer the buffer-based upgrade variant with its memory type and
     * post-processing flag; callers get UnsupportedOperationException.
     */
    @Override
    public IOperation createUpgradeOperation(Skin i_Skin, Unit i_Unit,
    										 boolean i_bDisablePostProcessing,
    										 int memoryType,
    										 byte[] pUpgradeBuffer) {
        throw new UnsupportedOperationException();
    }

    /**
     * This is the only create method that takes a callback, and the listener goes straight into
     * the operation.
     */
    public IOperation createLearningOperation(Skin i_Skin, Unit i_Unit,
	    					  EZTut i_EZTut,
			ILearningOperationListener i_LearningOperationListener) {
	return new LearningOperation(m_ClientSoftwareVersion, m_ClientSoftwareType,
		getUserAgent(i_Skin), i_Skin, i_EZTut, i_LearningOperationListener);
    }

    public IOperation createRemoteAPIOperation(Skin i_Skin, Unit unit, byte[] info) {
	return new RemoteAPIOperation(m_ClientSoftwareVersion, m_ClientSoftwareType,
		getUserAgent(i_Skin), i_Skin, info);
    }
}
