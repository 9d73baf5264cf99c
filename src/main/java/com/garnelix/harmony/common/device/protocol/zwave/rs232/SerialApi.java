/*
 * Defines the serial frame layout and the helpers that classify frames and compute their XOR
 * checksums. A frame is SOF, length, type, payload and a trailing checksum byte, and the length
 * byte counts everything after itself, so a whole frame is two bytes longer than that value. The
 * checksum starts at 0xFF and XORs every byte between SOF and the checksum byte, which covers the
 * length, type and payload.
 */
package com.garnelix.harmony.common.device.protocol.zwave.rs232;

import com.garnelix.harmony.util.ByteUtil;

public class SerialApi
{
    private static final int DATAFRAME_OFFSET_SOF = 0;
    private static final int DATAFRAME_OFFSET_LENGTH = 1;
    private static final int DATAFRAME_OFFSET_TYPE = 2;
    private static final int DATAFRAME_OFFSET_PAYLOAD = 3;
    private static final int DATAFRAME_OVERHEAD = 4;

    public static final byte ZWAVE_SERIAL_REQUEST = 0;
    private static final byte ZWAVE_SERIAL_RESPONSE = 1;

    static final byte ZWAVE_SERIAL_SOF_MAGIC = 1;
    static final byte ZWAVE_SERIAL_ACK_MAGIC = 6;
    static final byte ZWAVE_SERIAL_NACK_MAGIC = 21;
    static final byte SOF = ZWAVE_SERIAL_SOF_MAGIC;
    static final byte ACK = ZWAVE_SERIAL_ACK_MAGIC;
    static final byte NACK = ZWAVE_SERIAL_NACK_MAGIC;

    /**
     * Single-byte acknowledgement frames that can be written to the port as they are.
     */
    public static final byte[] PREBUILT_ACK = {ZWAVE_SERIAL_ACK_MAGIC};
    public static final byte[] PREBUILT_NACK = {ZWAVE_SERIAL_NACK_MAGIC};

    /**
     * Allocates n+5 bytes with SOF, the length byte n+3 and the type filled in; the payload and
     * the checksum slot stay zero. For example, n=2 gives 7 bytes with a length byte of 5.
     */
    private byte[] createDataFrame( int i_numDataBytes, int i_type )
    {
        byte[] newBytes = new byte[DATAFRAME_OVERHEAD + i_numDataBytes + 1];
        newBytes[DATAFRAME_OFFSET_SOF] = ZWAVE_SERIAL_SOF_MAGIC;
        newBytes[DATAFRAME_OFFSET_LENGTH] = ByteUtil.getByteFromInt( 3 + i_numDataBytes );
        newBytes[DATAFRAME_OFFSET_TYPE] = ByteUtil.getByteFromInt( i_type );

        return newBytes;
    }

    /**
     * Treats the whole array as one frame: its last byte must equal the XOR computed over the
     * bytes between SOF and that byte.
     */
    public static boolean isDataFrameChecksumCorrect( byte[] io_data )
    {
        final int checksumIndex = io_data.length - 1;
        if ( io_data[checksumIndex] == caclulateDataFrameChecksum( io_data, 0, io_data.length ) )
        {
            return (true);
        }
        return (false);
    }

    public static boolean isDataFrameChecksumCorrect( byte[] io_data, int i_startOffset, int i_length )
    {
        final int checksumIndex = i_startOffset + i_length - 1;
        if ( io_data[checksumIndex] == caclulateDataFrameChecksum( io_data, i_startOffset, i_length ) )
        {
            return (true);
        }
        return (false);
    }

    /**
     * Type 0 marks a request and type 1 a response; any other value makes both checks false.
     */
    public static boolean isDataFrameRequest( byte[] i_packet )
    {
        if ( i_packet[DATAFRAME_OFFSET_TYPE] == ZWAVE_SERIAL_REQUEST )
        {
            return (true);
        }
        return (false);
    }

    public static boolean isDataFrameResponse( byte[] i_packet )
    {
        if ( i_packet[DATAFRAME_OFFSET_TYPE] == ZWAVE_SERIAL_RESPONSE )
        {
            return (true);
        }
        return (false);
    }

    public static boolean isDataFrameResponse( byte[] i_packet, int i_startOffset, int i_length )
    {
        if ( i_packet[i_startOffset + DATAFRAME_OFFSET_TYPE] == ZWAVE_SERIAL_RESPONSE )
        {
            return (true);
        }
        return (false);
    }

    public static boolean isDataFrameRequest( byte[] i_packet, int i_startOffset, int i_length )
    {
        if ( i_packet[i_startOffset + DATAFRAME_OFFSET_TYPE] == ZWAVE_SERIAL_REQUEST )
        {
            return (true);
        }
        return (false);
    }

    /**
     * Skips SOF, length and type and leaves off the checksum, so a 7-byte frame at offset 0 yields
     * its bytes 3 to 5.
     */
    public static byte[] getDataFramePayload( byte[] i_packet, int i_startOffset, int i_length )
    {
        return (ByteUtil.getByteArraySubset( i_packet, i_startOffset + DATAFRAME_OFFSET_PAYLOAD, i_length - DATAFRAME_OVERHEAD ));
    }

    private static void updateDataFrameChecksum( byte[] io_data )
    {
        final int checksumIndex = io_data.length - 1;
        // The slot is expected to be zero, so each frame is checksummed only once; the calculation
        // leaves this slot out in any case.
        assert io_data[checksumIndex] == 0;

        io_data[checksumIndex] = caclulateDataFrameChecksum( io_data, 0, io_data.length );
    }

    /**
     * Example: length 0x03, type 0x00 and one payload byte 0x15 give 0xFF^0x03=0xFC, then
     * 0xFC^0x00=0xFC, then 0xFC^0x15=0xE9. A span shorter than three bytes leaves the loop empty
     * and returns 0xFF.
     */
    public static byte caclulateDataFrameChecksum( byte[] io_data, int i_startOffset, int i_length )
    {
        final int finalByteToChecksumOffset = i_startOffset + i_length - 1;
        byte checksum = ByteUtil.getByteFromInt( 0xFF );
        for ( int index = i_startOffset + 1; index < finalByteToChecksumOffset; index++ )
        {
            checksum ^= io_data[index];
        }
        return (checksum);
    }

    /**
     * Running form for bytes that arrive one at a time: each call folds more bytes into a checksum
     * carried between calls. Seeded with 0xFF and fed the length, type and payload in order, it
     * matches caclulateDataFrameChecksum.
     */
    public static byte updateChecksum( byte i_checksum, byte[] io_data )
    {
        for ( int index = 0; index < io_data.length; index++ )
        {
            i_checksum ^= io_data[index];
        }
        return (i_checksum);
    }


    public static byte updateChecksum( byte i_checksum, byte i_value )
    {
        return (byte)(i_checksum ^ i_value);
    }


    /**
     * Starts the running checksum with the length byte, the first byte the checksum covers after
     * SOF.
     */
    public static byte getLengthChecksum( byte i_length )
    {
        return (updateChecksum( ByteUtil.getByteFromInt( 0xFF ), i_length ));
    }
}
