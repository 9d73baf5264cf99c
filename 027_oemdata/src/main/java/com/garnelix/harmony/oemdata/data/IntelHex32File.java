package com.garnelix.harmony.oemdata.data;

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
 * Class to parse a Intel hex 32 file data and create a byte buffer.
 */
public class IntelHex32File {

    // Private constants
    private static final byte   DATA_RECORD                    = 0x00;

    private static final byte   END_OF_FILE                    = 0x01;

    private static final byte   EXTENDED_SEGMENT_ADDRESS_RECORD = 0x02;

    private static final byte    START_SEGMENT_ADDRESS_RECORD   = 0x03;

    private static final byte   EXTENDED_LINEAR_ADDRESS_RECORD = 0x04;

    private static final byte   START_LINEAR_ADDRESS_RECORD    = 0x05;

    private static final int    LENGTH_OFFSET                  = 0;

    private static final int    ADDRESS_OFFSET                 = 1;

    private static final int    TYPE_OFFSET                    = 3;

    private static final int    DATA_OFFSET                    = 4;

    // Private members
    private InputStream         m_InputStream;

    private ByteBuffer          m_ByteBuffer;

    /**
     * Set by extended segment address records and read by later data records. Record is an inner
     * class, so all records of one file share this value. At most one of this and m_LinearAddress
     * differs from -1, since each address record resets the other.
     */
    private int                 m_SegmentAddress               = -1;

    private int                 m_LinearAddress                = -1;

    private int                 m_CurrentLine;

    /**
     * Thrown for a malformed or badly checksummed record, a missing end-of-file record, or data
     * spanning more than Integer.MAX_VALUE bytes.
     */
    public static class RecordException extends Exception {
        public RecordException(String msg) {
            super(msg);
        }
    }

    /**
     * Constructor. Creates a new instance of IntelHex32File.
     * 
     * @param i_InputStream
     *            input stream from which the reader retrieve the character data
     */
    public IntelHex32File(InputStream i_InputStream) {
        m_InputStream = i_InputStream;
    }

    /**
     * Accessor.
     * 
     * @return the line number.
     */
    public int getCurrentLine() {
        // m_CurrentLine is incremented only after a line parses, so when parseLine throws it still
        // holds the zero-based index of the bad line; adding 1 gives the one-based line number.
        return m_CurrentLine + 1;
    }

    /**
     * Accessor.
     * 
     * @return the byte buffer.
     */
    public ByteBuffer getByteBuffer() {
        return m_ByteBuffer;
    }

    /**
     * Parse each line of the file and create the byte buffer.
     * 
     * @precondition the data in the stream m_InputStream are the entire content of an Intel Hex32 file.
     * @postcondition the data in the file have been filled in the byte buffer.
     * @exception IOException
     *                if an I/O error occurs
     * @exception RecordException
     *                if the Record format is invalid.
     */
    public void parse() throws IOException, RecordException {
        // Fill the record list
        BufferedReader br = new BufferedReader(new InputStreamReader(m_InputStream));
        List recordList = generateRecordList(br);

        // Compute the total size of the different data records
        long startAddress = -1;
        long endAddress = -1;
        boolean isFirst = true;
        Record record;
        for (Iterator it = recordList.iterator(); it.hasNext();) {
            record = (Record) it.next();
            long recordStartAddress = record.getStartAddress();
            long recordEndAddress = record.getEndAddress();
            if (isFirst) {
                startAddress = recordStartAddress;
                endAddress = recordEndAddress;
                isFirst = false;
            } else {
                if (recordStartAddress < startAddress) {
                    startAddress = recordStartAddress;
                }
                if (recordEndAddress > endAddress) {
                    endAddress = recordEndAddress;
                }
            }
        }

        // Compute the size of the byte buffer
        long offset = startAddress;
        // With no data records both bounds stay -1, so the size is 0 and the buffer is empty. End
        // addresses are exclusive: 16 bytes at 0x100 and 8 bytes at 0x120 give 0x128 - 0x100 = 40
        // bytes.
        long bufferSize = endAddress - startAddress;
        // ByteBuffer.allocate takes an int; the bounds are longs, so a wider span is caught here
        // rather than wrapping.
        if (bufferSize > Integer.MAX_VALUE) {
            throw new RecordException("The data exceeds " + Integer.MAX_VALUE + " bytes.");
        } else {
            ByteBuffer bb = fillByteBuffer(recordList, offset, (int) bufferSize);
            m_ByteBuffer = bb;
        }
    }

