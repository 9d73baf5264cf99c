package com.garnelix.harmony.cognac.services;

import com.garnelix.harmony.cognac.commands.Packet;
import com.garnelix.harmony.common.services.IService;

/**
 * Service shared by all TCP device support:
 * Shouldn't be used directly but offers a knowledge of the TCP send method
 */
public interface ITcpService extends IService {

    /**
     * Tries to handle a received packet
     *
     * @param i_packet the received packet
     * @return true if the packet was handled
     */
    boolean attemptToHandlePacket(Packet i_packet);
}
