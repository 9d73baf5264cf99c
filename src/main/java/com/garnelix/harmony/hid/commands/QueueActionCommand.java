/*
 * Builds a four-byte write-misc request that queues an action, sent as a big-endian word after the
 * sub-command; the reply is a write-misc done packet.
 */
package com.garnelix.harmony.hid.commands;

import java.nio.ByteOrder;

public class QueueActionCommand extends CommonPacket
{
	public QueueActionCommand(int i_Action)
	{
		super(CommonPacket.PACKET_OUTPUT, 4);
		setCommandCode(COMMAND_WRITE_MISC);
		AddByte(COMMAND_MISC_QUEUE_ACTION);
		addWord(i_Action, ByteOrder.BIG_ENDIAN);
		setNumBytes(3);
	}
	
	public DoneResponse getResponse(byte[] data)
	{
		return new DoneResponse(data, CommonPacket.COMMAND_WRITE_MISC);
	}

}
