/*
 * Fixed-size byte buffer for building and reading device command packets. Writers append at
 * m_CurrentNumBytes, which counts filled bytes and must stay below m_size. Multi-byte values are
 * split with LO_BYTE, HI_BYTE, PAGE_BYTE and FOURTH_BYTE and written little-endian unless a
 * ByteOrder says otherwise. Readers take absolute offsets and rebuild values from GetByte the same
 * way, independent of the write position. Subclasses may resize through setSize, and clone gives a
 * copy with its own array.
 */
package com.garnelix.harmony.common.device.commands;

import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.util.ByteUtil;

import java.nio.ByteOrder;

public class IoPacket implements Cloneable {

	protected int					m_size;
	protected byte					m_buffer[];
	/**
	 * Count of bytes written so far, which is also the index of the next append.
	 */
	protected int					m_CurrentNumBytes;

	public IoPacket(int i_Size) {
		assert (i_Size > 0);
		m_size = i_Size;
		m_buffer = new byte[m_size];
		m_CurrentNumBytes = 0;
	}

	/**
	 * The wrapped array counts as fully written, so appends after this fail the capacity asserts.
	 * A null array, reachable only with assertions off, gives a one-byte buffer.
	 */
	public IoPacket(byte[] i_data) {
		// dont copy over the whole array. Just take address and size. no copying going on
		assert (null != i_data);
		assert (i_data.length > 1);

		if (null == i_data) {
			m_size = 1;
			m_buffer = new byte[1];
		} else {
			m_size = i_data.length;
			m_buffer = i_data;
		}

		m_CurrentNumBytes = m_size;
	}

	/**
	 * Replaces the buffer with one of the new size and keeps the leading bytes that fit: shrinking
	 * from 10 to 6 keeps bytes 0 to 5, and growing pads with zeros. The write count is left
	 * unchanged.
	 */
	protected void setSize(int size) {
		// being a base class, all inherited classes can change the buffer size so caution must be taken.

		//chop or append the buffer and update the size
		m_size = size;

		//make a new byte array
		byte tmp[] = new byte[size];

		// just copy over the affected amount.
		int len = Math.min(size, m_buffer.length);
		System.arraycopy(m_buffer, 0, tmp, 0, len);

		//now point to the new array of bytes
		m_buffer = tmp;
	}

	public int getNumBytes() {
		return m_CurrentNumBytes;
	}

	/**
	 * Only rewinds the write position; old bytes stay in the buffer and GetByte still reads them.
	 */
	public void clear() {
		m_CurrentNumBytes = 0;
	}

	public byte[] getRawBytes() {
		return m_buffer;
	}

	/**
	 * The assert allows the copy when it ends at or before the last slot; for instance, with size
	 * 8 and 5 bytes written, 3 more fit.
	 */
	public void AddBytes(byte[] i_bytes) {
		assert (null != m_buffer);
		assert (m_CurrentNumBytes + i_bytes.length - 1 < m_size);

		System.arraycopy(i_bytes, 0, m_buffer, m_CurrentNumBytes, i_bytes.length);
		m_CurrentNumBytes += i_bytes.length;
	}

	/**
	 * Checks the range against the buffer length, not the write count, and returns a new array
	 * holding the copied bytes.
	 */
	public byte[] getBytes(int i_offset, int i_size) throws ServiceException {
		assert (i_offset + i_size <= m_buffer.length);
		if (i_offset + i_size > m_buffer.length) {
			throw new ServiceException("ServiceExceptionInvalidParameters"); //$NON-NLS-1$
		}

		byte[] bytes = new byte[i_size];
		System.arraycopy(m_buffer, i_offset, bytes, 0, i_size);
		return bytes;
	}

	public void AddByte(byte i_Value) {
		assert (null != m_buffer);
		assert (m_CurrentNumBytes < m_size);
		m_buffer[m_CurrentNumBytes] = i_Value;
		m_CurrentNumBytes++;
	}

	public void AddByte(int i_Value) {
		assert (i_Value >= 0); // assert if not 1 byte value
		assert (i_Value <= 0xFF); // assert if not 1 byte value
		assert (null != m_buffer);
		assert (m_CurrentNumBytes < m_size);
		m_buffer[m_CurrentNumBytes] = (byte)i_Value;
		m_CurrentNumBytes++;
	}

