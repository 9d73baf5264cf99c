/*
 * Receiver for application command packets coming in from the module.
 */
package com.garnelix.harmony.common.device.protocol.zwave;

public interface IZwaveModuleReceiver {
    void onApplicationCommandPacket(IZwaveModuleSender.ApplicationCommand command);
}
