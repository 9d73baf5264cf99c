package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.common.device.services.devicecontrolleraction.ConfigurationVersion;

public class ExecuteRepeatedActionCommand extends Packet {
    // <10-byte
    // packet-header><configurationVersion><action><timeout><0xEE><COMMAND_ID_EXECUTE_REPEATED_ACTION
    // (0x02)><EOP>
    // (28 bytes)
    //
    // <- COMMAND_ID_EXECUTE_REPEATED_ACTION
    // -> STATUS_DONE
    // The BT MESSEDGE_START (0x0001) message with the appropriate datavalues
    // contains a handle.
    // This handle needs to be saved off. When stopping the message later on, the
    // handle is required.
    // This command is used for scheduling an action for a longer period of time
    // than the
    // transfer buffer can handle on its own.
    //
    // Arguments:
    // - configurationVersion -> The version number of the configuration data
    // - action -> The action to send repeatedly
    // - timeout -> The number of 100ms ticks to do the action. A value of
    // zero implies
    // forever only to be used for testing purposes.
    //

    // 0x02 == 2 COMMAND_ID_EXECUTE_REPEATED_ACTION

    public ExecuteRepeatedActionCommand(int action, ConfigurationVersion version, int timeout) {
        // Fixed at 28 bytes: the version, a 3-byte action and a word timeout.
        super(true, COMMAND_EXECUTE_REPEATED_ACTION, 28);

        this.addBytesParameter(version.getBytes());
        this.addTripleParameter(action);
        // The timeout counts 100 ms ticks, so 50 runs the action for 5 seconds. A value of 0 sets
        // no limit.
        this.addWordParameter(timeout);
    }
}