	public void AddWord(int i_Value) {
		addWord(i_Value, ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * With little-endian order 0x1234 is written as 0x34 then 0x12; big-endian writes 0x12 then
	 * 0x34.
	 */
	public void addWord(int i_Value, ByteOrder byteOrder) {
		assert (i_Value >= 0); // assert if not 2 byte value
		assert (i_Value <= 0xFFFF); // assert if not 2 byte value

		if(ByteOrder.LITTLE_ENDIAN.equals(byteOrder))
		{
			AddByte(LO_BYTE(i_Value));
			AddByte(HI_BYTE(i_Value));
		}
		else
		{
			AddByte(HI_BYTE(i_Value));
			AddByte(LO_BYTE(i_Value));
		}
	}

	public void AddTriple(int i_Value) {
		addTriple(i_Value, ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * For 0x123456 little-endian writes 0x56, 0x34, 0x12. PAGE_BYTE does not mask, so the range
	 * assert is what keeps the top byte within 0 to 255.
	 */
	public void addTriple(int i_Value, ByteOrder byteOrder) {
		assert (i_Value >= 0); // assert if not 3 byte value
		assert (i_Value <= 0xFFFFFF); // assert if not 3 byte value

		if(ByteOrder.LITTLE_ENDIAN.equals(byteOrder))
		{
			AddByte(LO_BYTE(i_Value));
			AddByte(HI_BYTE(i_Value));
			AddByte(PAGE_BYTE(i_Value));
		}
		else
		{
			AddByte(PAGE_BYTE(i_Value));
			AddByte(HI_BYTE(i_Value));
			AddByte(LO_BYTE(i_Value));
		}
	}

	public void AddDWord(int i_value) {
		addDWord(i_value, ByteOrder.LITTLE_ENDIAN);
	}

	public void addDWord(int i_value, ByteOrder byteOrder) {
		assert (i_value >= 0); // assert if not 3 byte value
		assert (i_value <= 0xFFFFFF); // assert if not 3 byte value

		if(ByteOrder.LITTLE_ENDIAN.equals(byteOrder))
		{
			AddByte(LO_BYTE(i_value));
			AddByte(HI_BYTE(i_value));
			AddByte(PAGE_BYTE(i_value));
			AddByte(FOURTH_BYTE(i_value));
		}
		else
		{
			AddByte(FOURTH_BYTE(i_value));
			AddByte(PAGE_BYTE(i_value));
			AddByte(HI_BYTE(i_value));
			AddByte(LO_BYTE(i_value));
		}
	}

	private int FOURTH_BYTE(int i_value) {
		int ReturnValue;
		ReturnValue = i_value >> 24;
		assert (ReturnValue >= 0);
		assert (ReturnValue <= 255);
		return ReturnValue;
	}

	/**
	 * Shifts without masking, so the result is a single byte only while the input fits in 24 bits.
	 */
	private int PAGE_BYTE(int i_Value) {
		int ReturnValue;
		ReturnValue = i_Value >> 16;
		assert (ReturnValue >= 0);
		assert (ReturnValue <= 255);
		return ReturnValue;
	}

	private int HI_BYTE(int i_Value) {
		int ReturnValue;
		ReturnValue = (i_Value >> 8) & 255;
		assert (ReturnValue >= 0);
		assert (ReturnValue <= 255);
		return ReturnValue;
	}

	private int LO_BYTE(int i_Value) {
		int ReturnValue;
		ReturnValue = i_Value & 255;
		assert (ReturnValue >= 0);
		assert (ReturnValue <= 255);
		return ReturnValue;
	}

	public int getParam(int i_byteOffset, int i_size) {
		return getParam(i_byteOffset, i_size, ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Dispatches on a width of 1 to 4 bytes; any other width trips the assert, or returns 0 when
	 * assertions are off.
	 */
	public int getParam(int i_byteOffset, int i_size, ByteOrder byteOrder) {
		assert (i_size < 5);

		switch (i_size) {
			case 1:
				return GetByte(i_byteOffset);
			case 2:
				return getWordAtByteOffset(i_byteOffset, byteOrder);
			case 3:
				return getTripleAtByteOffset(i_byteOffset, byteOrder);
			case 4:
				return getDWordAtByteOffset(i_byteOffset, byteOrder);
		}

		assert false;
		return 0;
	}

	/**
	 * Offsets at or beyond m_size read as 0 rather than throwing, and the multi-byte readers below
	 * behave the same way.
	 */
	public int GetByte(int i_ByteOffset) {
		assert (null != m_buffer);
		assert (i_ByteOffset < m_size);

		if (i_ByteOffset >= m_size) {
			return 0;
		}

		int b = ByteUtil.getIntFromByte(m_buffer[i_ByteOffset]);
		return b;
	}

	public int GetWordAtByteOffset(int i_ByteOffset) {
		return getWordAtByteOffset(i_ByteOffset, ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * The byte at the offset is the low byte in little-endian order and the high byte otherwise:
	 * bytes 0x34, 0x12 read as 0x1234 little-endian and 0x3412 big-endian.
	 */
	public int getWordAtByteOffset(int i_ByteOffset, ByteOrder byteOrder) {
		int ReturnValue;
		if(ByteOrder.LITTLE_ENDIAN.equals(byteOrder))
		{
			ReturnValue = GetByte(i_ByteOffset + 1) << 8;
			ReturnValue += GetByte(i_ByteOffset);
		}
		else
		{
			ReturnValue = GetByte(i_ByteOffset + 1);
			ReturnValue += GetByte(i_ByteOffset) << 8;
		}

		return ReturnValue;
	}

	public int GetTripleAtByteOffset(int i_byteOffset) {
		return getTripleAtByteOffset(i_byteOffset, ByteOrder.LITTLE_ENDIAN);
	}

	public int getTripleAtByteOffset(int i_byteOffset, ByteOrder byteOrder) {
		int returnValue;
		if(ByteOrder.LITTLE_ENDIAN.equals(byteOrder))
		{
			returnValue = GetByte(i_byteOffset + 2) << 16;
			returnValue += GetByte(i_byteOffset + 1) << 8;
			returnValue += GetByte(i_byteOffset);
		}
		else
		{
			returnValue = GetByte(i_byteOffset + 2);
			returnValue += GetByte(i_byteOffset + 1) << 8;
			returnValue += GetByte(i_byteOffset) << 16;
		}
		return returnValue;
	}

	public int GetDWordAtByteOffset(int i_byteOffset) {
		return getDWordAtByteOffset(i_byteOffset, ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Uses the same pattern with four bytes: the byte at the offset is least significant in
	 * little-endian order and most significant otherwise.
	 */
	public int getDWordAtByteOffset(int i_byteOffset, ByteOrder byteOrder) {
		int returnValue;
		if(ByteOrder.LITTLE_ENDIAN.equals(byteOrder))
		{
			returnValue = GetByte(i_byteOffset + 3) << 24;
			returnValue += GetByte(i_byteOffset + 2) << 16;
			returnValue += GetByte(i_byteOffset + 1) << 8;
			returnValue += GetByte(i_byteOffset);
		}
		else
		{
			returnValue = GetByte(i_byteOffset + 3);
			returnValue += GetByte(i_byteOffset + 2) << 8;
			returnValue += GetByte(i_byteOffset + 1) << 16;
			returnValue += GetByte(i_byteOffset) << 24;
		}
		return returnValue;
	}

	/**
	 * Allocates a fresh array of the same length and fills it from this buffer, so the clone does
	 * not share the original array. Size and write count carry over through super.clone.
	 */
	public Object clone() {
		try {
			IoPacket clone = (IoPacket)super.clone();
			clone.m_buffer = new byte[m_buffer.length];
			ByteUtil.copyMemoryPortion(clone.m_buffer, 0, m_buffer, 0, m_buffer.length);
			return clone;
		} catch (CloneNotSupportedException e) {
			// This should never happen since we are Cloneable
			throw new InternalError();
		}
	}

}
