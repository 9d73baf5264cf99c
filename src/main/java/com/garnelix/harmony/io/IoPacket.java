package com.garnelix.harmony.io;

import com.garnelix.harmony.util.ByteUtil;

/**
 * A fixed size packet of bytes sent over an IoPipe.
 */
public class IoPacket
{
   /*********************************************************************
    * STATIC DATA MEMBERS
    *********************************************************************/

   /**
    * Conventional type of a packet sent from the computer to the
    * harmony jack.
    */
   public static final int PACKET_INPUT = 0;

   /**
    * Conventional type of a packet received from the harmony jack.
    */
   public static final int PACKET_OUTPUT = 1;

   /**
    * Global valur indicating a request.
    */
   public static final int TYPE_REQUEST = 0;
 
   /**
    * Global valur indicating a response.
    */
   public static final int TYPE_RESPONSE = 1;

   /*********************************************************************
    * DATA MEMBERS
    *********************************************************************/

    /**
     * The type of the packet.  This should take on one of the types
     * for this class.  This value is for semantics and not used
     * as part of any of the internal packet transfer mechanics.
     */
    private int m_Type;
    
    /**
     * The actual memory storage for this packet.
     */
   protected byte[] m_buffer;
   
   /**
    * The size of the packet in bytes.  This is not the same as
    * "payload" size but rather is the size that will be used
    * to send the packet over the wire typically.
    */
   protected int m_size;
   
   /**
    * The number of bytes in the packet that are currently valid.
    * This mechanism allows a given packet to be "reused"
    * by setting this value back to 0.
    */
   protected byte m_CurrentNumBytes;
   
   /*********************************************************************
    * CONSTRUCTION / DESTRUCTION / FINALIZATION
    *********************************************************************/

   /**
    * Creates a packet of the given type and size.
    * 
    * @param i_type One of the PACKET_* values for this class
    * @param i_size The size of the packet in bytes.
    */
    public IoPacket(int i_type, int i_size)
    {
       // The other constructors leave m_Type at 0, which equals PACKET_INPUT, so IsInputPacket()
       // is true for them.
       this(i_size);
       
       m_Type = i_type;
    }
    
   /**
    * Creates an empty packet of the given size.
    */
   public IoPacket(int i_Size)
   {
      super();
      
      //Sanity test
      assert(i_Size > 0);
      
      // Save the size
      m_size = i_Size;
      // Make a new buffer the size requested.
      m_buffer = new byte[i_Size];
      m_CurrentNumBytes = 0;
   }
   
   /**
    * Special constructor to be used for testing packets
    * or packets that are from a different memory address
    * and need to be read from the IoPacket.
    * 
    * @param i_data The literal array to use as the data
    *               for this packet.
    */
   public IoPacket(byte[] i_data)
   {
      // Sanity test
      assert(i_data != null);
      // The array needs at least 2 bytes. It is used directly, not copied, so later writes by the
      // caller change this packet.
      assert(i_data.length > 1);
      
      m_size = i_data.length;
      m_buffer = i_data;
      // The count is a byte, so it is exact only up to 127. A 200-byte array stores -56.
      m_CurrentNumBytes = (byte)m_size;
   }
   
   /**
    * Clear current contents.
    */
   public void Clear()
   {
      // Only the count is reset; the buffer keeps its old bytes.
      m_CurrentNumBytes = 0;
   }
   /**
    * @return Directly access the data.
    */
   public byte[] GetRawData()
   {
      // Sanity test
      assert(m_buffer != null);
      
      // This is the internal array itself, so writes to it change the packet.
      return m_buffer;
   }

   /**
    * @return true if the packet is a request.
    */
   public boolean isRequest()
   {
      // Sanity test
      assert(m_buffer != null);
      
      // This reads wire byte 0 and ignores m_Type and m_CurrentNumBytes. A byte other than 0 or 1
      // makes both isRequest and isResponse false.
      if (m_buffer[0] == TYPE_REQUEST)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * @return true if the packet is a response.
    */
   public boolean isResponse()
   {
      // Sanity test
      assert(m_buffer != null);
      
      if (m_buffer[0] == TYPE_RESPONSE)
      {
         return true;
      }
      else
      {
         return false;
      }
   }
   /**
    * @return boolean true if this packet is a defined input
    *         packet.
    */
   public boolean IsInputPacket()
   {
      // This tests m_Type, not the buffer contents.
      if (m_Type == PACKET_INPUT)
      {
         return true;
      }
      else
      {
         return false;
      }
   }
   
   
   /**
    * @return boolean true if this packet is a defined output
    *         packet.
    */
   public boolean IsOutputPacket()
   {
      if (m_Type == PACKET_OUTPUT)
      {
         return true;
      }
      else
      {
         return false;
      }      
   }
    
   /**
    * Copies data from another packet to this one.  Both packets
    * must be the same size (both the total size of the buffer and the
    * size of the data in the buffer).  Also the packets must
    * not be being used (size == 0)
    * 
    * @param i_Packet The packet to copy to this packet.
    */
   public void Copy(IoPacket i_Packet)
   {
      // Sanity test
      assert(m_CurrentNumBytes == 0);
      // The target must be cleared and the same size as the source.
      assert(m_buffer != null);
      assert(i_Packet.m_buffer != null);
      assert(m_buffer.length == i_Packet.m_buffer.length);
      // The whole buffer is copied, not just the valid bytes. m_Type is not copied.
      assert(m_size == i_Packet.m_size);
      
      // Just copy it in to this buffer and be done.
      ByteUtil.copyMemoryPortion(m_buffer, 0, i_Packet.m_buffer, 0, m_buffer.length);
      
      m_CurrentNumBytes = i_Packet.m_CurrentNumBytes;
   }

}
