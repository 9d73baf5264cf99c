package com.garnelix.harmony.cognac.packetparser;

/**
 * Bus bytes arrive one at a time through addByte. Once a packet is detected, listeners are
 * notified, and popPacket returns the detected packet's bytes.
 */
public interface IPacketParser {

    /**
     * Adds a received byte
     *
     * @param i_data a byte on the bus
     */
    void addByte(byte i_data);

    /**
     * Clears the buffer
     */
    void clearBuffer();

    /**
     * Checks if a packet has been detected
     *
     * @return true if we have a packet
     */
    boolean containValidPacket();

    /**
     * Gets the next packet of bytes
     *
     * @return a byte array with the buffer
     */
    byte[] popPacket();

    /**
     * Adds a packet listener
     *
     * @param i_PacketListener the new listener
     */
    void addPacketListener(IPacketListener i_PacketListener);

    /**
     * Removes a packet listener
     *
     * @param i_PacketListener listener to remove
     */
    void removePacketListener(IPacketListener i_PacketListener);
}
