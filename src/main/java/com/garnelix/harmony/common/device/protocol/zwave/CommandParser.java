package com.garnelix.harmony.common.device.protocol.zwave;

import com.garnelix.harmony.common.device.protocol.zwave.command.ApplicationCommandImp;
import com.garnelix.harmony.common.device.protocol.zwave.command.IdInformationImp;
import com.garnelix.harmony.common.device.protocol.zwave.command.VersionImp;
import com.garnelix.harmony.util.ByteUtil;

/**
 * Creates commands and parses responses from the Zwave module
 * <p/>
 * IMPORTANT NOTE FOR THE WHOLE PACKAGE: Everything before the payload of a command is the command id, therefore the index of the command id is 0
 * and the index of the payload is 1.
 */
public class CommandParser {
    /**
     * The offset in a request (sent by the PC to the serial module) of the command id
     */
    public static final byte ZWAVE_REQUEST_OFFSET_COMMANDID = 0;

    /**
     * The offset in a request (sent by the PC to the serial module) of the beginning of the payload of the command
     */
    public static final byte ZWAVE_REQUEST_OFFSET_PAYLOAD = ZWAVE_REQUEST_OFFSET_COMMANDID + 1;

    /**
     * The offset in the response from the serial module of the beginning of the payload of the command
     */
    public static final byte ZWAVE_RESPONSE_OFFSET_PAYLOAD = CommandParser.ZWAVE_RESPONSE_OFFSET_COMMANDID + 1;
    /**
     * ZWAVE_RESPONSE_OFFSET_PAYLOAD refers to this by qualified name before its declaration. Both
     * are compile-time constants, so the payload offset is still 1.
     */
    public static final byte ZWAVE_RESPONSE_OFFSET_COMMANDID = 0;

    public CommandParser() {
    }

    /**
     * ************************************************************************
     * Commands to send
     * *************************************************************************
     */

    /**
     * Command id of the memory.getId() command
     */
    private static final byte ZWAVE_SERIAL_COMMAND_MEMORY_GET_ID = 0x20;
    public static final byte ZWAVE_SERIAL_COMMAND_APPLICATION_COMMAND = 0x04;

    public byte[] createMemoryGetIdRequest() {
        byte[] data = createRequest(ZWAVE_SERIAL_COMMAND_MEMORY_GET_ID, 0);
        return data;
    }

    private static final byte ZWAVE_SERIAL_COMMAND_VERSION = 0x15;

    public byte[] createVersionRequest() {
        byte[] data = createRequest(ZWAVE_SERIAL_COMMAND_VERSION, 0);
        return data;
    }

    static final byte ZWAVE_SERIAL_COMMAND_SEND_DATA = 0x13;

    /**
     * Creates the serial module sendData request bytes.
     *
     * @param i_nodeId     The nodeId to send data to
     * @param i_data       The data to send to the node
     * @param i_options    The options flag for the data (options like require ACK)
     * @param i_callbackId The callbackid to use for the message
     * @return The bytes for the request
     */
    public byte[] createSendDataRequest(int i_nodeId, byte[] i_data, int i_options, int i_callbackId) {
        assert (isValidNodeId(i_nodeId));
        // Payload is node id, data length, data, options and callback id. With 3 data bytes that
        // is 1 + 1 + 3 + 1 + 1 = 7, giving an 8-byte request: [0x13, node, 3, d0, d1, d2, options,
        // callbackId].
        byte[] returnValue = createRequest(ZWAVE_SERIAL_COMMAND_SEND_DATA, 1 + 1 + i_data.length + 1 + 1);
        int payloadOffset = ZWAVE_REQUEST_OFFSET_PAYLOAD;
        returnValue[payloadOffset++] = ByteUtil.getByteFromInt(i_nodeId);
        returnValue[payloadOffset++] = ByteUtil.getByteFromInt(i_data.length);
        System.arraycopy(i_data, 0, returnValue, payloadOffset, i_data.length);
        payloadOffset += i_data.length;
        returnValue[payloadOffset++] = ByteUtil.getByteFromInt(i_options);
        // The module's callback frame carries this id right after the command id.
        returnValue[payloadOffset++] = ByteUtil.getByteFromInt(i_callbackId);
        return returnValue;
    }

    /**
     * Command id of the setLearnMode command
     */
    private static final byte ZWAVE_SERIAL_COMMAND_SET_LEARN_MODE = 0x50;

