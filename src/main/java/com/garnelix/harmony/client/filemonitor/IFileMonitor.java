package com.garnelix.harmony.client.filemonitor;

/**
 * Listeners added here are called for each reported file. WaitMonitor calls them on the Swing
 * event thread.
 */
public interface IFileMonitor
{
    /**
     * Adds a listener to the file found event.
     *
     * @param   i_Listener  The listener to notify if a file is found
     */
    void addFileListener(IFileListener i_Listener);
    
    /**
     * Removes the file listener.
     *
     * @param   i_Listener  The listener to remove.
     */
    void removeFileListener(IFileListener i_Listener);
}
