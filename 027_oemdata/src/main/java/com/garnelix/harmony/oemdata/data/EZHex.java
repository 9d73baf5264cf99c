/*
 * Wraps an EzHex payload that EZFile has already split into an XML header and trailing binary
 * data. It exposes header sections and options, and checks the binary data against the header's
 * BINARYDATASIZE and CHECKSUM values. Each check reads the header again through getHeader.
 */
package com.garnelix.harmony.oemdata.data;

import com.garnelix.harmony.util.DomUtil;

import java.io.IOException;

import org.dom4j.Element;

public class EZHex extends EZFile {

	public EZHex(String i_filename) throws IOException 
	{
		super (i_filename);
	}
	
	public EZHex(byte[] i_inputArray) 
	{
		super(i_inputArray);
	}

	public byte[] getBinaryData()
	{
		return super.getBinaryData();
	}
	
	public boolean shouldVerify()
	{
		return getOptionAsBoolean("DoVerify", true);
	}

	public int getConfigRegionId()
	{
		return 0;
	}
	
	public boolean shouldGetZapsOnly()
	{
		return getOptionAsBoolean("GetZapsOnly", false);
	}

	public Element getUserMessages()
	{
		return DomUtil.getSingleChild(getHeader(), "USERMESSAGES");
	}

	public Element getPostOptions()
	{
		return DomUtil.getSingleChild(getHeader(), "POSTOPTIONS");
	}   
	
	public Element getTimePostOptions()
	{
		return DomUtil.getSingleChild(getHeader(), "TIMEPOSTOPTIONS");
	}
	
	public Element getCompletePostOptions()
	{
		return DomUtil.getSingleChild(getHeader(), "COMPLETEPOSTOPTIONS");
	}

	public int getBinaryDataSize()
	{
		String bds = DomUtil.getXmlValue(getHeader(), "BINARYDATASIZE", "-1");
		return Integer.parseInt(bds);
	}

	public boolean verifyBinaryDataSize()
	{
		// The -1 default means a header without BINARYDATASIZE passes this check whatever the data
		// length is.
		int dbs = getBinaryDataSize();
		return (dbs == getBinaryData().length) || (dbs == -1);
	}
	
	public boolean verifyChecksum()
	{
		final byte MAGIC_NUMBER = 0x69;
		// The checksum starts at 0x69 and XORs in every byte. For data {0x01, 0x02}: 0x69 ^ 0x01 =
		// 0x68, then 0x68 ^ 0x02 = 0x6A.
		byte checksum = MAGIC_NUMBER;
		byte[] binaryData =  getBinaryData();
		for (int i = 0; i < binaryData.length; ++i)
		{
			checksum ^= binaryData[i];
		}
		
		try
		{
			byte checksumValue = getChecksumValue();
			return checksum == checksumValue;
		}
		catch (MissingChecksumException mce)
		{
			// With no CHECKSUM element the data is accepted.
			return true;
		}
	}

	private byte getChecksumValue() throws MissingChecksumException
	{
		String value = DomUtil.getXmlValue(getHeader(), "CHECKSUM", "-1");
		if (value.equals("-1")) throw new MissingChecksumException();
		// The value is parsed as a short and then narrowed, so "255" becomes byte -1. That matches
		// a computed checksum of 0xFF.
		return (byte)Short.parseShort(value);
	}
}
