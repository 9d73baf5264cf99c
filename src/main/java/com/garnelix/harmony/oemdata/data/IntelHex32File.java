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
 * This class can be used to receive an intel hex 32 file input stream
 * and load it into memory.
 * <p/>
 * The class will handle extended address records for 32-bit files.
 * 
 * Extended Linear Address Record
 * Extended Linear Address Records (type 04) specify bits 16-31 of the absolute
 * starting address for the subsequent type 00 records. Extended Linear Address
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
 * <p/>
 * Lines after the end of file record are not read.
 * <p/>
 * An extended segment address record clears any previous linear address and
 * an extended linear address record clears any previous segment address.
 */
public class IntelHex32File
{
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

    private InputStream m_InputStream;
    private ByteBuffer m_ByteBuffer;
    /**
     * -1 means no extended address record has been seen. Each extended record type resets the
     * other, so at most one of these two is set.
     */
    private int m_SegmentAddress = -1;
    private int m_LinearAddress = -1;
    /**
     * This is the zero-based count of lines consumed so far. It is incremented only after a line
     * parses, so on a parse error getCurrentLine() reports that failing line.
     */
    private int m_CurrentLine;
    //used to determine whether to shift the data address
    private boolean m_ShiftData = true;

    /**
     * Constructs an instances of loader using the specified input stream.
     *
     * @param i_InputStream the input stream.
     */
    public IntelHex32File(InputStream i_InputStream)
    {
        m_InputStream = i_InputStream;
    }

    /**
     *
     * @return the current line being read
     */
    public int getCurrentLine() {
        // For example, a failure on the first line leaves the count at 0, and this reports 1.
        return (m_CurrentLine+1);
    }

    /**
     * @return the byte buffer created from the input stream.
     */
    public ByteBuffer getByteBuffer()
    {
        return m_ByteBuffer;
    }

    /**
     * @see #setShiftData(boolean)
     * @return whether the data is being shifted.
     */
    public boolean isShiftData()
    {
        return m_ShiftData;
    }

    /**
     * Sets the flag for shifting the data.
     * <p>
     * When m_ShiftData = true, the buffer starts at the lowest address found
     * in the data records and ends at the highest end address.
     * <p>
     * When m_ShiftData = false, the buffer starts at address 0 and ends at the
     * highest end address. Bytes not covered by any record are set to 0xFF.
     *
     * @param shiftData whether to shift the data address, see above.
     */
    public void setShiftData(boolean shiftData)
    {
        m_ShiftData = shiftData;
    }

    /**
     * Parses the specified input stream storing the contents in
     * a byte buffer. This method reads the input stream up to
     * the end of file record.
     *
     * @throws IOException    if an I/O error occurs while reading the stream.
     * @throws RecordException if any errors occur during the processing of the records.
     */
    public void parse() throws IOException, RecordException
    {
        // The reader uses the platform default charset, and the stream is not closed here.
        BufferedReader br = new BufferedReader(new InputStreamReader(m_InputStream));

        //read the data records.
        List recordList = generateRecordList(br);

        //find the start and end address. This is done to figure out how big
        //the byte buffer has be before any data is written to the buffer.
        //ie how many bytes have to be reserved. Addresses can be shifted 
        //up in 32 bit files.
        long min = -1;
        long max = -1;
        // A flag marks the first record instead of relying on the -1 start values.
        boolean first = true;

        for (Iterator it = recordList.iterator(); it.hasNext();) {
            Record record = (Record) it.next();

            long startAddr = record.getStartAddress();
            long endAddr = record.getEndAddress();

            if (first) {
                min = startAddr;
                max = endAddr;
                first = false;
            }
            else {
                if (startAddr < min) {
                    min = startAddr;
                }

                if (endAddr > max) {
                    max = endAddr;
                }
            }
        }

        long start;
        long size;

        if (isShiftData()) {
            start = min;
            // For example, records at 0x1000-0x1010 and 0x2000-0x2004 give start 0x1000 and size
            // 0x1004. Unshifted, the size is 0x2004.
            size = max - min;
        }
        else {
            start = 0;
            size = max;
        }

        //the buffer is indexed with an int
        if (size > Integer.MAX_VALUE) {
            throw new RecordException("RecordExceptionDataTooBig");
        }
        ByteBuffer bb = fillByteBuffer(recordList, start, (int) size);

        m_ByteBuffer = bb;
    }

