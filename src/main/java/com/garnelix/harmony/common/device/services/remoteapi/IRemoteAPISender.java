/*
 * Executes raw byte commands, with a receiver set through setReceiver.
 */
package com.garnelix.harmony.common.device.services.remoteapi;

public interface IRemoteAPISender
{
    public void setReceiver(IRemoteAPIReceiver i_Receiver);
    public void executeCommand( byte[] i_Data );
}
