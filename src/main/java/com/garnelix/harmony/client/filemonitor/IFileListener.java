package com.garnelix.harmony.client.filemonitor;

import java.util.EventListener;

/**
 * Receives a path string, which the filters pass unchanged to their delegate.
 */
public interface IFileListener extends EventListener
{
    /**
     * Called when a file is found
     *
     * @param    i_Filename          Filename
     *
     */
    void fileFound(String i_Filename);
}
