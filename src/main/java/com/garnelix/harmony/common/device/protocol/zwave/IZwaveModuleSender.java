package com.garnelix.harmony.common.device.protocol.zwave;

import com.garnelix.harmony.common.device.protocol.tcp.Timeout;

import java.io.IOException;

/**
 * Represents an object capable of talking to the Zwave serial module
 */
public interface IZwaveModuleSender {
    /**
     * Get the name of the module.
     */
    String getName();

    void reset();

    /**
     * The receiver given here is the one whose onApplicationCommandPacket gets incoming
     * application command packets.
     */
    void setZwaveModuleReceiver(IZwaveModuleReceiver i_receiver);

    void finishTalkingToModule();

    /**
     * ID information for the module: NodeID and HomeID.
     */
    interface IdInformation {
        int getHomeId();

        String getHomeIdAsHexString();

        int getNodeId();
    }

    /**
     * Gets the HomeID and NodeID for the module.
     */
    IdInformation memoryGetId()
            throws ZwaveModuleException;

    /**
     * Version information of the module
     */
    interface Version {
        boolean isStaticController();
    }

    /**
     * Gets the version information of the module.
     */
    Version version()
            throws ZwaveModuleException;

    /**
     * Callback for receiving the data of a callback from the serial module
     */
    interface IZwaveModuleCallback {
        void onCallback(byte[] i_data);
    }

    /**
     * Synchronously sends commands to the Zwave serial module
     */
    boolean sendDataSynchronous(int i_nodeId,
                                            byte[] i_data,
                                            int i_options,
                                            Timeout i_timeout)
            throws ZwaveModuleException;

    /**
     * Sends commands to the Zwave serial module asynchronously with a callback for handling the response
     */
    boolean sendDataAsynchronous(int i_nodeId,
                                             byte[] i_data,
                                             int i_options,
                                             IZwaveModuleSendDataCallback i_callback)
            throws ZwaveModuleException;

    /**
     * Sets the learn mode on the Zwave module.
     */
    boolean setLearnMode(Timeout i_timeout)
            throws ZwaveModuleException;

    /**
     * The option values are distinct bits, so ORing ACK and LOW_POWER gives 0x3 for i_options.
     * NO_ACK is zero and sets no bit.
     */
    static public final int TRANSMIT_OPTION_NO_ACK = 0x0;
    static public final int TRANSMIT_OPTION_ACK = 0x1;
    static public final int TRANSMIT_OPTION_LOW_POWER = 0x2;

    /**
     * Inner classes
     */

    class ZwaveModuleException extends Exception {
        public ZwaveModuleException(String message) {
            super(message);
        }

        /**
         * Timeouts and other failures share one exception type and differ only by their message.
         */
        public static ZwaveModuleException newTimeoutException() {
            return new ZwaveModuleException("Timeout");
        }

        /**
         * Lets module methods surface I/O failures only as ZwaveModuleException, which is the
         * single checked type they declare.
         */
        public static ZwaveModuleException newIoException(IOException i_exception) {
            return new ZwaveModuleException(i_exception);
        }

        /**
         * Created for an IO exception
         */
        public ZwaveModuleException(IOException i_exception) {
        }

    }

    /**
     * A packet handed to IZwaveModuleReceiver, together with the node ID that sent it.
     */
    interface ApplicationCommand {
        int getSourceNodeId();

        byte[] getData();

        int getDataLength();
    }
}
