/*
 * Keeps IFileListener registrations for a file monitor and gives subclasses notifyFileFound to
 * pass each found file path to every registered listener.
 */
package com.garnelix.harmony.client.filemonitor;

import javax.swing.event.EventListenerList;

public abstract class AbstractFileMonitor implements IFileMonitor
{
    private EventListenerList mListenerList = new EventListenerList();
    
    public synchronized void addFileListener(IFileListener i_listener)
    {
        mListenerList.add(IFileListener.class, i_listener);
    }
    
    public synchronized void removeFileListener(IFileListener i_listener)
    {
        mListenerList.remove(IFileListener.class, i_listener);
    }
    
    protected void notifyFileFound(String i_File)
    {
          
        // The array holds class and listener pairs, so the loop steps by two from the last pair.
        // Adding or removing a listener builds a new array, so this loop runs over a snapshot.
        Object[] listeners = mListenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event.
        for (int i = listeners.length-2; i>=0; i-=2) 
        {
           if (listeners[i]==IFileListener.class) 
           {
               ((IFileListener)listeners[i+1]).fileFound(i_File);
           }            
        }
    }
}