    /**
     * Reads lines from the specified reader until the end of file record or the
     * end of the stream, and generates the list of data records.
     *
     * @param br an open buffered reader to the inputstream
     * @return a list of data records. It will not contain segment or
     *         address records. These are captured as part of the instance.
     * @throws java.io.IOException   if an I/O error occurs.
     * @throws IntelHex32File.RecordException if any errors occur during the processing of a record,
     *         or if no end of file record was found.
     */

    private List generateRecordList(BufferedReader br) throws IOException, RecordException
    {
        //read in all records, and handle address directives.      
        boolean hasEndOfFile = false;
        m_CurrentLine = 0;
        List recordList = new ArrayList();

        String line = br.readLine();

        while (line != null)  {
            //parse the line into a record.
            Record record = parseLine(line);
            // The next line is read before this record is examined, so the counter moves on even
            // for records that are skipped.
            line = br.readLine();
            m_CurrentLine++;

            if (record == null)
            {
                continue;
            }

            // Lines after the end of file record are never read.
            if (record.getType() == END_OF_FILE)
            {
                hasEndOfFile = true;
                break;
            }

            // Address records have already updated the segment or linear state during parse().
            // Only data records are kept, with their absolute address fixed at that moment, so an
            // address record must precede the data it applies to.
            if (record.getType() != DATA_RECORD)
            {
                continue;
            }

            recordList.add(record);
        }

        if (!hasEndOfFile) {
            throw new RecordException("RecordExceptionInvalidFormat");
        }
        
        return recordList;
    }

    /**
     * Parses the specified line and generating a record from it.
     *
     * @param line the string.
     * @return the record generated from the string.
     * @throws RecordException if the line is null, too short, does not start
     * with a colon, or any other error occurs during the processing of
     * a record.
     */
    private Record parseLine(String line) throws RecordException
    {
        // The shortest valid line is a record with no data, such as ":00000001FF". Blank lines are
        // therefore errors, not skipped.
        if ((line == null) || (line.length() < 11)) {
            // 11 = 1 colon + 2 length + 4 address + 2 type + x data + 2 checksum
            throw new RecordException("RecordExceptionInvalidRecordFormat");
        }

        if (line.charAt(0) == ':') {
            //all lines must start with a colon.
            Record record = new Record(line.substring(1));
            record.parse();
            return record;
        }
        else {
            throw new RecordException("RecordExceptionInvalidRecordFormat");
        }
    }

    /**
     * Internal method used to generate a local buffer of capacity bytes. This
     * buffer is filled with 0xFF and then with the data records; the offset
     * is subtracted from each record's address.
     *
     * @param recordList the records.
     * @param offset     the offset address.
     * @param capacity   the capacity of the buffer.
     * @return the buffer containing data from the records specified.
     */

    private ByteBuffer fillByteBuffer(List recordList, long offset, int capacity)
    {
        ByteBuffer bb = ByteBuffer.allocate(capacity);
        // Bytes not covered by any record read as 0xFF.
        for (int i = 0; i < capacity; i++) {
            bb.put(i, (byte) 0xFF);
        }

        for (Iterator it = recordList.iterator(); it.hasNext();) {
            Record record = (Record) it.next();
            // Where records overlap, later records overwrite earlier ones.
            record.writeData(offset, bb);
        }

        return bb;
    }


    /**
     * The internal record class used for parsing and storing records.
     */
    public class Record
    {
        private String m_Line;  //the string representation
        private int m_Length; // the record length
        private long m_Address; // the offset address
        private byte m_Type; // the record type
        private byte[] m_Data; //the record data

        /**
         * Constructs an instance using the specified hex string.
         *
         * @param line the hex string not including the prefix colon.
         */

        public Record(String line)
        {
            m_Line = line;
        }

        /**
         * @return the type of this record.
         */

        public byte getType()
        {
            return m_Type;
        }

        /**
         * @return the start address that this record represents.
         */

        public long getStartAddress()
        {
            return m_Address;
        }

        /**
         * Gets the address just past the last byte of this record. I.e. end - start
         * will give you the total number of bytes.
         *
         * @return the end address.
         */

        public long getEndAddress()
        {
            return m_Address + m_Length;
        }

