/*
 * Wraps a received packet and checks that it is a done packet whose byte 1 matches the command
 * code the caller expected to be acknowledged.
 */
package com.garnelix.harmony.hid.commands;

public class DoneResponse extends CommonPacket
{
    private int m_ExpectedDoneType;

    public DoneResponse(byte[] data, int i_DoneType)
    {
        super(data);
        m_ExpectedDoneType = i_DoneType;
    }
	public boolean isDone()
	{
        if(getCommandCode() == CommonPacket.COMMAND_DONE
           && getDoneType() == m_ExpectedDoneType)
            return true;
        return false;
	}

	public int getDoneType()
	{
		assert(getCommandCode() == CommonPacket.COMMAND_DONE);
		return GetByte(1);
	}
}
