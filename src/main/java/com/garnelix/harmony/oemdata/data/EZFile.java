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

/** This class is a base class used to contain the EZUpgrade and EZHex files. It has
 *  common functionality used by these 2 types. At the most basic level these files 
 *  each contain a text block of xml followed by a binary block of code.
 */
public class EZFile extends FileBase {
   private static final Logger LOGGER = Logger.getLogger(EZFile.class);
   private HarmonyConfigXml configXml = null;
   /** a buffer containing the binary portion of the EZ file */
   private byte[] m_BinaryData;
   /** a buffer containing the entire file contents, including the above BinaryData */
   private byte[] m_inputArray;
   /** indicates whether the file is valid or not */
   private boolean m_IsValid = false;
   /** the filename used to create the instance, if any */
   private File m_File = null;

   /**
    * @see com.garnelix.harmony.oemdata.data.FileBase#getName()
    */
   public String getName()
   {
      return m_File == null ? null : m_File.getName();
   }
   
   /**
    * Creates an instance of a EZFile  with the filename passed in.
    * @param i_FileName the path and filename pointing to the EZ file
    * @throws IOException
    */
   protected EZFile(String i_FileName)
      throws IOException {
      m_File = new File(i_FileName);
      // Fails before reading, so a missing or unreadable path raises FileNotFoundException instead
      // of yielding empty content.
      if (!m_File.isFile() || !m_File.canRead()) {
         throw new FileNotFoundException(i_FileName);
      }
      m_inputArray = loadBinaryFromFile(m_File);
      m_BinaryData = null;
      configXml = null;
      if(LOGGER.isDebugEnabled()) {
         LOGGER.debug("The input byte array after reading the file has " + m_inputArray.length + " bytes."); 
      }
      initFile();
   }

   /**
    * Creates a EZFile using the passed in byte array as it's input stream.
    * @param i_byteArray
    */
   protected EZFile(byte[] i_byteArray) {
      m_inputArray = i_byteArray;
      m_BinaryData = null;
      configXml = null;
      initFile();
   }

   /**
    * Initializes the file, parses the array of bytes and sets the locale using
    * the passed in binary structure info.
    */
   private void initFile() {
      // parseByteArray always sets configXml, so it is non-null for the locale lookup.
      parseByteArray();
      Element pLocale = configXml.getLocale();

      if (pLocale != null) {
         Locale locale = getLocaleFromElement(pLocale);
         // Constructing an EZ file with a locale element changes the JVM-wide default locale.
         Locale.setDefault(locale);
      }
   }

   /**
    * Returns a Locale using the element passed in to retrieve the language, coutry and variant entries
    * @param i_pLocale
    * @return Locale
    */
   private Locale getLocaleFromElement(Element i_pLocale) {
      if (i_pLocale == null) {
         throw new NullPointerException();
      }
      Locale locale = Locale.getDefault();

      String language = DomUtil.getXmlValue(i_pLocale, "LanguageCode", "");
      String country = DomUtil.getXmlValue(i_pLocale, "CountryCode", "");
      String variant = DomUtil.getXmlValue(i_pLocale, "Variant", "");
      // When all three fields are empty, the current default is kept. A lone LanguageCode "de"
      // gives Locale("de", "", "").
      if ((language + country + variant).length() > 0) {
         locale = new Locale(language, country, variant);
      }
      return locale;
   }

   /**
    * Returns whether someone can trust this file
    * @return Boolean value, true == valid.
    */
   public boolean isValid() {
      return m_IsValid;
   }

   /**
    * Returns the parsed XML contents of the header portion of the EZ file.
    * @return HarmonyConfigXml
    */
   public HarmonyConfigXml getConfigXml() {
      return configXml;
   }

   /** private class used for parsing the bytes from file or input stream into a string 
    * of text representing the xml header contents.
    */
   private class EzInputReader extends ByteArrayInputStream {
      /**
       * nextChar is this reader's own cursor. It is separate from the stream position inherited
       * from ByteArrayInputStream.
       */
      private int nChars;
      private int nextChar;
      private boolean skipLF = false;
    
      public EzInputReader(byte[] buf) {
         super(buf);
         nChars = buf.length;
         nextChar = 0;
      }
    
      /**
       * True right after a line ended by '\r' whose following '\n' has not been consumed yet. The
       * parser uses this to count header bytes.
       */
      public boolean hasSkipLF() {
         return skipLF;
      }
    