        /**
         * Parses this instance from the string.
         *
         * @throws RecordException if any errors occur during the processing of a record.
         */

        public void parse() throws RecordException
        {
            // At least 10 hex characters follow the colon, so there are at least 5 bytes and
            // TYPE_OFFSET is in range.
            byte[] bytes = ByteUtil.getBytesFromHexString(m_Line);

            // Masking keeps lengths 0x80-0xFF from turning negative.
            int length = bytes[LENGTH_OFFSET] & 0xFF;
            byte type = bytes[TYPE_OFFSET];

            //the values are stored before they are validated.
            m_Data = bytes;
            m_Length = length;
            m_Type = type;

            // For example, a length of 0x10 requires exactly 21 bytes: 16 of data plus length, 2
            // address bytes, type and checksum.
            if (length != bytes.length - 5) {
                //length, addr, type, checksum = 5 bytes minimum.
                throw new RecordException("RecordExceptionInvalidLength");
            }

            if (!hasValidChecksum(bytes)) {
                throw new RecordException("RecordExceptionInvalidChecksum");
            }

            switch (type) {
                case DATA_RECORD:
                    //just get the offset part.
                    m_Address = ByteUtil.getIntFromByteArray(bytes, ADDRESS_OFFSET, 2, ByteOrder.BIG_ENDIAN);

                    if (m_LinearAddress != -1) {
                        // The linear address supplies bits 16-31. For example, linear 0x0800 with
                        // offset 0x1234 gives 0x08001234.
                        m_Address = (((long) m_LinearAddress << 16) | (m_Address & 0xFFFF));
                    }

                    if (m_SegmentAddress != -1) {
                        // The segment address is shifted left by 4 and added. For example, segment
                        // 0x1200 with offset 0x0034 gives 0x12034.
                        m_Address = (((long) m_SegmentAddress << 4) + (m_Address & 0xFFFF));
                    }

                    break;

                case EXTENDED_SEGMENT_ADDRESS_RECORD:
                    //init bits 4-19
                    m_SegmentAddress = ByteUtil.getIntFromByteArray(bytes, DATA_OFFSET, m_Length, ByteOrder.BIG_ENDIAN);
                    m_LinearAddress = -1;
                    break;

                case EXTENDED_LINEAR_ADDRESS_RECORD:
                    //init bits 16 -31
                    m_SegmentAddress = -1;
                    m_LinearAddress = ByteUtil.getIntFromByteArray(bytes, DATA_OFFSET, m_Length, ByteOrder.BIG_ENDIAN);
                    break;

                default:
                    //Do nothing with other address type records
                    break;
            }
        }

        /**
         * Writes the data to the specified byte buffer. No validation is done here
         * rather this method writes the data to the position in the buffer
         * calculated from the 'start address - offset'.
         *
         * @param offset the offset address.
         * @param buffer the buffer.
         */

        public void writeData(long offset, ByteBuffer buffer)
        {
            // The buffer index is the absolute address minus the buffer's start address. When the
            // data is not shifted, the offset is 0.
            buffer.position((int) (m_Address - offset));
            buffer.put(m_Data, DATA_OFFSET, m_Length);

        }

        /**
         * Validates this record by confirming that the checksum is correct.
         *
         * @param data the data to be validated.
         * @return true if the record has a valid checksum, false otherwise.
         */

        private boolean hasValidChecksum(byte[] data)
        {

            // The byte sum wraps modulo 256. A record is valid when the sum including its checksum
            // is 0, e.g. 0x01 + 0xFF = 0x100 -> 0x00.
            byte resultChecksum = 0;
            for (int i = 0; i < data.length; i++) {
                resultChecksum += data[i];
            }

            return resultChecksum == 0;
        }
    }

    /**
     * Thrown by the Record class to indicate that an error has occured while
     * processing a record.
     */

    public static class RecordException extends LocalizedException
    {
        /**
         * Constructs an instance using the specified key. The key must be an
         * internationalization key.
         *
         * @param key the internationalization key.
         */

        public RecordException(String key)
        {
            super(key);
        }

        /**
         * Constructs an instance using the specified key and parameters.
         *
         * @param key    the internationalization key.
         * @param params the array of parameters.
         * @see #RecordException(String)
         */

        public RecordException(String key, Object[] params)
        {
            super(key, params);
        }
    }

}
