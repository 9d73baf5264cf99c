/*
 * Splits a byte buffer, read from a file or passed in directly, into an XML header and the binary
 * payload that follows it, and exposes the header through HarmonyConfigXml. Both constructors end
 * in initFile, which runs parseByteArray and then, if the header has a Locale element, replaces
 * the JVM-wide default Locale. parseByteArray reads lines with the inner EzInputReader up to the
 * line ending in </INFORMATION>, then copies the remaining bytes into the binary array, adjusting
 * the offset for line endings. When the first line does not look like XML, the header is an empty
 * INFORMATION element and all bytes count as payload.
 */
package com.garnelix.harmony.oemdata.data;

import com.garnelix.harmony.util.DomUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class EZFile extends FileBase {
    private static final Logger LOGGER = Logger.getLogger(EZFile.class);

	// The header data as an XML document
	private HarmonyConfigXml    configXml;
    /**
     * The bytes after the header; parseByteArray always assigns an array here, possibly empty.
     */
    private byte[] m_BinaryData;

	// Is the file represent a valid EZ file.
	private boolean m_IsValid;

	// Contents of the file are read into this byte array.
    private byte[] m_inputArray;
    
    /**
     * Null when the object is built from a byte array, in which case getName returns null.
     */
    private File m_File = null;

	protected EZFile(String i_FileName) throws IOException{
        configXml = null;
        m_File = new File(i_FileName);
        m_IsValid = false;
        // Rejects directories and unreadable paths up front with a FileNotFoundException carrying
        // the name.
        if (!m_File.isFile() || !m_File.canRead())
            throw new FileNotFoundException(i_FileName);
        m_inputArray = loadBinaryFromFile(m_File);
        m_BinaryData = null;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("The input byte array after reading the file has "  //$NON-NLS-1$
                    + m_inputArray.length + " bytes." //$NON-NLS-1$
                    );
        }
        // Parsing happens eagerly, so a constructed object already has configXml and m_BinaryData
        // set.
        initFile();
    }
    
    public String getName() {
        return m_File == null? null : m_File.getName();
    }

    protected EZFile(byte[] i_byteArray){
        configXml = null;
        m_IsValid = false;
        m_inputArray = i_byteArray;
        m_BinaryData = null;
        initFile();
    }

    private void initFile() {
        // Must run first, because parseByteArray is what assigns configXml, which the next line
        // reads.
        parseByteArray();
        
        //set up the appropriate locale for this file..
        Element pLocale = configXml.getLocale();
        
        if(pLocale != null)  {
           Locale locale = getLocaleFromElement(pLocale);
           
           // Changes the default Locale for the whole JVM, not only for this file, so every later
           // locale-sensitive call is affected.
           Locale.setDefault(locale);
        }
        
    }
   
    /**
     * Return a Locale with Language, Country codes and variant..
     * If none of these are present uses the locale of the Jvm on which app is running.. 
     * @param i_pLocale
     * @return
     * @throws NullPointerException
     */
    private Locale getLocaleFromElement(Element i_pLocale) 
    {
       if(i_pLocale == null)
       {
          throw new NullPointerException();
       }
        
       // Starts from the current default, so a Locale element whose three values are all empty
       // leaves the locale as it was.
       Locale locale = Locale.getDefault();
       String language = DomUtil.getXmlValue(i_pLocale, "LanguageCode", ""); //$NON-NLS-1$ //$NON-NLS-2$
       String country = DomUtil.getXmlValue(i_pLocale, "CountryCode", "");	 //$NON-NLS-1$ //$NON-NLS-2$
       String variant = DomUtil.getXmlValue(i_pLocale, "Variant", ""); //$NON-NLS-1$ //$NON-NLS-2$
       
       // Example: LanguageCode "de" alone gives new Locale("de", "", ""); only the all-empty case
       // falls back to the default.
       if((language+country+variant).length() > 0) {
          locale = new Locale(language, country, variant);
       }
        
       return locale;
    }

    public boolean isValid() {
    	return m_IsValid;
	}
    
	public HarmonyConfigXml getConfigXml()
	{
		return configXml;
	}
	
	// Private Data/Methods
	// Parse the header data and starting pointer to binary data from the byte array
	private void parseByteArray()
	{
		// Parsing is meant to run once per object, before m_IsValid is set at the end.
		assert(!m_IsValid);

		// Split the input into the XML header and the binary data following it
        EzInputReader reader = new EzInputReader(m_inputArray);
        
        String line = null;
        StringBuffer buf = new StringBuffer(m_inputArray.length);
        // Patterns for the first line: an XML declaration such as <?xml version="1.0"?>, or any
        // line with text between '<' and '>'.
        String versionPrefix = "<\\?xml version.*\\?>.*";//$NON-NLS-1$
        String dataPrefix = "<.*>.*";//$NON-NLS-1$
        // Counts header lines ended by a lone LF or by the end of input; each such line took one
        // byte fewer in the input than the "\r\n" appended to buf.
        int skippedLFcount = 0;
        
        line = reader.readLine();
        // hasSkipLF is true only when the line just read ended with '\r', so a line ended any
        // other way adds one to the count.
        skippedLFcount += ( line != null && !reader.hasSkipLF() )? 1 : 0;
        if(line != null && (line.matches(versionPrefix) || line.matches(dataPrefix)) )
        {
            buf.append(line+"\r\n");//$NON-NLS-1$
        }
        else
        {
            skippedLFcount = 0;
            // No header: buf stays empty and the count is zero, so the whole input becomes binary
            // data below.
            configXml = new HarmonyConfigXml(DomUtil.loadXmlDocumentFromString("<INFORMATION></INFORMATION>"));//$NON-NLS-1$
        }
        
        Element xmlData = null;
        
        if(null == configXml)
        {
            // Keeps collecting lines until one ends with "</INFORMATION>", so the header may span
            // any number of lines; the first line is already in buf.
            while(line != null &&  !line.endsWith("</INFORMATION>"))//$NON-NLS-1$
            {
                line = reader.readLine();
                buf.append(line+"\r\n");//$NON-NLS-1$
                skippedLFcount += reader.hasSkipLF()? 0: 1;
            }
            xmlData = DomUtil.loadXmlDocumentFromString(buf.toString());
            configXml = new HarmonyConfigXml(xmlData);
        }

        // The header used buf.length() - skippedLFcount input bytes. Example:
        // "<a>\n</INFORMATION>\nXY" is 21 bytes and buf holds 21 chars with 2 lone LFs counted, so
        // the header took 19 bytes and 21 + 2 - 21 = 2 payload bytes, "XY", are copied.
        int binaryDataSize = m_inputArray.length + skippedLFcount - buf.length();
        // Clamped so that inconsistent input yields an empty payload rather than a negative array
        // size.
        if(binaryDataSize<0) binaryDataSize = 0;
        m_BinaryData = new byte[binaryDataSize];

        if(binaryDataSize > 0)
        {
            System.arraycopy(m_inputArray,  buf.length()-skippedLFcount, m_BinaryData, 0, binaryDataSize);
        }
       
        m_IsValid = true;
       
	}
	
	protected Element getHeader() {
		// These asserts only run when the JVM has assertions enabled.
		assert(isValid());
        assert(configXml != null);
		return configXml.getXML();
	}

	public byte[] getBinaryData()
	{
		assert(isValid());
        assert(m_BinaryData != null);
		return m_BinaryData;
	}
	/**
	 * Unlike the int and boolean variants, this one checks for a missing header and returns the
	 * default.
	 */
	protected String getOptionAsString(String i_Option, String i_Default)
	{
	    if(configXml != null)
	    {
	        return configXml.getOptionAsString(i_Option, i_Default);
	    }
	    return i_Default;
	}

	public int getOptionAsInt(String i_Option, int i_Default)
	{
		// Delegates to HarmonyConfigXml, which parses the matching VALUE with Integer.valueOf.
		return configXml.getOptionAsInt(i_Option, i_Default);
	}

	protected boolean getOptionAsBoolean(String i_Option, boolean i_Default)
	{
		return configXml.getOptionAsBoolean(i_Option, i_Default);
	}

	public Element getConfigOptions()
	{
	    
		// Reads the CONFIGURATION child directly, giving the same element as
		// configXml.getConfigOptions() when XML is present.
		return DomUtil.getSingleChild(configXml.getXML(), "CONFIGURATION");//$NON-NLS-1$
	}

    protected boolean loadXmlFromFile(String i_Filename)
    {
        // Only meant for use before any header or payload exists, as the asserts require; on
        // success it installs a header without binary data.
        assert(configXml == null);
        assert(m_BinaryData == null);
        Element header = DomUtil.loadXmlDocument(new File(i_Filename));
        if(header != null)
        {
            configXml = new HarmonyConfigXml(header);
            return true;
        }
        return false;
    }

    private byte[] loadBinaryFromFile(File i_File)
    {
        InputStream input = null;
        try
        {
            input = new FileInputStream(i_File);
            // The file length sizes the array; an empty file, like any logged IOException, yields
            // a zero-length array.
            long NumBytes = i_File.length();
            if (NumBytes > 0)
            {
                byte[] ReturnValue = new byte[(int)NumBytes];
                input.read(ReturnValue);
                return ReturnValue;
            }
        }
        catch (FileNotFoundException e)
        {
            LOGGER.error("FileNotFoundException", e);//$NON-NLS-1$
        }
        catch (IOException e)
        {
            LOGGER.error("IOException", e);//$NON-NLS-1$
        }
        finally
        {
            // Closing happens in finally, so the stream is released on every path, including the
            // early return above.
            if (null != input)
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                    LOGGER.error("IOException", e);//$NON-NLS-1$
                }
            }
        }
        return new byte[0];
    }

    public boolean delete()
    {
        return m_File.delete();
    }
    
    

	/**
	 * Line reader over the protected buf field of ByteArrayInputStream; it keeps its own position
	 * in nextChar and never advances the stream's pos.
	 */
	private class EzInputReader extends ByteArrayInputStream {
		private  int nChars;
		private  int nextChar;
		/**
		 * True after a line ended with '\r', so a '\n' directly after it is skipped on the next
		 * call and "\r\n" counts as one terminator.
		 */
		private boolean skipLF=false;

		
		public EzInputReader(byte[] buf)
		{
			super(buf);
			
			nChars = buf.length;
			nextChar = 0;
		}
		
		public boolean hasSkipLF()
		{
			return skipLF;
		}
		
		public String readLine()
		{
			// Each byte becomes one char with no charset decoding. At the end of the buffer a
			// pending partial line is returned, otherwise null, so an empty line between two
			// terminators comes back as "" but the end of input as null.
			StringBuffer s = null;
			while (true) {
				char c = 0;
				if (nextChar >= nChars){
					return s!= null && s.length() > 0?
							s.toString(): null;
				}
				boolean eol = false;
							
				// Ignore first char if it is '\n'
				if (skipLF && (char)buf[nextChar] == '\n')
					nextChar++;
				
				skipLF = false;
				int i = nextChar;
				for (; i < nChars; i++) {
					c = (char)buf[i];
					if ((c == '\n') || (c == '\r')) {
						eol = true;
						break;
					}
				}
				int startChar = nextChar;
				nextChar = i;
				// Example: for "ab\r\ncd", the first call returns "ab" with nextChar on the '\n'
				// and skipLF set; the next call skips that '\n' and returns "cd".
				if (eol) {				
					String str = ""; //$NON-NLS-1$
					if (s == null){
						s = new StringBuffer();
						for(int j=startChar;j < i; j++){
							s.append((char)buf[j]);
						}
						str = s.toString();
					}
					else{
						for(int j=startChar;j < i; j++){
							s.append((char)buf[j]);
						}
						str = s.toString();
					}
					
					nextChar++;
					
					if (c == '\r') {
						skipLF = true;
					}	
					
					return str;
				}
				// No terminator before the end of the buffer: the text is kept and the loop
				// repeats, and the end-of-input check then returns it.
				if (s == null){
					s = new StringBuffer(80);
				}
				
				for(int j = startChar; j < i; j++){
					s.append((char)buf[j]);
				}				
			}
		}
	}
	
}
