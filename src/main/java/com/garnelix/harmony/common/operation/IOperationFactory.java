/*
 * Builds IOperation instances for a skin and source unit: updates from a configuration file or hex
 * payload, upgrades from firmware or raw bytes, learning sessions with their own listener, and
 * remote API calls carrying user credentials.
 */
package com.garnelix.harmony.common.operation;

import com.garnelix.harmony.common.data.IFirmware;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.oemdata.data.EZHex;
import com.garnelix.harmony.oemdata.data.EZTut;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.oemskin.Skin;

public interface IOperationFactory
{
    public IOperation createUpdateOperation(Skin skin, Unit sourceUnit, HarmonyConfigFile endPoint);
    
    public IOperation createUpdateOperation(Skin skin, Unit sourceUnit, EZHex endPoint);
    
    public IOperation createUpgradeOperation(Skin skin, Unit sourceUnit, IFirmware firmware);
    
    /**
     * Upgrade from raw bytes instead of an IFirmware, with the transport choice and upgrade type
     * supplied by the caller.
     */
    public IOperation createUpgradeOperation(Skin skin, Unit sourceUnit, boolean useTCP, int upgradeType, byte[] data);
    
    public IOperation createLearningOperation(Skin skin, Unit sourceUnit, EZTut tut, ILearningOperationListener learningOperationListener);

    public IOperation createRemoteAPIOperation(Skin skin, Unit sourceUnit, byte[] userCredentials);

}
