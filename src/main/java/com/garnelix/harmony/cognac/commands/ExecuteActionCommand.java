package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.common.device.services.devicecontrolleraction.ConfigurationVersion;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.util.ByteUtil;

import java.nio.ByteOrder;

public class ExecuteActionCommand extends Packet {
    // <10-byte
    // packet-header><configurationVersion><sequence><action><0xEE><COMMAND_ID_EXECUTE_ACTION
    // (0x01)><EOP>
    // 23 plus 4 bytes per action
    // <- COMMAND_ID_EXECUTE_ACTION
    // -> STATUS_DONE
    // This command sends a list of actions to the activity engine and executed
    // them in the
    // order that they are listed in. During execution, receiving a new execute
    // actions command
    // will cancel all of the current actions and start the new list of actions.
    //
    // Response will have one or more pairs of DEVICE_ACTION_TYPE_FINISHED/STATUS
    // parameters, depending
    // on how many actions were executed; they will be returned in the response
    // packet only after all of the actions have completed.
    //
    // Arguments
    // - configurationVersion -> The version number of the configuration data
    // - sequence -> The sequence numer of the network command
    // - action -> The action/list of actions
    //

    // 0x01 == 1 COMMAND_ID_EXECUTE_ACTION
    private static final int PARAMS_VERSION_OFFSET = 5;
    private static final int PARAMS_VERSION_SIZE = 16;

    public ExecuteActionCommand(ConfigurationVersion version, int sequence, int[] actions) {
        // The size is 23 plus 4 per action, so three actions give 35 bytes.
        super(true, COMMAND_EXECUTE_ACTION, 23 + actions.length * 4);

        // Order matters: the getters read the version as parameter 0, the sequence as parameter 1
        // and the actions from parameter 2 on.
        addBytesParameter(version.getBytes());
        addByteParameter(sequence);
        for (int i = 0; i < actions.length; i++) {
            addTripleParameter(actions[i]);
        }
    }

    public ExecuteActionCommand(byte[] rawData) {
        super(rawData);
    }

    public int getNumActions() {
        // Subtracts the version and sequence parameters, so a request built with no actions gives
        // 0.
        return getNumberOfParameters() - 2;
    }

    // actions are the triples following the version and sequence parameters
    public int[] getActions() {
        // Expects at least the version and sequence parameters. Each action is read as 3
        // big-endian bytes, so 0x01 0x02 0x03 gives 0x010203.
        byte[][] data = getAllParameters();
        int numActions = data.length - 2;
        int[] actions = new int[numActions];
        for (int i = 0; i < numActions; i++) {
            actions[i] = ByteUtil.getIntFromByteArray(data[i + 2], 0, 3, ByteOrder.BIG_ENDIAN);
        }
        return actions;
    }

    public int getSequence() {
        byte[][] data = getAllParameters();
        if (data.length > 1) {
            // Masked to 0-255, so -1 can only mean the sequence parameter is absent.
            return data[1][0] & 0xFF;
        }

        return -1;
    }

    public ConfigurationVersion getConfigurationVersion() throws ServiceException {
        // Reads the 16 version bytes starting at byte 5 of the packet.
        return new ConfigurationVersion(getBytes(PARAMS_VERSION_OFFSET, PARAMS_VERSION_SIZE));
    }
}
