package com.garnelix.harmony.cappuccino.services.devicecontrolleraction;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.device.services.devicecontrolleraction.ConfigurationVersion;
import com.garnelix.harmony.common.services.ServiceException;

/**
 * Packet for Execute Action command sent over UDP<br>
 * <pre>
 * Packet Id: 1
 * ||---------------------------------------------------||
 * ||               PACKET HEADER (2 BYTES)             ||
 * ||---------------------------------------------------||
 *
 * ||---------------------------------------------------||
 * ||         CONFIGURATION VERSION (16 BYTES)          ||
 * ||---------------------------------------------------||
 *
 * ||---------------------------------------------------||
 * ||         SEQUENCE             (1 BYTE)             ||
 * ||---------------------------------------------------||
 *
 * ||---------------------------------------------------||
 * ||         NUM ACTIONS          (1 BYTE)             ||
 * ||---------------------------------------------------||
 *
 * ||---------------------------------------------------||
 * ||         ACTION ID 1          (3 BYTE)             ||
 * ||---------------------------------------------------||
 *
 * ||---------------------------------------------------||
 * ||         ACTION ID 2          (3 BYTE)             ||
 * ||---------------------------------------------------||
 * .....
 * ||---------------------------------------------------||     
 * ||         ACTION ID N          (3 BYTE)             ||
 * ||---------------------------------------------------||
 * </pre>
 */
public class ExecuteActionCommand extends Packet {

    /**
     * The offsets follow the layout above: 2 header bytes, the 16-byte version at 2 to 17, the
     * sequence at 18, the count at 19, and 3-byte action slots from 20.
     */
    private static final int PARAMS_ACTIONS_OFFSET = 20;
    private static final int PARAMS_ACTION_SIZE = 3;
    private static final int PARAMS_SEQUENCE_OFFSET = 18;
    private static final int PARAMS_SEQUENCE_SIZE = 1;
    /**
     * 18 + 1 = 19, the byte just before the first action slot.
     */
    private static final int PARAMS_NUM_ACTIONS_OFFSET = PARAMS_SEQUENCE_OFFSET + PARAMS_SEQUENCE_SIZE;
    private static final int PARAMS_NUM_ACTIONS_SIZE = 1;
    private static final int PARAMS_VERSION_OFFSET = 2;
    private static final int PARAMS_VERSION_SIZE = 16;


    /*****************************************************************************************
     * Constructor
     ****************************************************************************************
     */
    /**
     * Create a new execute action command
     *
     * @param i_version            : configuration version to execute action on
     * @param i_sequence           : sequence number
     * @param numActions           : number of actions
     * @param actions              : actions ids
     */
    public ExecuteActionCommand(ConfigurationVersion i_version,
                                int i_sequence,
                                int numActions,
                                int[] actions) {

        // The size is the fixed 20-byte prefix plus 3 bytes per action. For example, 4 actions
        // give 20 + 12 = 32 bytes.
        super(TYPE_REQUEST,
                COMMAND_EXECUTE_ACTION,
                PARAMS_ACTIONS_OFFSET + (numActions * PARAMS_ACTION_SIZE));

        // This is checked only when assertions are enabled. Otherwise numActions decides how many
        // entries are read, and a shorter array throws ArrayIndexOutOfBoundsException.
        assert (numActions == actions.length);
        /// add the configuration version
        AddBytes(i_version.getBytes());
        // add the sequence number
        AddByte(i_sequence);
        /// add the number of actions contained, followed by the actions
        AddByte(numActions);
        for (int index = 0; index < numActions; index++) {
            // Each id takes one 3-byte slot.
            AddTriple(actions[index]);
        }
    }

    /**
     * Create a new execute action command from the raw bytes
     *
     * @param i_data : raw bytes that contain the packet
     */
    public ExecuteActionCommand(byte[] i_data) {
        // Received bytes are wrapped as they are. getNumActions keeps action reads inside the
        // packet.
        super(i_data);
    }

    /**
     * @return : action ids contained by the packet
     */
    public int[] getActions() {
        // The count comes from getNumActions, so a truncated packet yields fewer ids and never a
        // read past its end.
        int numActions = getNumActions();
        int[] actions = new int[numActions];
        for (int index = 0; index < numActions; index++) {
            actions[index] = getParam(PARAMS_ACTIONS_OFFSET + (index * PARAMS_ACTION_SIZE), PARAMS_ACTION_SIZE);
        }

        return actions;
    }

    /**
     * @return : sequence number
     */
    public int getSequence() {
        return getParam(PARAMS_SEQUENCE_OFFSET, PARAMS_SEQUENCE_SIZE);
    }

    /**
     * @return : number of actions contained by the packet
     */
    public int getNumActions() {
        // Counts the whole 3-byte slots actually present. For example, a 27-byte packet has (27 -
        // 20) / 3 = 2 slots, and a trailing partial slot is ignored.
        int available = (getRawBytes().length - PARAMS_ACTIONS_OFFSET) / PARAMS_ACTION_SIZE;
        // Packets of 22 bytes or fewer hold no full slot; integer division gives zero or a
        // negative value. This also avoids reading the count byte from a packet too short to
        // contain it.
        if (available <= 0) {
            return 0;
        }
        // The declared count is capped by the slots present. For example, a count of 5 in a
        // 27-byte packet gives 2.
        return Math.min(getParam(PARAMS_NUM_ACTIONS_OFFSET, PARAMS_NUM_ACTIONS_SIZE), available);
    }

    /**
     * @return configuration version held by the packet
     */
    public ConfigurationVersion getConfigurationVersion() throws ServiceException {
        // A ServiceException reaches the adapter, which treats it as a version mismatch.
        return new ConfigurationVersion(getBytes(PARAMS_VERSION_OFFSET, PARAMS_VERSION_SIZE));
    }
}
