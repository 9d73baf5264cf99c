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

/**
 * An EZ file is an XML header that ends with a line ending in </INFORMATION>, followed directly by
 * raw binary data. Both parts are split apart once, during construction.
 */
public class EZFile
{

    //ezf headerstuff
    private byte[] m_BinaryData;

    private byte[] m_inputArray;

    private boolean m_IsValid = false;

    private File m_File = null;

    private HarmonyConfigXml configXml = null;

    /**
     * Throws FileNotFoundException unless the name is a readable regular file. A later read
     * failure gives an empty input, which parses as an empty header with no binary data.
     */
    protected EZFile(String i_FileName) throws IOException
    {

        m_File = new File(i_FileName);

        if (!m_File.isFile() || !m_File.canRead())
        {

            throw new FileNotFoundException(i_FileName);

        }

        m_inputArray = loadBinaryFromFile(m_File);
        m_BinaryData = null;
        configXml = null;

        initFile();

    }

    protected EZFile(byte[] i_byteArray)
    {

        m_inputArray = i_byteArray; //copy the reference only, don't copy the array
        m_BinaryData = null;
        configXml = null;

        initFile();

    }

    private void initFile()
    {

        parseByteArray();

        Element pLocale = configXml.getLocale();
        Locale locale = null;

        if (pLocale != null)
        {

            locale = getLocaleFromElement(pLocale);
            // This changes the JVM-wide default locale, so every later locale-dependent call in
            // the process is affected, not just this file.
            Locale.setDefault(locale);

        }

    }

    private Locale getLocaleFromElement(Element i_pLocale)
    {

        Locale locale = Locale.getDefault();
        String language = null;
        String country = null;
        String variant = null;

        if (i_pLocale == null)
        {

            throw new NullPointerException();

        }

        //get raw elemntents as string type;
        // new Locale() will throw an exception if language
        //  and country are null, so just get empty strings from the xml
        //  if there is no value
        language = DomUtil.getXmlValue(i_pLocale, "LanguageCode", "");
        country = DomUtil.getXmlValue(i_pLocale, "CountryCode", "");
        variant = DomUtil.getXmlValue(i_pLocale, "Variant", "");

        // if any of the elements is set, create a new Locale
        if ((language + country + variant).length() > 0)
        {

            locale = new Locale(language, country, variant);

        }

        return locale;

    }

    public boolean isValid()
    {
        return m_IsValid;
    }

    public HarmonyConfigXml getConfigXml()
    {

        return this.configXml;

    }

    //Restructures the input array into head & body by finding the
    // </INFORMATION> tag
    private void parseByteArray()
    {

        final String versionPrefix = "<\\?xml version.*\\?>.*";
        final String dataPrefix = "<.*>.*";

        EzInputReader reader = new EzInputReader(m_inputArray);
        String line = null;
        StringBuffer buf = new StringBuffer(m_inputArray.length);

        assert (!m_IsValid);

        int missingLF = 0;

        // XML and INFORMATION is in the 'header' 
        // Parse the data by looking for the </INFORMATION>
        //   at the end of the line until we see the closing
        //    tag. Then take the rest of the array and push that
        //    to the body.
        // Watch out for the initial xml declaration line
        // check for <?xml version.*?> line at the start - this is the
        // xml version line
        line = reader.readLine();

        // The header is rebuilt below with "\r\n" after every line. A line that ended in a lone
        // '\n' used one byte but adds two, so it is counted here to correct the offset. A '\r'
        // ending counts as two bytes, because its '\n' is skipped on the next read.
        if (line != null && !reader.hasSkipLF())
        {

            missingLF++; //less line feeds, really that's it

        }

        // The first line is part of the header only if it is an XML declaration or starts with '<'
        // and contains '>'. Otherwise the whole input is binary data behind an empty INFORMATION
        // header.
        if (line != null && (line.matches(versionPrefix) || line.matches(dataPrefix)))
        {

            buf.append(line + "\r\n");

        }

        else
        {

            // no xml header found: just load an empty header
            missingLF = 0;
            configXml = new HarmonyConfigXml(DomUtil.loadXmlDocumentFromString("<INFORMATION></INFORMATION>"));

        }

        Element xmlData = null;

        //confxml may have been created above
        if (null == configXml)
        {

            // If the first line already ends with </INFORMATION>, the header is that one line.
            while (line != null && !line.endsWith("</INFORMATION>"))
            {

                line = reader.readLine();
                buf.append(line + "\r\n");

                if (!reader.hasSkipLF())
                {

                    ++missingLF;

                }

            }

            xmlData = DomUtil.loadXmlDocumentFromString(buf.toString());
            configXml = new HarmonyConfigXml(xmlData);

        }

        // The header took buf.length() - missingLF bytes, since each input byte became one char.
        // Example: 100 bytes with header lines of 20 and 30 chars, each ending in '\n', give buf
        // 22 + 32 = 54 and missingLF 2. The header is then 52 bytes, and binary data is 100 + 2 -
        // 54 = 48 bytes from offset 52.
        int binaryDataSize = m_inputArray.length + missingLF - buf.length();

        if (binaryDataSize < 0)
        {

            binaryDataSize = 0;

        }

        m_BinaryData = new byte[binaryDataSize];

        if (binaryDataSize > 0)
        {

            System.arraycopy(m_inputArray, buf.length() - missingLF, m_BinaryData, 0, binaryDataSize);

        }

        m_IsValid = true;

    }//parse byte array

