package com.garnelix.harmony.oemdata.data;

import com.garnelix.harmony.util.DomUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.dom4j.Element;

public class EZFile
{
	private byte[] m_inputArray;
	private byte[] m_BinaryData;
	private boolean m_IsValid = false;
	private HarmonyConfigXml configXml = null;
	private File m_File = null;

	/**
	 * Reads the given file into memory.
	 * 
	 * @param i_FileName file to load into memory
	 * @throws IOException 
	 */
	protected EZFile( String i_FileName ) throws IOException 
	{
		m_File = new File(i_FileName);
		if (!m_File.isFile() || !m_File.canRead())
			throw new FileNotFoundException(i_FileName);
		m_inputArray = loadBinaryFromFile( m_File );
		m_BinaryData = null;
		configXml = null;
		initFile();
	}


	/**
	 * Given array is data from .EzHex file
	 * @param i_byteArray
	 */
	protected EZFile( byte[] i_byteArray )
	{
		m_inputArray = i_byteArray;
		m_BinaryData = null;
		configXml = null;
		initFile();
	}

	private void initFile()
	{
		parseByteArray();
		Element pLocale = configXml.getLocale();
		if (pLocale!=null)
		{
			Locale byLocale = getLocaleFromElement( pLocale );
			Locale.setDefault( byLocale );
		}		
	}
	
	private Locale getLocaleFromElement( Element i_pLocale )
	{
		if( null== i_pLocale )
			throw new NullPointerException();

		// Default to the current default locale
		Locale byLocale = Locale.getDefault();
		
		String szLanguage = DomUtil.getXmlValue( i_pLocale, "LanguageCode", "");
		String szCountry = DomUtil.getXmlValue( i_pLocale, "CountryCode", "");
		String szVariant = DomUtil.getXmlValue( i_pLocale, "Variant", "");
		if( (szLanguage + szCountry + szVariant).length()>0)
			byLocale = 	new Locale(szLanguage,szCountry,szVariant);
		
		return byLocale;
	}
	
	public boolean isValid()
	{
		return m_IsValid;
	}

	public HarmonyConfigXml getConfigXml()
	{
		return configXml;
	}

	private class EzInputReader extends ByteArrayInputStream
	{
		private int nChars;
		private int nextChar;
		private boolean skipLF = false;

		public EzInputReader(byte[] buf)
		{
			super(buf);
	        nChars = buf.length;
	        nextChar = 0;
		}
		
		public boolean hasSkipLF(){ return skipLF;}

	    /** 
	     * Read a line of text.  A line is considered to be terminated by any
	     * one of a line feed ('\n'), a carriage return ('\r'), or a carriage
	     * return followed immediately by a linefeed.
	     *
	     * @return     A String containing the contents of the line, not
	     *             including any line-termination characters, or null if the
	     *             end of the stream has been reached
	     */
	    public String readLine() 
	    {
	        StringBuffer s = null;
	        while(true)
	        {
	            if (nextChar >= nChars)
	 			{
	 				if (s != null && s.length() > 0)
	 					return s.toString();
	 				else
	 					return null;
	 			}
	         	boolean eol = false;
	         	char c = 0;
	         	int i;

	         	// Skip a leftover '\n', if necessary
	         	if (skipLF && (char)buf[nextChar] == '\n')
	         		nextChar++;
	         	
	        	skipLF = false;

	         	for (i = nextChar; i < nChars; i++)
	         	{
	         		c = (char)buf[i];
	         		if ((c == '\n') || (c == '\r'))
	         		{
	         			eol = true;
	         			break;
	         		}
	         	}

	         	int startChar = nextChar;
	         	nextChar = i;

	         	if (eol)
	         	{
	         		String str = "";
	         		// is this the first (and only) line?
	         		if (s == null)
	         		{
	         			s = new StringBuffer();
	         			for (int j = startChar; j < i; j++)
	         				s.append( (char)buf[j] );
	         			str = s.toString();
	         		}
	         		else
	         		{
	         			for (int j = startChar; j < i; j++)
	         				s.append( (char)buf[j] );
	         			str = s.toString();
	         		}

	         		nextChar++;
	         		if (c == '\r')
	         		{
	         			skipLF = true;
	         		}
	         		return str;
	         	}

	         	if (s == null)
	         		s = new StringBuffer(80);

	         	for (int j = startChar; j < i; j++)
	         		s.append( (char)buf[j] );

	        }            
	    }
	 }
	