    /**
     * Generate the record list.
     * 
     * @precondition BufferedReader br is positioned at the beginning of a line
     * @postcondition BufferedReader br is positioned after the End Of File record or at the end of the file
     * 
     * @return the record list
     * @exception IOException
     *                if an I/O error occurs
     * @exception RecordException
     *                if the Record format is invalid.
     */
    private List generateRecordList(BufferedReader br) throws IOException, RecordException {
        boolean isEndOfFile = false;
        // Initialisation
        m_CurrentLine = 0;
        List recordList = new ArrayList();
        // Lines after the end-of-file record are never read. A blank line or one shorter than 11
        // characters fails the whole parse.
        String line = br.readLine();
        while (line != null) {
            Record record = parseLine(line);
            line = br.readLine();
            m_CurrentLine++;
            if (record == null)
                continue;
            // Only data records are collected. Address records have already updated the shared
            // base inside parseLine, so lines must be parsed in file order.
            if (record.getType() == END_OF_FILE) {
                isEndOfFile = true;
                break;
            } else if (record.getType() == DATA_RECORD) {
                recordList.add(record);
            }
        }
        if (!isEndOfFile)
            throw new RecordException("Invalid IntelHex32 format : End Of File Record is missing.");
        else
            return recordList;

    }

    /**
     * Parses a record line :
     * 
     * @param i_Line
     *            the new line to be parsed.
     * @exception RecordException
     *                if the Record format is invalid.
     * @return the parsed record
     */
    private Record parseLine(String i_Line) throws RecordException {
        // 11 characters is the smallest record: the colon, then two hex digits each for length,
        // type and checksum, and four for the address.
        if (i_Line == null || i_Line.length() < 11) {
            throw new RecordException("Invalid Record Format");
        } else if (i_Line.charAt(0) != ':') {
            throw new RecordException("Invalid Record Format");
        } else {
            Record record = new Record(i_Line.substring(1));
            record.parse();
            return record;
        }
    }

    /**
     * Fill the ByteBuffer with the data records.
     * 
     * @param offset
     *            the offset for the file
     * @param bufferSize
     *            the buffer size
     * @param recordList
     *            the record list
     * @return the buffer filled with the records data.
     */
    private ByteBuffer fillByteBuffer(List recordList, long offset, int bufferSize) {
        // Fill the byte buffer
        ByteBuffer bb = ByteBuffer.allocate(bufferSize);
        // Addresses not covered by any data record stay 0xFF.
        for (int i = 0; i < bufferSize; i++) {
            bb.put(i, (byte) 0xFF);
        }
        Record record;
        // Records are written in file order, so where two overlap the later one wins.
        for (Iterator it = recordList.iterator(); it.hasNext();) {
            record = (Record) it.next();
            record.writeData(offset, bb);
        }
        return bb;
    }

    /**
     * Class to describe a record.
     */
    public class Record {
        private String m_Line;

        private int    m_Length;

        private long   m_Address;

        private byte   m_Type;

        private byte[] m_Data;

        // *************************************************************************
        // Public methods
        // *************************************************************************

        /**
         * Constructor. Creates a new instance of Record.
         * 
         * @param i_Line
         *            the line to be parsed.
         */
        public Record(String i_Line) {
            m_Line = i_Line;
        }

        /**
         * Accessor.
         * 
         * @return the record type.
         */
        public byte getType() {
            return m_Type;
        }

