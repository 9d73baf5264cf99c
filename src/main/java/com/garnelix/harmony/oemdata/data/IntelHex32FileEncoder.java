package com.garnelix.harmony.oemdata.data;

import com.garnelix.harmony.util.ByteUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

import org.apache.log4j.Logger;

/**
 * This class can be used to write out data as an intel hex 32 file.
 * <p/>
 * The class will handle extended address records for 32-bit file addressing.
 * <p/>
 * Extended Linear Address Record
 * Extended Linear Address Records (type 04) specify bits 16-31 of the absolute
 * starting address for the subsequent type 00 records. One is written before
 * the first data record and another each time the address crosses a 64K
 * boundary. Extended Linear Address
 * Records always have the following format (where xxxx is a two-byte field
 * giving the most significant word of the absolute starting address):
 * :02000004xxxxcc
 * <p/>
 * Start Linear Address Record
 * The content of the Start Linear Address Record -- which is only meaningful
 * for 80386--32 bit Hex files -- indicates the target address at which
 * execution is to start after loading the module. The record has the following
 * format (where cccccccc is a four-byte field specifying the 32-bit address to
 * be loaded into the instruction pointer, EIP, register):
 * :04000005cccccccccc
 */

public class IntelHex32FileEncoder
{
    private static final Logger g_logger = Logger.getLogger(IntelHex32FileEncoder.class);
    private static final byte DATA_RECORD = 0x00;
    private static final byte END_OF_FILE = 0x01;
    private static final byte EXTENDED_SEGMENT_ADDRESS_RECORD = 0x02;
    private static final byte START_SEGMENT_ADDRESS_RECORD = 0x03;
    private static final byte EXTENDED_LINEAR_ADDRESS_RECORD = 0x04;
    private static final byte START_LINEAR_ADDRESS_RECORD = 0x05;

    //record offsets for data values.
    private static final int LENGTH_OFFSET = 0;
    private static final int ADDRESS_OFFSET = 1;
    private static final int TYPE_OFFSET = 3;
    private static final int DATA_OFFSET = 4;

    /**
     * Address of the first byte to be written.
     */
    private int m_Offset;
    /**
     * The size of the data
     */
    private int m_Size;

    /**
     * The data to be written out.
     */
    private byte[] m_Data;
    /**
     * flag to write out the end of file record.
     */
    private boolean m_WriteEndOfLine = true;

    /**
     * Constructs an encoder for the specified data.
     *
     * @param data the input data
     * @param offset the address of the first byte to write
     * @param size the number of bytes to write
     */
    public IntelHex32FileEncoder(byte[] data, int offset, int size)
    {
        // The array is kept, not copied, so changes made to it before encode are what gets
        // written.
        m_Data = data;
        m_Offset = offset;
        m_Size = size;
    }


    /**
     * True to write out the end of file record, false otherwise.
     *
     * @param writeEndOfLine the flag true to write the end of file record.
     */
    public void setWriteEndOfLine(boolean writeEndOfLine)
    {
        m_WriteEndOfLine = writeEndOfLine;
    }

    /**
     * @return true if the end of file record will be written out, false otherwise.
     */
    public boolean isWriteEndOfLine()
    {
        return m_WriteEndOfLine;
    }

    /**
     * Encode the file.
     *
     * @param os the output stream to write to.
     * @throws java.io.IOException   if an io exception occurs writing to the stream.
     */
    public void encode(OutputStream os) throws IOException
    {
        int currentAddress = m_Offset;
        Record record;

        // Always written first, even when the upper bits of m_Offset are zero.
        record = new Record(EXTENDED_LINEAR_ADDRESS_RECORD, currentAddress >> 16, new byte[0]); //no address for this                     
        record.writeLine(os);

        int finalAddress = m_Offset	 + m_Size;
        while (currentAddress < finalAddress) {
            byte[] data;

            // split the data into records that end on 16 byte boundaries
            int chuckSize = 16 - (currentAddress % 16);
            // The first chunk runs up to the next 16-byte boundary: from 0x1005 it holds 11 bytes,
            // and the next chunk starts at 0x1010. The last chunk is cut to what remains: with
            // finalAddress 0x1013 and currentAddress 0x1010 it holds 3 bytes.
            if ((currentAddress + chuckSize) >= finalAddress ) {
                chuckSize = finalAddress - currentAddress;
            }
            g_logger.debug("Encoding Data @ address " + currentAddress);


	        // Only checked when assertions are enabled.
	        assert (chuckSize > 0) && (chuckSize <= 16);
            data = new byte[chuckSize];

            for (int i = 0; i < chuckSize; i++) {
                // m_Data is indexed by absolute address, not by distance from m_Offset, so it must
                // hold at least m_Offset + m_Size bytes.
                data[i] =  m_Data[currentAddress + i];
            }

            record = new Record(DATA_RECORD, currentAddress, data);
            record.writeLine(os);

	        currentAddress += chuckSize;

            // Chunks always end on 16-byte boundaries and 65536 is a multiple of 16, so the
            // address can never pass a 64K boundary without landing exactly on it, and this test
            // catches every crossing. When the last chunk ends on such a boundary, one more type
            // 04 record is written just before the end record.
            if ((currentAddress % 65536) == 0)
            {
	            g_logger.debug("Encoding : Linear Address" + currentAddress);
		        //a new 64K segment starts, so write its upper 16 address bits.
			    record = new Record(EXTENDED_LINEAR_ADDRESS_RECORD, currentAddress >> 16, new byte[0]); //no address for this
	            record.writeLine(os);
            }
        }


        // With the flag false no end record is written, so more records can follow this output.
        if (m_WriteEndOfLine) {
            g_logger.debug("Encoding End of File");
            record = new Record(END_OF_FILE, 0, new byte[0]);
            record.writeLine(os);
        }
    }

