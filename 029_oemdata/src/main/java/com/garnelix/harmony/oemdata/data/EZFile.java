/*
 * Splits a byte image, read whole from a file or passed in, into a leading XML header and the
 * binary data after it, and exposes the header as a HarmonyConfigXml with option lookups. Both
 * constructors store the bytes and call initFile, which runs parseByteArray and then, if the
 * header has a locale element, replaces the JVM-wide default Locale. parseByteArray reads lines
 * with the inner EzInputReader until one ends with </INFORMATION>, rebuilds them with CRLF
 * endings, and finds where the binary part starts by counting lines whose real ending was shorter.
 * When the first line does not look like XML, the header is an empty INFORMATION element and every
 * byte is binary data.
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

    private final static Logger LOGGER = Logger.getLogger(EZFile.class);

    /**
     * Set by parseByteArray on both of its branches, so it is non-null once either constructor
     * returns normally.
     */
    private HarmonyConfigXml configXml = null;
    private byte[] m_BinaryData;
    private boolean m_IsValid = false;
    private byte[] m_inputArray;
    /**
     * Set only by the file-name constructor; getName and delete dereference it, so call them only
     * on instances built from a file name.
     */
    private File m_File = null;

    public String getName() {
        return m_File.getName();
    }

    protected EZFile(String i_FileName) throws IOException {
        m_File = new File(i_FileName);
        if (!m_File.isFile() || !m_File.canRead()) {
            throw new FileNotFoundException(i_FileName);
        }

        // An empty or unreadable file gives a zero-length array here rather than an exception,
        // which parseByteArray then treats as no header and no data.
        m_inputArray = loadBinaryFromFile(m_File);
        m_BinaryData = null;
        configXml = null;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("The input byte array after reading the file has " + m_inputArray.length + " bytes.");
        }

        initFile();
    }
    protected EZFile(byte[] i_byteArray) {

        m_inputArray = i_byteArray;
        m_BinaryData = null;
        configXml = null;

        initFile();
    }

    private void initFile(){

        parseByteArray();

        // Locale.setDefault changes the default for the whole JVM, so loading a header with a
        // locale affects all later locale-sensitive formatting, not just this object.
        Element pLocale = configXml.getLocale();
        if (pLocale != null) {
            Locale locale = getLocaleFromElement(pLocale);
            Locale.setDefault(locale);
        }
    }

    /**
     * Builds a Locale from the LanguageCode, CountryCode and Variant children, each defaulting to
     * empty; if all three are empty the current default is returned unchanged.
     */
    private Locale getLocaleFromElement (Element i_pLocale){

        if (i_pLocale == null) {
            throw new NullPointerException();
        }

        Locale locale = Locale.getDefault();

        String language = DomUtil.getXmlValue(i_pLocale, "LanguageCode", "");
        String country = DomUtil.getXmlValue(i_pLocale, "CountryCode", "");
        String variant = DomUtil.getXmlValue(i_pLocale, "Variant", "");

        String fullLocale = language + country + variant;
        if (fullLocale.length() > 0) {
            locale = new Locale(language, country, variant);
        }
        return locale;
    }

    public boolean isValid() {
        return m_IsValid;
    }

    public HarmonyConfigXml getConfigXml() {
        return configXml;
    }


    /**
     * Line reader over the raw bytes that turns each byte into exactly one char, so returned
     * string lengths equal byte counts, which the offset arithmetic in parseByteArray relies on.
     */
    private class EzInputReader extends ByteArrayInputStream {

        private int nChars;
        private int nextChar;
        /**
         * True when the last line returned ended with '\r', so the next call drops one following
         * '\n'; this makes CRLF, lone CR and lone LF each end exactly one line.
         */
        private boolean skipLF = false;

        /**
         * Create a new ByteArrayInputStream that reads from the specified array
         * of bytes.  The internal pointer is initially set to zero, so that
         * the first byte read is <code>buf[0]</code>, and subsequent bytes
         * are read in order.
         *
         * @param buf the input buffer
         */
        public EzInputReader(byte[] buf) {
            super(buf);
            nChars = buf.length;
            nextChar = 0;
        }

        public boolean hasSkipLF() {
            return skipLF;
        }

        /**
         * Returns the next line without its terminator, or null once the buffer is exhausted; a
         * final line with no terminator is still returned, but an empty one at the very end gives
         * null.
         */
        public String readLine() {
            StringBuffer s = null;
            int startChar;

            while (true) {
                if (nextChar >= nChars) {
                    if (s != null && s.length() > 0) {
                        return s.toString();
                    } else {
                        return null;
                    }
                }
                boolean eol = false;
                char c = 0;
                int i;

                // Skip a leftover '\n', if necessary
                if (skipLF && (char) buf[nextChar] == '\n') {
                    nextChar++;
                }

                skipLF = false;
                for (i = nextChar; i < nChars; i++) {
                    c = (char) buf[i];
                    if ((c == '\n') || (c == '\r')) {
                        eol = true;
                        break;
                    }
                }

                startChar = nextChar;

                // When no terminator was found, i equals nChars, so the text gathered below is the
                // tail and the next pass of the loop returns it.
                nextChar = i;
                if (eol) {
                    String str = "";
                    if (s == null) {
                        s = new StringBuffer();
                        for (int j = startChar; j < i; j++) {
                            s.append((char) buf[j]);
                        }
                        str = s.toString();
                    } else {
                        for (int j = startChar; j < i; j++) {
                            s.append((char) buf[j]);
                        }
                        str = s.toString();
                    }
                    nextChar++;
                    if (c == '\r') {
                        skipLF = true;
                    }
                    return str;
                }

                if (s == null) {
                    s = new StringBuffer(80);
                }

                for (int j = startChar; j < i; j++) {
                    s.append((char) buf[j]);
                }
            }

        }
    }

    private void parseByteArray() {
        assert (!m_IsValid);

        // Read the XML header line by line, then take the rest as binary data
        EzInputReader br = new EzInputReader(m_inputArray);

        String line = null;
        StringBuffer buf = new StringBuffer(m_inputArray.length);
        String versionPrefix = "<\\?xml version.*\\?>.*";
        String dataPrefix = "<.*>.*";
        // Counts header lines whose original ending was one byte while buf gets two CRLF chars for
        // each; a line ended by '\r' is counted as having both bytes, so buf.length() minus this
        // count is the byte offset of the binary data.
        int missingLF = 0;
        line = br.readLine();
        missingLF += (line != null && !br.hasSkipLF()) ? 1 : 0;

        // The first line counts as header if it is an XML declaration or any text starting with
        // '<' and containing a later '>', such as <INFORMATION>.
        if ((line != null) && (line.matches(versionPrefix) || line.matches(dataPrefix))) {
            buf.append(line + "\r\n");
        } else {
            // With no header nothing is counted and buf stays empty, so the whole input becomes
            // binary data.
            missingLF = 0;
            configXml = new HarmonyConfigXml(DomUtil.loadXmlDocumentFromString("<INFORMATION></INFORMATION>"));
        }

        Element xmlData = null;

        if (null == configXml) {
            // The header ends at the first line ending in </INFORMATION>, so that closing tag must
            // end its line for the split to land right after it.
            while (line != null && !line.endsWith("</INFORMATION>")) {
                line = br.readLine();

                buf.append(line + "\r\n");
                missingLF += br.hasSkipLF() ? 0 : 1;
            }

            xmlData = DomUtil.loadXmlDocumentFromString(buf.toString());
            configXml = new HarmonyConfigXml(xmlData);
        }

        // Find the remainder of the data, which is the Binary Data portion
        int binaryDataSize = m_inputArray.length + missingLF - buf.length();
        // Clamped so a count that exceeds the input gives an empty array instead of a negative
        // size.
        if (binaryDataSize < 0) {
            binaryDataSize = 0;
        }
        m_BinaryData = new byte[binaryDataSize];

        if(binaryDataSize > 0) {
            System.arraycopy(m_inputArray, buf.length () - missingLF, m_BinaryData, 0, binaryDataSize);
        }

        m_IsValid = true;
    }

    protected Element getHeader() {

        assert (isValid());
        assert (configXml != null);

        return configXml.getXML();
    }

    public byte[] getBinaryData() {
        assert (isValid());
        assert (m_BinaryData != null);

        return m_BinaryData;
    }

    /**
     * Only this lookup checks configXml for null; the int and boolean variants call it directly.
     */
    protected String getOptionAsString(String i_Option, String i_Default) {

        if (configXml != null) {
            return configXml.getOptionAsString(i_Option, i_Default);
        } else {
            return i_Default;
        }
    }

    public int getOptionAsInt(String i_Option, int i_Default) {

        return configXml.getOptionAsInt(i_Option, i_Default);
    }

    protected boolean getOptionAsBoolean(String i_Option, boolean i_Default) {

        return configXml.getOptionAsBoolean(i_Option, i_Default);
    }

    public Element getConfigOptions() {

        final String ConfigOptions = "CONFIGURATION";

        return DomUtil.getSingleChild(configXml.getXML(), ConfigOptions);
    }

    /**
     * Replaces the header with one parsed from a separate XML file and returns false when loading
     * yields null; the assertions require that no header or binary data is set yet.
     */
    protected boolean loadXmlFromFile(String i_Filename) {

        assert (configXml == null);
        assert (m_BinaryData == null);

        boolean ReturnValue = false;

        Element header = DomUtil.loadXmlDocument(new File(i_Filename));
        if (header != null) {
            configXml = new HarmonyConfigXml(header);
            ReturnValue = true;
        }
        return ReturnValue;
    }

    /**
     * Reads the file with one read call into an array sized from File.length(); an empty file or a
     * logged I/O error gives an empty array, and the stream is closed whenever it was opened.
     */
    private byte[] loadBinaryFromFile(File i_File) {
        InputStream input = null;
        try {
            input = new FileInputStream(i_File);
            long NumBytes = i_File.length();
            if (NumBytes > 0) {
                byte[] ReturnValue = new byte[(int) NumBytes];
                input.read(ReturnValue);
                return ReturnValue;
            }
        } catch (FileNotFoundException e) {
            LOGGER.error("FileNotFoundException", e);
        } catch (IOException e) {
            LOGGER.error("IOException", e);
        } finally {
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    LOGGER.error("IOException", e);
                }
            }
        }
        return new byte[0];

    }

    public boolean delete() {
        return m_File.delete();
    }
}
