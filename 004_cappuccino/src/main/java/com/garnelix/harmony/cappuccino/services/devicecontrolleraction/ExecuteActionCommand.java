package com.garnelix.harmony.cappuccino.services.devicecontrolleraction;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.device.services.devicecontrolleraction.ConfigurationVersion;
import com.garnelix.harmony.common.services.ServiceException;

/**
 * Example of ExecuteCommand.
 * <PRE>
 * Version     16 bytes - the version to which this action applies
 * Sequence    Ignored - 1 byte
 * Num Actions 1 byte - how many actions this packet will address
 * Actions	   3 bytes - one of each of the actions in the current configuration.
 * </PRE>
 *
 */
public class ExecuteActionCommand extends Packet
{
    /**
     * Version occupies bytes 2 to 17, sequence byte 18 and the action count byte 19. Actions
     * follow from byte 20, three bytes each.
     */
    private static final int PARAMS_ACTIONS_OFFSET = 20;
    private static final int PARAMS_ACTION_SIZE = 3;
    private static final int PARAMS_SEQUENCE_OFFSET = 18;
    private static final int PARAMS_SEQUENCE_SIZE = 1;
    private static final int PARAMS_NUM_ACTIONS_OFFSET = 19;
    private static final int PARAMS_NUM_ACTIONS_SIZE = 1;
    private static final int PARAMS_VERSION_OFFSET = 2;
    private static final int PARAMS_VERSION_SIZE = 16;
    
	/**
	 * Constructor
	 */
	public ExecuteActionCommand(ConfigurationVersion i_version, int i_sequence, int numActions, int[] i_actions)
	{
		// The packet size is 20 plus three bytes per action, so two actions give 26 bytes.
		super(0, 1, PARAMS_ACTIONS_OFFSET + numActions * PARAMS_ACTION_SIZE);

        // The assert runs only when assertions are enabled. Without it, an array shorter than
        // numActions fails in the loop below with ArrayIndexOutOfBoundsException.
        assert(numActions == i_actions.length);
		AddBytes(i_version.getBytes());
		AddByte(i_sequence);
		AddByte(numActions);

		for(int i = 0; i < numActions; ++i)
		{
			AddTriple(i_actions[i]);
		}
	}
	
	public ExecuteActionCommand(byte[] i_data)
	{	    
	    super(i_data);
	}
	
	/**
	 * Gets the requested actions from the command.
	 * @return	The array of actions executed by this command.
	 */
	public int[] getActions()
	{
	    int packetLength = getRawBytes().length;
	    // A packet too short to hold any action yields an empty array rather than an error.
	    if(packetLength < PARAMS_ACTIONS_OFFSET) {
	        return new int[0];
	    }
	    int numActions = this.getNumActions();
	    // The count byte is capped by the bytes actually present, and a trailing partial action is
	    // ignored. For example, a 25-byte packet whose count byte says 3 gives (25 - 20) / 3 = 1
	    // action.
	    int availableActions = (packetLength - PARAMS_ACTIONS_OFFSET) / PARAMS_ACTION_SIZE;
	    if(numActions > availableActions) {
	        numActions = availableActions;
	    }
		int[] actions = new int[numActions];
		
		for(int i = 0; i < numActions; i++) {
		    actions[i] = getParam(PARAMS_ACTIONS_OFFSET + i * PARAMS_ACTION_SIZE, PARAMS_ACTION_SIZE);
		}
		return actions;
	}
	
	/**
	 * Gets the sequence number of this command.
	 * @return	The sequence number of this command.
	 */
	public int getSequence()
	{
		return getParam(PARAMS_SEQUENCE_OFFSET, PARAMS_SEQUENCE_SIZE);	
	}
	
	/**
	 * Gets the number of actions executed by this command.
	 * @return	The number of actions.
	 */
	public int getNumActions()
	{
		return getParam(PARAMS_NUM_ACTIONS_OFFSET, PARAMS_NUM_ACTIONS_SIZE);	
	}
	
	/**
	 * Returns the configuration version for which this command is valid.
	 * @return	The 16 byte configuration version.
	 */
	public ConfigurationVersion getConfigurationVersion() throws ServiceException
	{
		return new ConfigurationVersion(getBytes(PARAMS_VERSION_OFFSET, PARAMS_VERSION_SIZE));
	}
}
