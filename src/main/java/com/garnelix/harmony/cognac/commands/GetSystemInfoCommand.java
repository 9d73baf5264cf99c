package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.common.device.services.system.SystemInfo;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.util.ByteUtil;

import java.nio.ByteOrder;

public class GetSystemInfoCommand extends Packet {
    // <10-byte packet-header><0xEE><COMMAND_ID_GET_SYSTEM_INFO (0x61)><EOP>
    // 4 bytes
    //
    // <- COMMAND_ID_GET_SYSTEM_INFO
    // -> distributor, product, hardwareVersion, firmwareVersion, firmwareType, skin, boardRevision
    //
    //All fields are 16 bit unsigned ints except for firmwareType which is 8 bit
    //
    //Arguments
    //- USB.Vendor -> USB vendor ID, for simulator: 0xFFFF
    //- USB.Product -> USB product ID, for simulator: 0xFFFF
    //- Hardware.Type -> ProductType (see 4.2.2 7DB), for simulator: 0xFFFF
    //- Firmware.Major -> Firmware version major number, for simulator: 0xFFFF
    //- Firmware.Minor -> Firmware version minor number, for simulator: 0xFFFF. As major ver.num. and minor ver.num. are 16 bits the Major ver.num. should be shifted left 8 bits and ored with the Minor ver.num. to get the complete version number.
    //- Firmware.Type -> Firmware type (see Firmware Building 7DB), for simulator: 0xFFFF
    //- Product.Skin -> 16 bit product skin, for Simulator: 0x0001
    //- BoardRevision -> 16 bit MSB = major number, 16 bit LSB is minor revision
    //
    //Notes:
    //If the command is sent via UDP, the fields will be formatted in little endian order.
    //If the command is sent via TCP, the fields will be formatted in big endian order.


    public GetSystemInfoCommand() {
        super(true, COMMAND_GET_SYSTEM_INFO, NUM_PARAMETERS_OFFSET);
    }

    public GetSystemInfoCommand(byte[] rawData) {
        super(rawData);
    }

    public boolean isValidResponse() {
        // Requires all eight fields. getSystemInfo checks only the count, not the command ID.
        return this.isResponse() && this.getCommandId() == COMMAND_GET_SYSTEM_INFO && this.getAllParameters().length == 8;
    }

    public SystemInfo getSystemInfo() throws ServiceException {
        if (this.isResponse()) {
            byte[][] params = this.getAllParameters();
            if (params.length == 8) {
                // Every field is decoded big-endian, the byte order the note above gives for TCP.
                // For example, bytes 0x04 0x6D read as 0x046D.
                int distributorId = ByteUtil.getIntFromByteArray(params[0], 0, 2, ByteOrder.BIG_ENDIAN);
                int productId = ByteUtil.getIntFromByteArray(params[1], 0, 2, ByteOrder.BIG_ENDIAN);
                int productType = ByteUtil.getIntFromByteArray(params[2], 0, 2, ByteOrder.BIG_ENDIAN);
                int firmwareMajor = ByteUtil.getIntFromByteArray(params[3], 0, 2, ByteOrder.BIG_ENDIAN);
                int firmwareMinor = ByteUtil.getIntFromByteArray(params[4], 0, 2, ByteOrder.BIG_ENDIAN);
                // firmwareType is the only one-byte field, and every other field takes two bytes.
                int firmwareType = ByteUtil.getIntFromByteArray(params[5], 0, 1, ByteOrder.BIG_ENDIAN);
                int skinId = ByteUtil.getIntFromByteArray(params[6], 0, 2, ByteOrder.BIG_ENDIAN);
                int boardRevision = ByteUtil.getIntFromByteArray(params[7], 0, 2, ByteOrder.BIG_ENDIAN);
                // display width and height are not part of this response and are set to -1
                return new SystemInfo(distributorId, productId, productType, firmwareMajor,
                        firmwareMinor, firmwareType, skinId, boardRevision, -1, -1);
            }
        }
        // Unlike the other getters in these commands, failure throws instead of returning a
        // default value.
        throw new ServiceException("Get SystemInfo failed");
    }
}
