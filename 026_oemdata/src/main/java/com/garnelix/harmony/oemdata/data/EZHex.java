package com.garnelix.harmony.oemdata.data;

import com.garnelix.harmony.util.DomUtil;

import java.io.IOException;

import org.dom4j.Element;

public class EZHex extends EZFile
{
    /**
     * This is the element that contains the PostOperation Script information.
     */
    public static final String POST_OPTIONS = "POSTOPTIONS";
    public static final String COMPLETE_POST_OPTIONS = "COMPLETEPOSTOPTIONS";

    /**
     * Reads the file at the given path; the header and binary data are parsed by EZFile.
     */
    public EZHex(String i_filename) throws IOException
    {
        super(i_filename);
    }

    public EZHex( byte[] i_inputArray )
    {
        super( i_inputArray );
    }

    public byte[] getBinaryData()
    {
        return super.getBinaryData();
    }

    /**
     * This looks at the header and figures out if the file should be verified post-burn.
     * @return True if the header specifies it should be verified (the default).
     * False means we'll try to save a couple seconds an avoid doing that.
     */
    public boolean shouldVerify()
    {
        // A header without DoVerify verifies, so only an explicit false skips it.
        boolean shouldVerify = getOptionAsBoolean( "DoVerify", true );
        return shouldVerify;
    }

    /**
     * @return the config region id; always 0.
     */
    public int getConfigRegionId()
    {
        return 0;
    }

    /**
     * This looks at the header and figures out if it's a special file used to prime zaps.
     * @return True if the header specifies GetZapsOnly.
     */
    public boolean shouldGetZapsOnly()
    {
        return getOptionAsBoolean( "GetZapsOnly", false );
    }

    /**
     * @return the USERMESSAGES element of the header.
     */
    public Element getUserMessages()
    {
        return DomUtil.getSingleChild(getHeader(), "USERMESSAGES");
    }

    /**
     * @return the POSTOPTIONS element of the header.
     */
    public Element getPostOptions()
    {
        return DomUtil.getSingleChild(getHeader(), POST_OPTIONS);
    }

    /**
     * @return the TIMEPOSTOPTIONS element of the header.
     */
    public Element getTimePostOptions()
    {
        return DomUtil.getSingleChild(getHeader(), "TIMEPOSTOPTIONS");
    }

    /**
     * @return the COMPLETEPOSTOPTIONS element of the header.
     */
    public Element getCompletePostOptions()
    {
        return DomUtil.getSingleChild(getHeader(), COMPLETE_POST_OPTIONS);
    }

    /**
     * Seed for the XOR checksum in verifyChecksum.
     */
    private static final short MAGIC_NUMBER = 0x69;

    /**
     * @return the BINARYDATASIZE value from the header, or -1 if it is missing.
     */
    public int getBinaryDataSize()
    {
        // "-1" stands for a missing BINARYDATASIZE. A non-numeric value throws
        // NumberFormatException.
        String bds = DomUtil.getXmlValue( getHeader(), "BINARYDATASIZE", "-1" );

        return Integer.parseInt( bds );
    }

    /**
     * @return true if the binary data size matches
     * the expected size in the header, or if the header has no size.  false otherwise
     */
    public boolean verifyBinaryDataSize()
    {
        int dbs = getBinaryDataSize();
        // An empty payload passes only if the header gives 0 or has no size.
        return dbs == getBinaryData().length || dbs == -1;
    }

    /**
     * This verifies the checksum value (use simple exclusive or) against the stored
     * Checksum value in the HEX file.  If the value is missing, then we validate.
     * @return boolean
     */
    public boolean verifyChecksum()
    {
        byte checksum = MAGIC_NUMBER;

        byte[] binaryData = getBinaryData();

        for ( int i = 0; i < binaryData.length; i++ )
        {
            checksum ^= binaryData[i];
        }

        try
        {
            byte checksumValue = getChecksumValue();
            return checksum == checksumValue;
        }
        catch ( MissingChecksumException mce )
        {
            return true;  // a missing checksum counts as valid
        }
    }

    private byte getChecksumValue() throws MissingChecksumException
    {
        // "-1" is reserved for "no CHECKSUM", so a checksum of 0xFF must be stored as 255.
        String value = DomUtil.getXmlValue( getHeader(), "CHECKSUM", "-1" );

        if ( value.equals( "-1" ) )
        {
            throw new MissingChecksumException();
        }

        // Parsed as a short, then narrowed to its low 8 bits: "255" and "-1" give the same byte.
        // Text outside the short range throws NumberFormatException.
        return (byte) Short.parseShort( value );
    }
}
