/*
 * Concrete main frame; passes the UI manager and action performer unchanged to AbstractMainFrame.
 */
package com.garnelix.harmony.client.ui;

public class MainFrame extends AbstractMainFrame
{

	public MainFrame(IClientUIManager i_ClientUIManager, IUIActionPerformer i_DialogWatcher)
	{
		super(i_ClientUIManager, i_DialogWatcher);
	}

}