      /**
       * Lines end at '\n', '\r' or "\r\n", and the terminator is not returned. Each byte becomes
       * one char without decoding, so string lengths equal byte counts. A final unterminated line
       * is returned if it is non-empty; after that the method returns null.
       */
      public String readLine() {
         StringBuffer s = null;
         
         for (;;)
         {
            if (nextChar >= nChars)
            {
                if (s != null && s.length() > 0) {
                   return s.toString();
                }
                return null;
            }
    
            boolean eol = false;
            char c = 0;
            int i;
            // Swallows the '\n' of a "\r\n" pair, so the pair counts as one line break.
            if (skipLF && (char)buf[nextChar] == '\n') {
               nextChar++;
            }
            skipLF = false;
    
            /* Search for newline */
            for (i = nextChar; i < nChars; i++)
            {
                c = (char)buf[i];
                if ((c == '\n') || (c == '\r'))
                {
                    eol = true;
                    break;
                }
            }
    
            /* eol means we found a line */
            int startChar = nextChar;
            nextChar = i;
            if (eol)
            {
               String str = "";
               if (s == null) {
                  s = new StringBuffer();
                  for (int j = startChar; j < i; j++) {
                     s.append((char)buf[j]);
                  }
                  str = s.toString();
               } 
               else {
                  for (int j = startChar; j < i; j++) {
                     s.append((char)buf[j]);
                  }
                  str = s.toString();
               }
               nextChar++;
               if (c == '\r')
               {
                  skipLF = true;
               }
               return str;
            }
    
            /* no eol yet, so save pos and loop */
            if (s == null)
            {
               s = new StringBuffer(80);
            }
            for (int j = startChar; j < i; j++) {
               s.append((char)buf[j]);
            }
         }
      }
    
   }
    
   
   /** This method will parse out between the header XML contents and the actual binary code image, and
    *  set the header and m_BinaryData buffer contents accordingly.
    */
   @SuppressWarnings("boxing")
   private void parseByteArray() {
      assert (m_IsValid == false);

      EzInputReader reader = new EzInputReader(m_inputArray);

      String line = null;
      StringBuffer buf = new StringBuffer(m_inputArray.length);
      final String versionPrefix = "<\\?xml version.*\\?>.*";
      final String dataPrefix = "<.*>.*";
      int missingLF = 0;
       
      line = reader.readLine();
      missingLF += line == null ? 0 : reader.hasSkipLF() ? 0 : 1;
      // If the first line does not look like XML, the header becomes an empty INFORMATION element.
      // buf stays empty and missingLF is 0, so the whole input is binary from offset 0.
      if (line != null && (line.matches(versionPrefix) || line.matches(dataPrefix)))
         buf.append(line + "\r\n");
      else {
         missingLF = 0;
         configXml =
            new HarmonyConfigXml(DomUtil.
               loadXmlDocumentFromString("<INFORMATION></INFORMATION>"));
      }
      Element xmlData = null;

      if (null == configXml)
      {
         while ((line != null)
            && (!line.endsWith("</INFORMATION>")))
         {
            line = reader.readLine();
            buf.append(line + "\r\n");
            missingLF += reader.hasSkipLF() ? 0 : 1;
         }

         xmlData = DomUtil.loadXmlDocumentFromString(buf.toString());
         configXml = new HarmonyConfigXml(xmlData);
      }

      int binaryDataSize = m_inputArray.length + missingLF - buf.length();
      // Clamped so that a header-only input yields an empty binary array instead of a negative
      // size.
      if (binaryDataSize < 0) 
         binaryDataSize = 0;
      
      m_BinaryData = new byte[binaryDataSize];
      
      if (binaryDataSize > 0)
      {
         System.arraycopy(
            m_inputArray,
            buf.length() - missingLF,
            m_BinaryData,
            0,
            binaryDataSize);
      }

      m_IsValid = true;
   }

   /** @return The XML header for the EZ file as an XML element */
   protected Element getHeader() {
      assert isValid();
      assert configXml != null;

      return configXml.getXML();
   }

   /** @return The binary data portion of the EZ file */
   public byte[] getBinaryData() {
      assert isValid();
      assert m_BinaryData != null;

      return m_BinaryData;
   }

   /** @return An options string by looking up the path in the internal XML */
   protected String getOptionAsString(String i_Option, String i_Default) {
      // Guarded here, unlike the int and boolean getters, which use configXml directly.
      if (configXml != null) {
         return configXml.getOptionAsString(i_Option, i_Default);
      }
      return i_Default;
   }

   /** @return An options int by looking up the path in the internal XML */
   public int getOptionAsInt(String i_Option, int i_Default) {
      return configXml.getOptionAsInt(i_Option, i_Default);
   }

   /** @return An options boolean value by looking up the path in the internal XML */
   protected boolean getOptionAsBoolean(String i_Option, boolean i_Default) {
      return configXml.getOptionAsBoolean(i_Option, i_Default);
   }

   /** @return The Configuration options XML element as an element */
   public Element getConfigOptions() {
      return
         DomUtil.getSingleChild(configXml.getXML(), "CONFIGURATION");
   }

   /** Loads the XML portion from the specified filename
    * @param i_Filename File path to load from
    * @return Boolean indicating successful load of the XML file
    */
   protected boolean loadXmlFromFile(String i_Filename) {
      // Expects that no header or binary data has been loaded yet.
      assert configXml == null;
      assert m_BinaryData == null;

      Element header = DomUtil.loadXmlDocument(new File(i_Filename));

      if (header != null) {
         configXml = new HarmonyConfigXml(header);
         return true;
      }
      return false;
   }

   /** @return A byte array containing the contents of the passed in file */
   private byte[] loadBinaryFromFile(File i_File) {
      InputStream input = null;

      try {
         input = new FileInputStream(i_File);

         long NumBytes = i_File.length();
         // The length is cast to int. A zero-length file, or any I/O error, gives an empty array;
         // errors are logged, not thrown.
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

   /**
    * Delete the image file.
    *
    */
   public boolean delete() {
      return m_File.delete();
   }
}