    protected Element getHeader()
    {

        assert (isValid());
        assert (configXml != null);

        return configXml.getXML();

    }

    public byte[] getBinaryData()
    {

        assert (isValid());
        assert (m_BinaryData != null);

        return m_BinaryData;

    }

    protected String getOptionAsString(String i_Option, String i_Default)
    {

        if (configXml != null)
        {

            return configXml.getOptionAsString(i_Option, i_Default);

        }

        else
        {

            return i_Default;

        }

    }

    public int getOptionAsInt(String i_Option, int i_Default)
    {

        return configXml.getOptionAsInt(i_Option, i_Default);

    }

    protected boolean getOptionAsBoolean(String i_Option, boolean i_Default)
    {

        return configXml.getOptionAsBoolean(i_Option, i_Default);

    }

    public Element getConfigOptions()
    {

        return DomUtil.getSingleChild(configXml.getXML(), "CONFIGURATION");

    }

    // Loads the header from a separate xml file; only allowed while
    //  no header and no binary data have been set.
    protected boolean loadXmlFromFile(String i_Filename)
    {

        assert (configXml == null);
        assert (m_BinaryData == null);

        Element header = DomUtil.loadXmlDocument(new File(i_Filename));

        if (header != null)
        {

            configXml = new HarmonyConfigXml(header);

            return true;

        }

        else
        {

            return false;

        }

    }

    private byte[] loadBinaryFromFile(File i_File)
    {

        InputStream input = null;
        byte[] ReturnValue;

        try
        {

            input = new FileInputStream(i_File);

            long NumBytes = i_File.length();

            // An empty file or any I/O error gives an empty array rather than an exception.
            if (NumBytes > 0)
            {

                ReturnValue = new byte[(int)NumBytes];
                input.read(ReturnValue);
              
                return ReturnValue;

            }

        }

        catch (FileNotFoundException e)
        {
        }

        catch (IOException e)
        {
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

                }

            }

        }

        return new byte[0];

    }

    /**
     * m_File is set only by the file-name constructor; an instance built from a byte array has no
     * file to delete.
     */
    public boolean delete()
    {

        return m_File.delete();

    }

    /**
     * Line reader over ByteArrayInputStream's protected buf. It keeps its own position and leaves
     * the stream position untouched.
     */
    private class EzInputReader extends ByteArrayInputStream
    {

        private int nChars;

        private int nextChar;

        //Set when the last line read was terminated by a carriage return
        private boolean skipLF = false;

        public EzInputReader(byte[] buf)
        {

            super(buf);
            this.nChars = buf.length;
            this.nextChar = 0;

        }

        public boolean hasSkipLF()
        {

            return this.skipLF;

        }

        /**
         * Read a line of text.  A line is considered to be terminated by any one
         * of a line feed ('\n'), a carriage return ('\r'), or a carriage return
         * followed immediately by a linefeed.
         *
         * @return     A String containing the contents of the line, not including
         *             any line-termination characters, or null if the end of the
         *             stream has been reached
         *
         */
        public String readLine()
        {

            StringBuffer s = null;

            while (true)
            {

                // Text still pending at the end of input is returned as a last line. An empty
                // remainder returns null, so a terminator at the very end yields no extra empty
                // line.
                if (this.nextChar >= this.nChars)
                {

                    if (s != null && s.length() > 0)
                    {

                        return s.toString();

                    }

                    else
                    {

                        return null;

                    }

                }

                boolean eol = false;

                char c = 0;

                int i;

                // A '\n' right after the '\r' that ended the previous line belongs to that
                // terminator and is dropped here.
                if (this.skipLF && (char)buf[this.nextChar] == '\n')
                {

                    this.nextChar++;

                }

                this.skipLF = false;

                charLoop: for (i = this.nextChar; i < this.nChars; i++)
                {

                    // Each byte becomes exactly one char, with bytes above 0x7F sign-extended.
                    // This keeps the header's length in chars equal to its length in bytes.
                    c = (char)buf[i];

                    if (c == '\n' || c == '\r')
                    {

                        eol = true;

                        break charLoop;

                    }

                }

                int startChar = this.nextChar;

                this.nextChar = i;

                if (eol)
                {

                    String str = "";

                    if (s == null)
                    {

                        s = new StringBuffer();

                        for (int j = startChar; j < i; j++)
                        {

                            s.append((char)buf[j]);

                        }

                        str = s.toString();

                    }

                    else
                    {

                        for (int j = startChar; j < i; j++)
                        {

                            s.append((char)buf[j]);

                        }

                        str = s.toString();

                    }

                    this.nextChar++;

                    if (c == '\r')
                    {

                        this.skipLF = true;

                    }

                    return str;

                }

                if (s == null)
                {

                    s = new StringBuffer(80);

                }

                for (int j = startChar; j < i; j++)
                {

                    s.append((char)buf[j]);

                }

            }

        }//end read line

    }//end eazyreader

}