	/**
	 * Parses Input buffer like this:
	 * <?xml version="1.0" encoding="iso-8859-1" standalone="no"?>
	 * <INFORMATION>
	 * <CONFIGURATION>
	 * <CONFIGOPTION>
	 * <KEY>DoVerify</KEY>
	 * <VALUE>1</VALUE>
	 * </CONFIGOPTION>
	 * </CONFIGURATION>
	 * </INFORMATION>
	 * binary data here
	 */
	private void parseByteArray()
	{
		assert( !m_IsValid );
		EzInputReader reader = new EzInputReader(m_inputArray);
		String line = null;
		StringBuffer buf = new StringBuffer( m_inputArray.length );
		final String versionPrefix = "<\\?xml version.*\\?>.*";
		final String dataPrefix = "<.*>.*";
		int missingLF = 0;

		line = reader.readLine();
		missingLF += reader.hasSkipLF() ? 0 : 1;
		if (line.matches(versionPrefix) || line.matches(dataPrefix))
			buf.append(line + "\r\n");
		
		Element xmlData = null;
		if( null == configXml )
		{
			while (line != null && !line.endsWith("</INFORMATION>"))
			{
				line = reader.readLine();
				buf.append(line + "\r\n");
				missingLF += reader.hasSkipLF() ? 0 : 1;
			}
			xmlData = DomUtil.loadXmlDocumentFromString(buf.toString());
		}
		configXml = new HarmonyConfigXml(xmlData);

		//get binary data by skipping same number of bytes as xml header + config elements.
		//which is basically any lines/strings read above
		int binaryDataSize = m_inputArray.length + missingLF - buf.length();
		if( binaryDataSize < 0 ) binaryDataSize = 0;  //would happen if only a header present.
		m_BinaryData = new byte[binaryDataSize];
		if (binaryDataSize>0)
			System.arraycopy(m_inputArray, buf.length()-missingLF, m_BinaryData, 0, binaryDataSize);
		m_IsValid = true;
	}

	protected Element getHeader()
	{
		assert ( isValid() );
		assert ( null != configXml );
		return configXml.getXML();
	}

	/**
	 * Returns the binary data that follows the XML header.
	 */
	public byte[] getBinaryData()
	{
		assert( isValid() );
		assert( null != m_BinaryData );
		return m_BinaryData;
	}

	/**
	 * This comes from the <INFORMATION><CONFIGURATION>*</CONFIGURATION></INFORMATION>
	 * header.
	 */
	protected String getOptionAsString(String i_Option, String i_Default)
	{
		if( null != configXml )
			return configXml.getOptionAsString(i_Option, i_Default);
		return i_Default; 
	}

	/**
	 * This comes from the <INFORMATION><CONFIGURATION>*</CONFIGURATION></INFORMATION>
	 * header.
	 */
	public int getOptionAsInt(String i_Option, int i_Default)
	{
		return configXml.getOptionAsInt(i_Option, i_Default);
	}
	
	/**
	 * This comes from the <INFORMATION><CONFIGURATION>*</CONFIGURATION></INFORMATION>
	 * header.
	 */
	protected boolean getOptionAsBoolean(String i_Option, boolean i_Default)
	{
		return configXml.getOptionAsBoolean(i_Option, i_Default);
	}

	public Element getConfigOptions()
	{
		return DomUtil.getSingleChild(configXml.getXML(), "CONFIGURATION");
	}

	protected boolean loadXmlFromFile(String i_Filename)
	{
		assert ( null == configXml );
		assert ( null == m_BinaryData );
		Element header = DomUtil.loadXmlDocument(new File(i_Filename));
		if (header != null)
		{
			configXml = new HarmonyConfigXml(header);
		}
		else
		{
			return false;
		}
		return true;
	}

	private byte[] loadBinaryFromFile(File i_File)
	{
		InputStream input = null;

		try
		{
			input = new FileInputStream(i_File);
			long numBytes = i_File.length();
			if (numBytes > 0)
			{
				byte[] returnValue = new byte[(int) numBytes];
				input.read(returnValue);

				return returnValue;
			}
		}
		catch (FileNotFoundException e)
		{
			//ignore error
		}
		catch (IOException e)
		{
			//ignore error
		}
		finally
		{
			if (null != input)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
					//ignore error
				}
			}
		}

		return new byte[0];
	}


	public boolean delete()
	{
		return m_File.delete();
	}
}
