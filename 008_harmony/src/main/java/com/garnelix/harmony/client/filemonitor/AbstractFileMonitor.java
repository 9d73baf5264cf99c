package com.garnelix.harmony.client.filemonitor;

import javax.swing.event.EventListenerList;

/**
 * Holds listeners in an EventListenerList. notifyFileFound calls them on whatever thread invokes
 * it.
 */
public abstract class AbstractFileMonitor implements IFileMonitor
{
    private EventListenerList mListenerList = new EventListenerList();
    
    /*
     * @see IFileMonitor#addFileListener(IFileListener)
     */
    public synchronized void addFileListener( IFileListener i_listener )
    {
        mListenerList.add(IFileListener.class, i_listener );
    }

    /*
     * @see IFileMonitor#removeFileListener(IFileListener)
     */
    public synchronized void removeFileListener(IFileListener i_listener)
    {
        mListenerList.remove(IFileListener.class, i_listener);
    }

    protected void notifyFileFound(String i_File)
    {
        // Guaranteed to return a non-null array
        Object[] Listeners = mListenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = Listeners.length-2; i>=0; i-=2)
        {
            // The array alternates class and listener entries, so i steps by two and i+1 holds the
            // listener.
            if (Listeners[i]==IFileListener.class)
            {
                ((IFileListener)Listeners[i+1]).fileFound(i_File);
            }
        }
    }

}
