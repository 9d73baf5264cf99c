/*
 * Turns Intel hex text read from a stream into one contiguous binary image. parse() reads lines
 * until the end-of-file record and decodes each into a Record. Each Record checks its own length
 * and checksum and resolves its absolute address from the extended segment or linear address state
 * kept on the outer object, so records must be decoded in file order. Data records are kept, their
 * overall address span sizes a buffer prefilled with 0xFF, and each record copies its payload in
 * at its address minus the lowest start address. getByteBuffer() returns null until parse()
 * succeeds.
 */
package com.garnelix.harmony.oemdata.data;

import com.garnelix.harmony.common.services.LocalizedException;
import com.garnelix.harmony.util.ByteUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An IntelHex32File instance can read and parse an Intel Hex 32 Bit file via an InputStream and then provide the
 * <i>generated</i> binary file image as a ByteBuffer. Call {@link #parse()} first, then {@link #getByteBuffer()}.
 * Bytes not covered by any data record are filled with 0xFF.
 */
public class IntelHex32File
{
	/**
	 * Record type codes as found in the type byte; types 3 and 5 are decoded but have no effect on
	 * the image.
	 */
	private static final byte DATA_RECORD = 0;
	private static final byte END_OF_FILE = 1;
	private static final byte EXTENDED_SEGMENT_ADDRESS_RECORD = 2;
	private static final byte START_SEGMENT_ADDRESS_RECORD = 3;
	private static final byte EXTENDED_LINEAR_ADDRESS_RECORD = 4;
	private static final byte START_LINEAR_ADDRESS_RECORD = 5;

	/**
	 * Indexes into the decoded record bytes once the leading colon is dropped: one length byte, a
	 * two-byte big-endian address, one type byte, then the data, with the checksum as the last
	 * byte.
	 */
	private static final int LENGTH_OFFSET = 0;
	private static final int ADDRESS_OFFSET = 1;
	private static final int TYPE_OFFSET = 3;
	private static final int DATA_OFFSET = 4;

	private InputStream m_InputStream;
	private ByteBuffer m_ByteBuffer;
	/**
	 * Address extensions set by type 2 or type 4 records and applied to every later data record;
	 * -1 means none is active, and setting one clears the other.
	 */
	private int m_SegmentAddress = -1;
	private int m_LinearAddress = -1;
	private int m_CurrentLine;

	public IntelHex32File(InputStream i_InputStream)
	{
		m_InputStream = i_InputStream;
	}

	/**
	 * The counter only advances after a line parses, so after a RecordException this gives the
	 * 1-based number of the line that failed.
	 */
	public int getCurrentLine()
	{
		return m_CurrentLine + 1;
	}

	public ByteBuffer getByteBuffer()
	{
		return m_ByteBuffer;
	}

	public void parse() throws IOException, RecordException
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(m_InputStream));

		List recordList = generateRecordList(br);
		// min and max track the lowest start and the highest exclusive end over all data records;
		// with no data records both stay -1 and the image is empty.
		long min = -1;
		long max = -1;
		boolean first = true;

		for(Iterator it = recordList.iterator(); it.hasNext();)
		{
			Record record = (Record) it.next();
			long startAddress = record.getStartAddress();
			long endAddress = record.getEndAddress();
			if(first)
			{
				min = startAddress;
				max = endAddress;
				first = false;
			}
			else
			{
				if(startAddress < min)
					min = startAddress;
				if(endAddress > max)
					max = endAddress;
			}
		}
		long offset = min;
		// Example: records at 0x100 with 16 bytes and at 0x200 with 8 bytes give min 0x100, max
		// 0x208 and a 0x108-byte image.
		long capacity = (max - min);

		if(capacity > Integer.MAX_VALUE)
			throw new RecordException("RecordExceptionDataTooBig");

		ByteBuffer bb = fillByteBuffer(recordList, offset, (int) capacity);
		m_ByteBuffer = bb;
	}

	private List generateRecordList(BufferedReader br) throws IOException, RecordException
	{
		// Go through every single line
		boolean hasEndOfFile = false;
		m_CurrentLine = 0;
		List recordList = new ArrayList();
		// Lines after the end-of-file record are never read, and reaching the end of the stream
		// without one is rejected.
		String line = br.readLine();
		while(line != null)
		{
			Record record = parseLine(line);
			line = br.readLine();
			m_CurrentLine++;
			if(record != null)
			{
				if(record.getType() == END_OF_FILE)
				{
					hasEndOfFile = true;
					break;
				}
				else if(record.getType() == DATA_RECORD)
					recordList.add(record);
			}
		}
		if(hasEndOfFile == false)
			throw new RecordException("RecordExceptionInvalidFormat");

		return recordList;
	}

	private Record parseLine(String line) throws RecordException
	{
		// Eleven characters is the shortest record: the colon, two hex digits each for length,
		// type and checksum, and four for the address. Blank lines fail here too.
		if(line == null || line.length() < 11)
			throw new RecordException("RecordExceptionInvalidRecordFormat");
		else
		{
			if(line.charAt(0) == ':')
			{
				Record record = new Record(line.substring(1));
				record.parse();
				return record;
			}
			else
				throw new RecordException("RecordExceptionInvalidRecordFormat");
		}
	}

	private ByteBuffer fillByteBuffer(List recordList, long offset, int capacity)
	{
		ByteBuffer bb = ByteBuffer.allocate(capacity);

		// Absolute puts fill the gaps with 0xFF without moving the position; writeData then sets
		// the position relative to offset, so the position is left after the last record written.
		for(int i = 0; i < capacity; i++)
			bb.put(i, (byte) 0xFF);

		// Fill the buffer with the data of the records
		for(Iterator it = recordList.iterator(); it.hasNext();)
		{
			Record record = (Record) it.next();
			record.writeData(offset, bb);
		}
		return bb;
	}

	public class Record
	{
		private String m_Line;
		private int m_Length;
		private long m_Address;
		private byte m_Type;
		private byte[] m_Data;

		public Record(String line)
		{
			m_Line = line;
		}

		public byte getType()
		{
			return m_Type;
		}

		public long getStartAddress()
		{
			return m_Address;
		}

		public long getEndAddress()
		{
			return m_Address + m_Length;
		}

		/**
		 * A record with length N must decode to N + 5 bytes, and all its bytes must sum to zero.
		 * Length and type are stored before these checks run.
		 */
		public void parse() throws RecordException
		{
			byte[] bytes = ByteUtil.getBytesFromHexString(m_Line);
			int length = bytes[LENGTH_OFFSET] & 0xFF;
			byte type = bytes[TYPE_OFFSET];
			m_Data = bytes;
			m_Length = length;
			m_Type = type;

			// Check for valid length
			if(length != (bytes.length - 5))
				throw new RecordException("RecordExceptionInvalidLength");

			// Check for valid checksum
			if(!hasValidChecksum(bytes))
				throw new RecordException("RecordExceptionInvalidChecksum");

			// Switch by type
			switch (type)
			{
			case DATA_RECORD:
				{
					// Example: linear extension 0x0800 with field 0x1234 gives 0x08001234. Segment
					// 0x1000 with field 0x0010 gives 0x10000 + 0x10 = 0x10010. Only one extension
					// is active at a time.
					m_Address = ByteUtil.getIntFromByteArray(bytes, ADDRESS_OFFSET, 2, ByteOrder.BIG_ENDIAN);
					if(m_LinearAddress != -1)
						m_Address = ((long) m_LinearAddress << 16) | (m_Address & 0xFFFF);
					if(m_SegmentAddress != -1)
						m_Address = ((long) m_SegmentAddress << 4) + (m_Address & 0xFFFF);
					break;
				}
			case END_OF_FILE:
				{
					// Nothing to do.
					break;
				}
			case EXTENDED_SEGMENT_ADDRESS_RECORD:
				{
					// Set segment address
					m_SegmentAddress = ByteUtil.getIntFromByteArray(bytes, DATA_OFFSET, m_Length, ByteOrder.BIG_ENDIAN);
					m_LinearAddress = -1;
					break;
				}
			case START_SEGMENT_ADDRESS_RECORD:
				{
					// Start address is not used for the generated image
					break;
				}
			case EXTENDED_LINEAR_ADDRESS_RECORD:
				{
					// Set the linear address
					m_SegmentAddress = -1;
					m_LinearAddress = ByteUtil.getIntFromByteArray(bytes, DATA_OFFSET, m_Length, ByteOrder.BIG_ENDIAN);
					break;
				}
			case START_LINEAR_ADDRESS_RECORD:
				{
					// Start address is not used for the generated image
					break;
				}
			}
		}

		public void writeData(long offset, ByteBuffer buffer)
		{
			buffer.position((int) (m_Address - offset));
			buffer.put(m_Data, DATA_OFFSET, m_Length);
		}

		private boolean hasValidChecksum(byte[] data)
		{
			// The sum wraps as a byte, which is modulo 256, so a valid record including its
			// checksum byte totals zero.
			byte resultChecksum = 0;
			for(int i = 0; i < data.length; i++)
				resultChecksum += data[i];

			if(resultChecksum == 0)
				return true;
			else
				return false;
		}
	}

	/**
	 * Carries a message key, such as RecordExceptionInvalidChecksum, plus optional parameters for
	 * LocalizedException.
	 */
	public static class RecordException extends LocalizedException
	{
		public RecordException(String key)
		{
			super(key);
		}

		public RecordException(String key, Object[] parameters)
		{
			super(key, parameters);
		}
	}
}
