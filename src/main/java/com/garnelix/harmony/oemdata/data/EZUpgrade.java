package com.garnelix.harmony.oemdata.data;

import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.DomUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/** Interprets the file type into the following elements
 * <BR>&lt;HEADER>
 * <BR>&lt;CONFIGURATION>
 * <BR>&lt;/CONFIGURATION>
 * <BR>&lt;/HEADER>
 * BINARY DATA
 */
public class EZUpgrade extends EZFile {

   /** Loads the full path provided as a EZ Upgrade file. */
   public EZUpgrade(String i_filename)
      throws IOException {
      super(i_filename);
   }
   
   public EZUpgrade(byte[] i_inputArray) {
      super(i_inputArray);
   }

   /** Looks for multiple DataTags and for each one retrieves the byte data and adds it to the end of
    * a byte array for return.
    * <BR>&lt;DATA>string data&lt;/DATA>
    * @return A byte array containing the bytes represented by the strings in the data tags.
    * @param i_Data The Element of DATA tag where the data is contained.
    */
   @SuppressWarnings("boxing")
   public byte[] getBinaryDataFromXml(Element i_Data) {
      int Size = 0;

      List Chunks = new ArrayList();
      // The first pass only totals the byte count, so the result can be allocated once at its
      // final size before decoding; with no DATA children the result is an empty array.
      Iterator it = i_Data.elementIterator("DATA");
      while (it.hasNext()) {
         String Chunk = DomUtil.getText((Element) it.next());

         // Each byte is written as two hex characters. This check runs only when assertions are
         // enabled; otherwise an odd length is cut down by the integer division below.
         assert (Chunk.length() % 2) == 0;

         // For example, "0A1B" counts as 2 bytes.
         int NumBytes = Chunk.length()/2; // 2 characters representing 1 hex value
         Chunks.add(Chunk);
         Size += NumBytes;
      }

      byte[] returnValue = new byte[Size];
      int Offset = 0;
      Iterator ChunkIt = Chunks.iterator();
      while (ChunkIt.hasNext()) {
         String Chunk = (String) ChunkIt.next();
         byte[] ChunkBytes = ByteUtil.getBytesFromHexString(Chunk);
         ByteUtil.copyMemoryPortion(returnValue, Offset, ChunkBytes, 0, ChunkBytes.length);
         Offset += ChunkBytes.length;
      }

      // This holds only if every chunk decoded to exactly half its character count, matching the
      // size counted in the first pass.
      assert Offset == Size;

      return returnValue;
   }

   /** @return the complete post options element if there is one. */
   public Element getCompletePostOptions() {
      return
         DomUtil.getSingleChild(getHeader(), "COMPLETEPOSTOPTIONS");
   }

   /** @return the INTENDED element of the header */
   public Element getIntended() {
      return
         DomUtil.getSingleChild(getHeader(), "INTENDED");
   }

   /** @return the NOTINTENDED element of the header */
   public Element getNotIntended() {
      return
         DomUtil.getSingleChild(getHeader(), "NOTINTENDED");
   }

   /** @return the element list of phases */
   public List getPhase() {
      return getHeader().elements("PHASE");
   }

   /** @return the user messages element of the header */
   public Element getUserMessages() {
      return
         DomUtil.getSingleChild(getHeader(), "USERMESSAGES");
   }

   /** @return The Region Id of the data that is stored here; always 0.
    */
   public int getRegionId() {
      return 0;
   }
}
