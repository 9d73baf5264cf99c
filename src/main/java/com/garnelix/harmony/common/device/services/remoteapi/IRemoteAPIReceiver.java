/*
 * Callback that takes each response as a raw byte array.
 */
package com.garnelix.harmony.common.device.services.remoteapi;

public interface IRemoteAPIReceiver
{
    void onResponseReceived(byte[] i_Response );
}
