/*
 * Splits a stream of bytes, received one at a time, into whole packets, and queues each finished
 * packet before telling listeners. A packet is four header bytes, the fourth holding a parameter
 * count, followed by that many parameters, each a length byte plus the data it announces.
 * Listeners run on the thread calling addByte, inside both locks, and take packets in arrival
 * order through popPacket.
 */
package com.garnelix.harmony.cognac.packetparser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LTCPParser extends AbstractPacketParser {

    private static final int BUFFER_SIZE = 1500;
    private byte[] m_Buffer = new byte[BUFFER_SIZE];
    private int m_counter = 0;
    private final List m_pendingUdpPackets = Collections.synchronizedList(new ArrayList());

    /**
     * {@inheritDoc}
     */
    public void addByte(byte i_data) {

        synchronized (m_Buffer) {
            // Doubles the capacity when full, so a packet longer than the starting size is still
            // collected; the buffer never shrinks.
            if (m_counter >= m_Buffer.length) {
                byte[] newBuffer = new byte[m_Buffer.length * 2];
                System.arraycopy(m_Buffer, 0, newBuffer, 0, m_Buffer.length);
                m_Buffer = newBuffer;
            }
            m_Buffer[m_counter++] = i_data;
            // Runs after every byte, so a packet is found on the byte that completes it, and at
            // most one packet is taken per call.
            parsePackets();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void clearBuffer() {
        m_counter = 0;
    }

    private void parsePackets() {

        int index = 0;

        synchronized (m_Buffer) {
            int packetSize = 0;
            int i = 0;
            int totSize = m_counter;
            int numParameters;
            byte[] data = m_Buffer;

            // more than 3 bytes are needed to access numParameters
            if (totSize > 3) {
                // first 4 bytes are identification bytes
                packetSize = 4;
                // Read as a signed byte, so a count of zero, or one with the top bit set, leaves
                // packetSize at 4 and the packet is just the header.
                numParameters = data[index + 3]; // read number of parameters
                if (numParameters > 0) {
                    // adjust number of bytes left, to allow direct comparison against additional parameters
                    totSize -= 4;
                    index += 4;
                    while (numParameters > 0) {
                        i = parseParameter(data, index, totSize);
                        // Returning leaves m_counter and the buffer untouched, so the next byte
                        // reparses this packet from its start.
                        if (i <= 0) {
                            // couldn't parse a parameter, wait for more bytes and parse again then
                            return;
                        }
                        index += i;
                        totSize -= i;
                        numParameters--;
                        packetSize += i;
                    }
                }
            }

            if (packetSize > 0) {
                byte[] packet = new byte[packetSize];
                System.arraycopy(m_Buffer, 0, packet, 0, packetSize);
                System.arraycopy(m_Buffer, packetSize, m_Buffer, 0, m_Buffer.length - packetSize);
                m_counter -= packetSize;
                synchronized (m_pendingUdpPackets) {
                    m_pendingUdpPackets.add(packet);
                    this.fireNewPacketArrived();
                }
            }
        }
    }

    /**
     * The top two bits pick a unit for the low six bits: 00 and 10 count bytes, 01 counts 4-byte
     * units and 11 counts 512-byte units. For example, 0x45 gives 5 × 4 = 20 data bytes.
     */
    private int getParamLength(byte i_data) {
        int i = i_data & 0xC0;

        if (i == 0) {
            return i_data & 0x3F;
        } else if (i == 128) {
            return i_data & 0x3F;
        } else if (i == 64) {
            return (i_data & 0x3F) * 4;
        } else {
            return (i_data & 0x3F) * 512;
        }
    }

    private int parseParameter(byte[] data, int index, int totSize) {

        if (totSize <= 0) {
            // no byte left to read the parameter length from, return
            return 0;
        }
        byte argByte = data[index];
        int argLength = getParamLength(argByte);
        // The +1 covers the length byte itself, so 0x45 needs 21 bytes present and returns 21.
        if ((argLength + 1) > totSize) {
            // not enough bytes in buffer to parse parameter, return
            return 0;
        }
        return argLength + 1;
    }

    /**
     * {@inheritDoc}
     */
    public boolean containValidPacket() {
        return !m_pendingUdpPackets.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    public byte[] popPacket() {
        byte[] workingData = null;
        synchronized (m_pendingUdpPackets) {
            // Throws if the queue is empty, so call this only after containValidPacket or from
            // newPacketArrived.
            workingData = (byte[]) m_pendingUdpPackets.get(0);
            m_pendingUdpPackets.remove(0);
        }
        return workingData;
    }
}
