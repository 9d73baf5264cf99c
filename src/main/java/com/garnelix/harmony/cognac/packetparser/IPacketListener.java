package com.garnelix.harmony.cognac.packetparser;

import java.util.EventListener;

/**
 * Receives the raising parser itself, so a handler can call popPacket on it.
 */
public interface IPacketListener extends EventListener {

    /**
     * This method is called after the parser detects a new packet.
     *
     * @param m_Parser The parser raising the event
     */
    void newPacketArrived(IPacketParser m_Parser);
}
