package com.garnelix.harmony.client.ui;

import com.garnelix.harmony.oemdata.oemskin.Skin;

/** 
 * The UI Listener to response to events from the parent UI Manager
 */
public interface IClientUIListener
{
    /**
     * Notification to the UI listener that the client is ready to exit.
     * 
     * @param skin
     *            The skin which is currently being used.
     */
    public void clientUIExit(final Skin skin);
}
