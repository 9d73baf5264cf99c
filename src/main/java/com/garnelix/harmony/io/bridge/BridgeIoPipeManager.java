/*
 * Builds 64-byte bridge pipes that all share one bridge channel; addDevice records device
 * identities, and GetIoPipes returns a copy of the set, first adding one pipe with zero identity
 * values if none exist.
 */
package com.garnelix.harmony.io.bridge;

import com.garnelix.harmony.io.IoPipeManager;
import com.garnelix.harmony.util.bridge.BridgeServer;
import com.garnelix.harmony.util.bridge.IBridge;

import java.util.HashSet;
import java.util.Set;

public class BridgeIoPipeManager implements IoPipeManager
{
    private final IBridge m_bridge;

    public BridgeIoPipeManager(){
        m_bridge = new BridgeServer(10000);
    }

    public BridgeIoPipeManager(final IBridge i_bridge)
    {
        m_bridge = i_bridge;
    }

    public void addDevice(int token, int vendorID, int productID, int versionNumber)
    {
        BridgeIoPipe pipe = new BridgeIoPipe(m_bridge, 64, token, vendorID, productID, versionNumber);
        mPipes.add(pipe);
    }

    private Set mPipes = new HashSet();

    public Set GetIoPipes()
    {
        Set returnValue = new HashSet();
        if (mPipes.isEmpty()){
            // This default pipe stays in the set, so later addDevice calls add pipes beside it.
            mPipes.add(new BridgeIoPipe(m_bridge, 64));
        }
        returnValue.addAll(mPipes);
        return returnValue;
    }

}
