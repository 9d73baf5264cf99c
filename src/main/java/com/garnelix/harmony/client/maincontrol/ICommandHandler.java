package com.garnelix.harmony.client.maincontrol;

/**
 * Implemented by the owning process, which runs commands from the first launch and from later
 * ones.
 */
public interface ICommandHandler {

	/**
	 * If we forward the command we will return true and so we should keep the communication alive
	 * @param i_Args the command line arguments
	 * @return true to keep the application running
	 */
	boolean runCommand ( String[] i_Args);
	
	/**
	 * Shuts the application down after runCommand has returned false.
	 */
	void terminateApp ();
}
