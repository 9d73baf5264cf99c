package com.garnelix.harmony.cognac.packetparser;

import javax.swing.event.EventListenerList;

/**
 * This class provides the basic functionality of an Ltcp base packet parser.
 * These parsers parse through all the different kind of input bytes (RF wire,
 * USB TCP) for valid Ltcp packets. Specifically the parser takes a raw packets
 * and attempt to return individual Ltcp packets for its consumer, these
 * consumers are called PacketListeners. This class is abstract and it provides
 * common functionality for its subclasses which handle the exact details of how
 * to parse a packet
 */
public abstract class AbstractPacketParser implements IPacketParser {
    /**
     * properly initialize the listener list - allows for easy follow on event
     * notification
     */
    private EventListenerList mListenerList = new EventListenerList();

    /**
     * Alert all the listeners that a new packet has arrived
     */
    protected synchronized void fireNewPacketArrived() {
        // The array holds pairs of (listener class, listener). Starting at length - 2 and stepping
        // by 2 lands on each class slot, so listeners added later are told first. The method is
        // synchronized, so each listener runs while holding this parser's monitor.
        Object[] listeners = mListenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            // This is an identity check, so only entries registered under exactly
            // IPacketListener.class are notified.
            if (listeners[i] == IPacketListener.class) {
                ((IPacketListener) listeners[i + 1]).newPacketArrived(this);
            }
        }
    }

    /**
     * add a listener to receive Packet events
     * 
     * @param i_listener
     *            the new listener
     */
    public void addPacketListener(IPacketListener i_listener) {
        mListenerList.add(IPacketListener.class, i_listener);
    }

    /**
     * remove a listener from receiving Packet Events.
     * 
     * @param i_listener
     *            the listener to remove
     */
    public void removePacketListener(IPacketListener i_listener) {
        mListenerList.remove(IPacketListener.class, i_listener);
    }

}
