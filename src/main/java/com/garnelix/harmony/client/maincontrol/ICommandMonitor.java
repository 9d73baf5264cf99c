package com.garnelix.harmony.client.maincontrol;

import com.garnelix.harmony.oemdata.oemskin.Skin;

/**
 * Receives exit requests, e.g. from MainActionPerformer after the user confirms.
 */
public interface ICommandMonitor {

	/**
	 * Called when the application should terminate, this is a request and not a command
	 */
	void terminateApplication(Skin i_Skin);
}