    public byte[] createSetLearnModeRequest(boolean i_enable, int i_callbackId) {
        // Layout: [0x50, enable as 0 or 1, callbackId].
        byte[] returnValue = createRequest(ZWAVE_SERIAL_COMMAND_SET_LEARN_MODE, 1 + 1);
        int payloadOffset = ZWAVE_REQUEST_OFFSET_PAYLOAD;
        returnValue[payloadOffset++] = Marker.getBooleanAsByte(i_enable);
        returnValue[payloadOffset++] = Marker.getIntAsByte(i_callbackId);
        return returnValue;
    }

    /**
     * ************************************************************************
     * Create responses
     * *************************************************************************
     */

    public IZwaveModuleSender.IdInformation createIdInformationFromResponse(byte[] i_response)
            throws IZwaveModuleSender.ZwaveModuleException {
        Marker newMarker = new Marker(i_response);
        assert (isValidResponse(newMarker, ZWAVE_SERIAL_COMMAND_MEMORY_GET_ID));
        newMarker.advanceToPayload();
        // Payload is a 4-byte value, most significant byte first, then one byte read as 0..255.
        // Java evaluates the arguments left to right, so the dword is read before the byte.
        return new IdInformationImp(newMarker.readDword(), newMarker.readByte() & 0xFF);
    }

    public IZwaveModuleSender.Version createVersionFromResponse(byte[] i_response)
            throws IZwaveModuleSender.ZwaveModuleException {
        Marker newMarker = new Marker(i_response);
        assert (isValidResponse(newMarker, ZWAVE_SERIAL_COMMAND_VERSION));
        newMarker.advanceToPayload();
        // The version byte is the 13th payload byte, index 13 of the response; the 12 bytes before
        // it are skipped.
        newMarker.advance(12);
        return new VersionImp(newMarker.readByte());
    }

    public boolean isValidSendDataResponse(byte[] i_response)
            throws IZwaveModuleSender.ZwaveModuleException {
        Marker newMarker = new Marker(i_response);
        assert (isValidResponse(newMarker, ZWAVE_SERIAL_COMMAND_SEND_DATA));
        newMarker.advanceToPayload();
        // The first payload byte must be 0 or 1; only 1 yields true.
        return newMarker.readBoolean();
    }

    /**
     * Transmit status values of the sendData callback
     */
    private static final byte TRANSMIT_COMPLETE_OK = 0x00;
    private static final byte TRANSMIT_COMPLETE_NO_ACK = 0x01;
    private static final byte TRANSMIT_COMPLETE_FAIL = 0x02;
    private static final byte TRANSMIT_ROUTING_NOT_IDLE = 0x03;

    public static boolean isValidSendDataCallbackResponse(byte[] i_data)
            throws IZwaveModuleSender.ZwaveModuleException {
        Marker newMarker = new Marker(i_data);
        // The callback frame has its command id at index 0 like a request, hence isValidRequest.
        // The callback id is at index 1 and the transmit status at index 2.
        assert (isValidRequest(newMarker, ZWAVE_SERIAL_COMMAND_SEND_DATA));
        newMarker.advanceToPayload();
        newMarker.advance(1);           // CallbackId
        byte transmitStatus = newMarker.readByte();
        if (transmitStatus == TRANSMIT_COMPLETE_OK) {
            return true;
        } else if (transmitStatus == TRANSMIT_COMPLETE_NO_ACK) {
            // NO_ACK is treated as success as well
            return true;
        }
        // TRANSMIT_COMPLETE_FAIL, TRANSMIT_ROUTING_NOT_IDLE and any unknown status yield false.
        return false;
    }

    public static void handleSendDataCallback(IZwaveModuleSendDataCallback i_callback, byte[] i_data)
            throws IZwaveModuleSender.ZwaveModuleException {
        if (isValidSendDataCallbackResponse(i_data)) {
            // The second argument is always 0 here.
            i_callback.onSendPacket(true, 0);
        } else {
            i_callback.onSendPacket(false, 0);
        }
    }

    public boolean isSuccessfulSetLearnModeCallbackResponse(byte[] i_response) {
        Marker newMarker = new Marker(i_response);
        assert (isValidRequest(newMarker, ZWAVE_SERIAL_COMMAND_SET_LEARN_MODE));
        newMarker.advanceToPayload();
        newMarker.advance(1);           // CallbackId
        return true;
    }

