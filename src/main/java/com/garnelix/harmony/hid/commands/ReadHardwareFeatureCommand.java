/*
 * Builds a four-byte read-misc hardware-feature request that carries a big-endian word detail; the
 * reply is parsed as HardwareFeatureData.
 */
package com.garnelix.harmony.hid.commands;

import java.nio.ByteOrder;

public class ReadHardwareFeatureCommand extends CommonPacket
{
	public ReadHardwareFeatureCommand(int miscDetail)
	{
		super(PACKET_OUTPUT, 4);
		setCommandCode(COMMAND_READ_MISC);
		AddByte(COMMAND_MISC_HARDWARE_FEATURE);
		addWord(miscDetail, ByteOrder.BIG_ENDIAN);
		setNumBytes(3);
	}
	public HardwareFeatureData getResponse(byte[] data)
	{
		return new HardwareFeatureData(data);
	}
}
