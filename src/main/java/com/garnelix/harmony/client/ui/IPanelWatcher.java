/*
 * Declares one callback, onPanelExit, with no arguments or result.
 */
package com.garnelix.harmony.client.ui;

public interface IPanelWatcher
{
	public void onPanelExit();
}