    public IZwaveModuleSender.ApplicationCommand createApplicationCommandFromRequest(byte[] i_request) {
        Marker newMarker = new Marker(i_request);
        assert (isValidRequest(newMarker, ZWAVE_SERIAL_COMMAND_APPLICATION_COMMAND));
        // The whole frame, command id included, is kept, so ApplicationCommandImp counts its
        // offsets from the command id at index 0.
        return new ApplicationCommandImp(i_request);
    }

    /**
     * ************************************************************************
     * Internal helper methods
     * *************************************************************************
     */

    private byte[] createRequest(int i_commandId, int i_numDataBytes) {
        // The payload starts zeroed; callers fill it from ZWAVE_REQUEST_OFFSET_PAYLOAD.
        byte[] newBytes = new byte[1 /* commandId */ + i_numDataBytes];
        newBytes[ZWAVE_REQUEST_OFFSET_COMMANDID] = ByteUtil.getByteFromInt(i_commandId);
        return newBytes;
    }

    private static boolean isValidNodeId(int i_nodeId) {
        // Node ids 1..255; 0 is rejected.
        boolean returnValue = ((i_nodeId > 0) && (i_nodeId <= 255));
        return returnValue;
    }

    private static boolean isValidResponse(Marker i_marker, int i_commandId) {
        // The byte is sign-extended before it is compared with the int, so a command id of 0x80 or
        // more would never match. All ids here are below 0x80.
        if (i_marker.get(ZWAVE_RESPONSE_OFFSET_COMMANDID) == i_commandId) {
            return true;
        }
        return false;
    }

    private static boolean isValidRequest(Marker i_marker, int i_commandId) {
        if (i_marker.get(ZWAVE_REQUEST_OFFSET_COMMANDID) == i_commandId) {
            return true;
        }
        return false;
    }

    /**
     * Maintains the current index into the data of a response and has convenience methods for reading the data and advancing the index
     */
    private static class Marker {
        public Marker(byte[] i_data) {
            assert (i_data != null);
            m_data = i_data;
            m_currentIndex = 0;
        }

        public int readDword()
                throws IZwaveModuleSender.ZwaveModuleException {
            assert ((m_currentIndex + 4) <= m_data.length);
            int returnValue = getIntFromByteArray(m_data, m_currentIndex, 4);
            m_currentIndex += 4;
            return returnValue;
        }

        public byte readByte()
                throws IZwaveModuleSender.ZwaveModuleException {
            assert ((m_currentIndex + 1) <= m_data.length);
            return m_data[m_currentIndex++];
        }

        public boolean readBoolean()
                throws IZwaveModuleSender.ZwaveModuleException {
            assert ((m_currentIndex + 1) <= m_data.length);
            assert (m_data[m_currentIndex] >= 0);
            assert (m_data[m_currentIndex] <= 1);
            return (m_data[m_currentIndex++] == 1);
        }

        /**
         * Absolute index; the cursor does not move.
         */
        public byte get(byte i_index) {
            return m_data[i_index];
        }

        public void advanceToPayload() {
            // Only valid from the start; the payload begins at index 1.
            assert (m_currentIndex == 0);
            m_currentIndex = ZWAVE_RESPONSE_OFFSET_PAYLOAD;
        }

        private final byte[] m_data;
        private int m_currentIndex = 0;

        public void advance(int i_advance) {
            assert (m_currentIndex + i_advance <= m_data.length);
            m_currentIndex += i_advance;
        }

        private static int getIntFromByteArray(byte[] i_Data, int i_Offset, int i_Length) {
            assert (i_Offset >= 0);
            assert (i_Length >= 0);
            assert (i_Data.length >= i_Offset + i_Length);
            int returnValue = 0;
            // Most significant byte first: 12 34 56 78 gives 0x12345678.
            for (int index = i_Offset; index < (i_Offset + i_Length); ++index) {
                returnValue <<= 8;
                returnValue |= ByteUtil.getIntFromByte(i_Data[index]);
            }
            return returnValue;
        }

        public static byte getBooleanAsByte(boolean i_value) {
            return i_value ? 1 : (byte) 0;
        }

        public static byte getIntAsByte(int i_value) {
            return ByteUtil.getByteFromInt(i_value);
        }
    }
}
