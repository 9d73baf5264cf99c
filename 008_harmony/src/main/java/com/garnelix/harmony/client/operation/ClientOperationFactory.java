package com.garnelix.harmony.client.operation;

import com.garnelix.harmony.client.common.ClientSoftware;
import com.garnelix.harmony.common.data.IFirmware;
import com.garnelix.harmony.common.operation.ILearningOperationListener;
import com.garnelix.harmony.common.operation.IOperation;
import com.garnelix.harmony.common.operation.IOperationFactory;
import com.garnelix.harmony.common.operation.LearningOperation;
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

/**
 * Default implementation of all previous operations.
 */
public class ClientOperationFactory implements IOperationFactory {
    /**
     * Client software version.
     */
    private String m_ClientSoftwareVersion = ClientSoftware.getVersionAsString();
    /**
     * Client software type.
     */
    private String m_ClientSoftwareType = ClientSoftware.getClientSoftwareTypeAsString();

    /**
     * Looks up the skin service through the ServiceManager on every call, so each operation gets
     * the User-Agent text of its own skin's message translator.
     */
    private String getUserAgent(Skin i_Skin)
    {
        // The cast assumes the service registered for ISkinService implements that interface.
        ISkinService skinService = (ISkinService) ServiceManager.getInstance().getService(ISkinService.class);
        IMessageTranslatorService messageTranslatorService = skinService.getMessageTranslatorService(i_Skin);
        String userAgent = ClientSoftware.generateUserAgentString(messageTranslatorService);
        
        return userAgent;
    }
    
    /**
     * Create an update operation from a configuration file.
     * @param i_Skin the skin that contains information about the unit to execute the update on.
     * @param i_unit the unit that is to be updated.
     * @param i_File the file that will be used to upload the configuration to the hub.
     * @return the operation implementing IOperation that will upload the configuration to the hub.
     */
    public IOperation createUpdateOperation(Skin i_Skin, Unit i_unit, HarmonyConfigFile i_File) {
        // The unit argument is not passed on; the operation is built only from the client version,
        // client type, User-Agent, skin and file.
        return new UpdateOperation(m_ClientSoftwareVersion, m_ClientSoftwareType, getUserAgent(i_Skin), i_Skin, i_File);
    }

    /**
     * Create update operation when you have data that is formatted in the
     * EZ Hex format.
     * @param i_Skin the skin that contains information about the unit to execute the update on.
     * @param i_unit the unit that is to be updated.
     * @param i_File the data that is in EZ Hex format.
     * @return the operation implementing IOperation that will upload the data to the hub.
     */
    public IOperation createUpdateOperation(Skin i_Skin, Unit i_unit, EZHex i_File) {
        // Same arguments as the configuration-file overload; only the data type differs.
        return new UpdateOperation(m_ClientSoftwareVersion, m_ClientSoftwareType, getUserAgent(i_Skin), i_Skin, i_File);
    }

    /**
     * Create upgrade of the given unit given a specific firmware.
     * @param i_Skin the skin that contains information about the unit to execute the upgrade on.
     * @param i_unit the unit that is to be upgraded.
     * @param i_Firmware the firmware image that will be uploaded to the unit.
     * @return the upgrade operation implmenting IOperation that will upgrade the given unit, if possible.
     */
    public IOperation createUpgradeOperation(Skin i_Skin, Unit i_unit, IFirmware i_Firmware) {
        // The operation only receives the skin and firmware, not the unit, so any unit check is
        // done inside the operation.
        return new UpgradeOperation(m_ClientSoftwareVersion, m_ClientSoftwareType, getUserAgent(i_Skin), i_Skin, i_Firmware);
    }

    /**
     * Not supported by this factory.
     * @throws UnsupportedOperationException always.
     */
    public IOperation createUpgradeOperation(Skin i_Skin, Unit i_unit, boolean i_Valid, int i_RegionId, byte[] i_Data) {
        throw new UnsupportedOperationException();
    }

    /**
     * Operation that will perform learning.
     * @param i_Skin skin that we are to perform the learning on.
     * @param i_unit the unit to be learned.
     * @param i_Data EZ TUT data container.
     * @param i_Listener the object to be used to listen to the progress of the learning operation.
     * @return the operation that will control the learning operation.
     */
    public IOperation createLearningOperation(Skin i_Skin, Unit i_unit, EZTut i_Data, ILearningOperationListener i_Listener) {
        // Progress of the learning run is reported to the given listener.
        return new LearningOperation(m_ClientSoftwareVersion, m_ClientSoftwareType, getUserAgent(i_Skin), i_Skin, i_Data, i_Listener);
    }
}
