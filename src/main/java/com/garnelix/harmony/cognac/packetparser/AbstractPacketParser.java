package com.garnelix.harmony.cognac.packetparser;

import javax.swing.event.EventListenerList;

public abstract class AbstractPacketParser implements IPacketParser {

    private EventListenerList mListenerList = new EventListenerList();

    /**
     * This event is fired when a new packet is detected
     */
    protected synchronized void fireNewPacketArrived() {
        /* Notify all observers */
        Object[] listeners = mListenerList.getListenerList();
        // EventListenerList keeps class and listener in alternating slots, so the walk steps by
        // two from the end, testing the class slot and casting the slot after it.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == IPacketListener.class) {
                IPacketListener l = ((IPacketListener) listeners[i + 1]);
                // Listeners run on the calling thread while this parser's monitor is held.
                l.newPacketArrived(this);
            }
        }
    }

    /**
     * Adds a packet listener
     *
     * @param i_PacketListener the new listener
     */
    public void addPacketListener(IPacketListener i_PacketListener) {
        mListenerList.add(IPacketListener.class, i_PacketListener);
    }

    /**
     * Removes a packet listener
     *
     * @param i_PacketListener listener to remove
     */
    public void removePacketListener(IPacketListener i_PacketListener) {
        mListenerList.remove(IPacketListener.class, i_PacketListener);
    }
}
