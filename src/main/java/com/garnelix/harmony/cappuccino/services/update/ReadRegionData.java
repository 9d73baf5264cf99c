package com.garnelix.harmony.cappuccino.services.update;

import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.util.ByteUtil;

public class ReadRegionData extends Packet {
	public ReadRegionData(byte[] i_data) {
		super(i_data);
	}
	
	/**
	 * The payload starts at offset 2, so the two header bytes are left out of the returned array.
	 */
	public byte[] getData() {
		// we are assuming we know the layout of the packet data
		// where the first two bytes are 
		// 1 - command type
		// 2 - status
		return ByteUtil.getByteArraySubset( getRawBytes(), 2, m_size - 2 );
	}
}
