/*
 * Writes a slice of a byte array as Intel HEX text records. encode first emits an extended linear
 * address record carrying the upper 16 address bits. It then emits data records of at most 16
 * bytes that end on 16-byte boundaries, repeating the extended address record each time the
 * address reaches a 64 KiB boundary. An end-of-file record follows unless it was disabled. The
 * inner Record class lays out each record's bytes, appends the checksum and writes them as ":"
 * plus hex plus CRLF.
 */
package com.garnelix.harmony.oemdata.data;

import com.garnelix.harmony.util.ByteUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

import org.apache.log4j.Logger;

public class IntelHex32FileEncoder {
	private static final Logger g_logger = Logger.getLogger(IntelHex32FileEncoder.class);

	
	private static final byte DATA_RECORD = 0x00;
	private static final byte END_OF_FILE = 0x01;
	private static final byte EXTENDED_SEGMENT_ADDRESS_RECORD = 0x02;
	private static final byte START_SEGMENT_ADDRESS_RECORD = 0x03;
	private static final byte EXTENDED_LINEAR_ADDRESS_RECORD = 0x04;
	private static final byte START_LINEAR_ADDRESS_RECORD = 0x05;
	
	private static final int LENGTH_OFFSET = 0;
	private static final int ADDRESS_OFFSET = 1;
	private static final int TYPE_OFFSET = 3;
	private static final int DATA_OFFSET = 4;
	
	
	
	/**
	 * Serves both as the start index into m_Data and as the address written out, so m_Data needs
	 * at least offset+size bytes.
	 */
	private int m_Offset;
	private int m_Size;
	
	private byte[] m_Data;
	private boolean m_WriteEndOfLine;
	
	public IntelHex32FileEncoder(byte[] data, int offset, int size) {
		m_WriteEndOfLine = true;
		m_Data = data;
		m_Offset = offset;
		m_Size = size;
	}
	
	public void setWriteEndOfLine(boolean writeEndOfLine) {
		m_WriteEndOfLine = writeEndOfLine;
	}
	
	public boolean isWriteEndOfLine() {
		return m_WriteEndOfLine;
	}
	
	public void encode(OutputStream os) throws IOException {
		Record record;
		int currentAddress = m_Offset;

		// For an offset of 0x12345, the record carries 0x0001.
		record = new Record(EXTENDED_LINEAR_ADDRESS_RECORD, currentAddress >> 16, new byte[0]);
		record.writeLine(os);
		
		int finalAddress = m_Offset + m_Size;
		// With offset 10 and size 40 (final 50), the chunks are 6, 16 and 16 bytes, then the last
		// is clamped to 2.
		while (currentAddress < finalAddress) {
			// Chunks end on 16-byte aligned boundaries.
			int chuckSize = 16 - (currentAddress % 16);
			
			if ((currentAddress+chuckSize) >= finalAddress) {
				chuckSize = finalAddress - currentAddress;
			}
			
			g_logger.debug("Encoding Data @ address "+ currentAddress);
			assert chuckSize > 0 && chuckSize <=16;
			byte[] data = new byte[chuckSize];
			for (int i = 0; i<data.length; i++) {
				data[i] = m_Data[i+currentAddress];
			}
			record = new Record(DATA_RECORD, currentAddress, data);
			record.writeLine(os);
			currentAddress += chuckSize;
			// Reaching 0x10000 emits a new extended record with data 0x0001. Data records carry
			// only the low 16 address bits, so this record supplies the upper ones.
			if ((currentAddress % 0x10000) == 0) {
				g_logger.debug("Encoding : Linear Address" + currentAddress);
				record = new Record(EXTENDED_LINEAR_ADDRESS_RECORD, currentAddress >> 16, new byte[0]);
				record.writeLine(os);
			}
			
		}
		
		// The end-of-file record is bytes 00 0000 01 with checksum FF.
		if (m_WriteEndOfLine) {
			g_logger.debug("Encoding End of File");
			record = new Record(END_OF_FILE, 0, new byte[0]);
			record.writeLine(os);
		}
	}
	
	/**
	 * Stores value big-endian and drops bits above 16; for example, 0x12345 becomes 0x23 0x45.
	 */
	private void writeWord(byte[] data, int offset, int value) {
		byte lowByte = (byte) (value & 0x00FF);
		byte highByte = (byte) ((value >> 8) & 0x00FF);
		data[offset+0] = highByte;
		data[offset+1] = lowByte;
	}

	public class Record {
		private int m_Length;
		private int m_Address;
		private byte m_Type;
		private byte[] m_Data;
		
		public Record(byte type, int address, byte[] data) {
			m_Type = type;
			
			// Only the listed types set the fields. The address argument is the record address for
			// data records, but the payload for the address records.
			switch(type) {
				case DATA_RECORD: {
					m_Address = address;
					m_Data = data;
					m_Length = data.length;
					break;
				}
				case EXTENDED_LINEAR_ADDRESS_RECORD: {
					m_Address = 0;
					m_Data = ByteUtil.getBytesFromInt(address, 2, ByteOrder.BIG_ENDIAN);
					m_Length = m_Data.length;
					break;
				}
				case START_LINEAR_ADDRESS_RECORD: {
					m_Address = 0;
					m_Data = ByteUtil.getBytesFromInt(address, 4, ByteOrder.BIG_ENDIAN);
					m_Length = m_Data.length;
					assert m_Length == 4;
					break;
				}
				case END_OF_FILE: {
					m_Length = 0;
					m_Address = 0;
					m_Data = new byte[0];
					break;
				}
			}
		}
		
		void writeLine(OutputStream os) throws IOException {
			
			// The layout is length (1 byte), address (2), type (1), data (n) and a checksum slot
			// (1), for 5+n bytes in total.
			byte[] line = new byte[DATA_OFFSET+1+m_Data.length];
			line[0] = (byte)m_Length;
			writeWord(line, ADDRESS_OFFSET, m_Address);
			line[ADDRESS_OFFSET+2] = m_Type;
			System.arraycopy(m_Data, 0, line, DATA_OFFSET, m_Data.length);
			line[line.length-1] = calculateChecksum(line);
			
			StringBuffer resultLine = new StringBuffer();
			resultLine.append(":");
			resultLine.append(ByteUtil.getHexStringFromByteArray(line, 0, line.length));
			resultLine.append("\r\n");
			os.write(resultLine.toString().getBytes());
		}

		/**
		 * Sums every byte except the last (the checksum slot) modulo 256 and negates the sum. For
		 * an extended record with data 0x0001, 02+00+00+04+00+01 = 07, giving F9.
		 */
		private byte calculateChecksum(byte[] data) {
			byte resultChecksum = 0x00;
			for (int i = 0; i<data.length-1; i++) {
				resultChecksum += data[i];
			}
			// negate
			resultChecksum = (byte)(0-resultChecksum);
			
			return resultChecksum;
		}
		
	}

}