        /**
         * Accessor.
         * 
         * @return the record start address.
         */
        public long getStartAddress() {
            return m_Address;
        }

        /**
         * Accessor.
         * 
         * @return the record end address.
         */
        public long getEndAddress() {
            return m_Address + m_Length;
        }

        /**
         * Parse the line.
         * 
         * @postcondition the record is parsed.
         * @exception RecordException
         *                if an error occurs.
         */
        public void parse() throws RecordException {
            byte[] data = ByteUtil.getBytesFromHexString(m_Line);
            // The length byte is masked to read 0 to 255.
            int length = data[LENGTH_OFFSET] & 0xFF;
            int type = data[TYPE_OFFSET];
            // m_Data keeps the whole decoded record, header and checksum included, so the payload
            // starts at DATA_OFFSET.
            m_Data = data;
            m_Length = length;
            m_Type = (byte) type;
            // Five bytes are overhead: length, two address bytes, type and checksum. A record
            // declaring 16 data bytes must decode to 21 bytes.
            if (m_Length != data.length - 5) {
                throw new RecordException("Invalid Length");
            } else if (!hasValidChecksum(data)) {
                throw new RecordException("Invalid Checksum");
            } else {
                switch (m_Type) {
                case DATA_RECORD:
                    m_Address = ByteUtil.getIntFromByteArray(data, ADDRESS_OFFSET, 2, ByteOrder.BIG_ENDIAN);
                    if (m_LinearAddress != -1) {
                        // The shift is done in long so a large base cannot overflow int. Example:
                        // base 0x0001 and address 0x2000 give 0x12000.
                        m_Address = ((long) m_LinearAddress << 16) | (m_Address & 0xFFFF);
                    }
                    if (m_SegmentAddress != -1) {
                        // The segment base is multiplied by 16 and added: base 0x1000 and address
                        // 0x0010 give 0x10010.
                        m_Address = ((long) m_SegmentAddress << 4) + (m_Address & 0xFFFF);
                    }
                    break;
                case END_OF_FILE:
                    break;
                case EXTENDED_SEGMENT_ADDRESS_RECORD:
                    // The base is read big-endian from all m_Length payload bytes, and the linear
                    // base is cleared so only this base applies to later data records.
                    m_SegmentAddress = ByteUtil.getIntFromByteArray(data, DATA_OFFSET, m_Length,
                            ByteOrder.BIG_ENDIAN);
                    m_LinearAddress = -1;
                    break;
                case EXTENDED_LINEAR_ADDRESS_RECORD:
                    m_SegmentAddress = -1;
                    // Clearing the segment base first means later data records use only this
                    // linear base.
                    m_LinearAddress = ByteUtil.getIntFromByteArray(data, DATA_OFFSET, m_Length, ByteOrder.BIG_ENDIAN);
                    break;
                }
            }

        }

        /**
         * Write the record data in the byte buffer.
         * 
         * @precondition the data offset, offset is less than the address of the record.
         */
        public void writeData(long offset, ByteBuffer bb) {
            // offset is the lowest start address of all data records, so the position is never
            // negative. put then copies m_Length payload bytes from there.
            bb.position((int) (m_Address - offset));
            bb.put(m_Data, DATA_OFFSET, m_Length);
        }

        // ***************************************************************************
        // Private methods
        // ***************************************************************************

        /**
         * Check for the checksum.
         * 
         * @param data
         *            to check against.
         * @return true if the bytes of the record sum to zero.
         */
        private boolean hasValidChecksum(byte[] data) {

            byte resultChecksum = 0;

            // The sum wraps in a byte, that is modulo 256. Example: 02 00 00 04 00 01 F9 sums to
            // 0x100, which wraps to 0, so the record passes.
            for (int i = 0; i < data.length; i++) {
                resultChecksum += data[i];
            }

            return resultChecksum == 0;
        }
    }
}