    /**
     * The internal record class used for building and writing records.
     */
    public class Record
    {
        private int m_Length; // the record length
        private int m_Address; // the offset address
        private byte m_Type; // the record type
        private byte[] m_Data; //the record data

        /**
         * Constructs a record of the specified type.
         *
         * @param type    the record type.
         * @param address the offset address of the data, or the address value for address records.
         * @param data    the data to be written.
         */

        public Record(byte type, int address, byte[] data)
        {
            m_Type = type;
            switch (m_Type) {
                case DATA_RECORD:
                    m_Address = address;
                    m_Data = data;
                    m_Length = m_Data.length;
                    break;

                // The address and data arguments are ignored, so an end record is always the bytes
                // 00 0000 01 FF.
                case END_OF_FILE:
                    m_Length = 0;
                    m_Address = 0;
                    m_Data = new byte[0];
                    break;

                case EXTENDED_LINEAR_ADDRESS_RECORD:
                    m_Address = 0;
                    m_Data = ByteUtil.getBytesFromInt(address, 2, ByteOrder.BIG_ENDIAN);
                    m_Length = m_Data.length;
                    break;

                case START_LINEAR_ADDRESS_RECORD:
                    m_Address = 0;
                    m_Data = ByteUtil.getBytesFromInt(address, 4, ByteOrder.BIG_ENDIAN);
                    m_Length = m_Data.length;

                    assert m_Length == 4;
                    break;

                // Any other type leaves m_Data null, so writeLine must only be used on records of
                // the four handled types.
                default:
                    break;
            }
        }

        /**
         * Writes out the hex encoding of this record.
         *
         * @param os the stream to write to.
         * @throws java.io.IOException   if an io exception occurs writing to the
         *                               stream.
         */
        void writeLine(OutputStream os) throws IOException
        {
            // 1 length byte, 2 address bytes, 1 type byte and 1 checksum byte around the data, so
            // 16 data bytes give a 21-byte line.
            byte[] line = new byte[5 + m_Data.length];

            // Data records hold at most 16 bytes and address records 2 or 4, so the count fits in
            // one byte.
            line[LENGTH_OFFSET] = (byte) m_Length;
            // Only the low 16 bits are kept. For address 0x12345 the field holds 0x2345, and the
            // preceding type 04 record supplies 0x0001.
            writeWord(line, ADDRESS_OFFSET, m_Address);
            line[TYPE_OFFSET] = m_Type;
            System.arraycopy(m_Data, 0, line, DATA_OFFSET, m_Data.length);
            line[line.length - 1] = calculateChecksum(line);

            String lineStr = ":" + ByteUtil.getHexStringFromByteArray(line, 0, line.length) + "\r\n";
            os.write(lineStr.getBytes());
        }

        /**
         * Generates a checksum by adding all of the data in the data array and negating it.
         *
         * @param data data to calculate checksum on
         * @return checksum of data bytes
         */

        private byte calculateChecksum(byte[] data)
        {
            byte resultChecksum = 0;
            // Stops before the last element, which is the slot the checksum is written into.
            for (int i = 0; i < data.length - 1; i++) {
                resultChecksum += data[i];
            }
            // Two's complement of the byte sum, so all bytes of a line, including the checksum,
            // add up to zero mod 256. For 02 00 00 04 00 01 the sum is 07 and the checksum is F9.
            return (byte) ((-1) * resultChecksum);
        }
    }


    /**
     * Writes data to the array in big byte order.
     *
     * @param data   the array to write to.
     * @param offset the offset to begin writing.
     * @param value  the value to write.
     */
    private void writeWord(byte[] data, int offset, int value)
    {
        byte lowByte = (byte) (value & 0xFF);
        byte highByte = (byte) ((value >> 8) & 0xFF);
        data[offset + 0] = highByte;
        data[offset + 1] = lowByte;
    }
}
