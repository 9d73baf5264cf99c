/*
 * Receives a firmware image over a TCP channel that is opened in answer to a UDP initiate request,
 * keeps it in an in-memory buffer, and confirms each step. A UDP initiate request gets an OK
 * reply, then opens a channel with this adapter as its receiver. Incoming TCP requests then drive
 * the transfer: a header sets the size and allocates the buffer, data chunks are appended, and a
 * checksum request hashes the buffer with a caller-given seed. The header must come before any
 * data or checksum request, because those use the buffer and offset that the header sets up.
 */
package com.garnelix.harmony.cappuccino.services.update;

import com.garnelix.harmony.cappuccino.services.AbstractTcpService;
import com.garnelix.harmony.cappuccino.services.Definition;
import com.garnelix.harmony.cappuccino.services.commands.Packet;
import com.garnelix.harmony.common.device.protocol.tcp.ITcpChannelReceiver;
import com.garnelix.harmony.common.device.protocol.tcp.IUdpSender;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpNode;
import com.garnelix.harmony.common.device.protocol.tcp.UdpTcpProcessor;
import com.garnelix.harmony.util.ByteUtil;

import org.apache.log4j.Logger;

public class UpdateServiceTcpAdapter extends AbstractTcpService implements ITcpChannelReceiver
{
   private static Logger g_logger = Logger.getLogger(UpdateServiceTcpAdapter.class);
   /**
    * Image buffer: null until the first write-header request, replaced by each later header, and
    * filled by data requests.
    */
   private byte[] m_firmware=null;
   private int m_size=0;
   /**
    * Next buffer index to write: reset to 0 by each header and advanced by each data packet's
    * payload length.
    */
   private int m_currentOffset=0;
   
   public UpdateServiceTcpAdapter(UdpTcpProcessor i_processor)
   {
      super(i_processor);
   }

   public int getVersion()
   {
      return 0;
   }

   @Override
   public boolean attemptToHandleUdpPacket(IUdpSender i_udpSender, UdpTcpNode i_udpTcpNode, int i_udpPacketType, Packet i_data)
   {
      g_logger.debug("Attempting to handle UDP packet: " + i_data.toString());
      if (!i_data.isRequest())
      {
         return false;
      }
      
      switch (i_data.getCommandId())
      {
         case Packet.COMMAND_INITIATE_UPDATE_TCP_CHANNEL:
         { // request to start firmware update
            g_logger.debug("got UDP initiate firmware upgrade, sending response");
            Packet response = i_data.makeResponsePacket(Packet.STATUS_OK);
            sendUdpPacket(i_udpTcpNode,Definition.UDP_PACKET_TYPE_NORMAL,response);
            
            // now open up a channel
            g_logger.debug("Opening TCP Channel");
            // Each new initiate request replaces the stored channel sender with a freshly opened
            // one.
            m_tcpChannelSender = openTcpChannel(i_udpTcpNode);
            m_tcpChannelSender.setTcpChannelReceiver(this);
            
            return true;
         }
         default:
         {
            break;
         }
      }
      
      return false;
   }

   @Override
   public void onTcpPacket(byte[] i_data)
   {
      g_logger.debug("Got TCP packet: " + new Packet(i_data).toString());
      
      Packet tcpPacket = new Packet(i_data);
      if (!tcpPacket.isRequest())
      {
         return;
      }
      
      switch (tcpPacket.getCommandId())
      {
         case Packet.COMMAND_START_UDPATE:
         {
            g_logger.debug("Got Start Firmware Upgrade");
            Packet response = tcpPacket.makeResponsePacket(Packet.STATUS_OK);
            sendTCPPacket(response);  // TODO: handle the tcp channel already closed case
            break;
         }
         case Packet.COMMAND_WRITE_UDPATE_HEADER:
         {
            // size
            // region
            m_size = ByteUtil.getIntFromByteArray(i_data,2,4);
            g_logger.debug("Got Write Firmware Header, size=" + m_size);
            m_currentOffset = 0;
            m_firmware = new byte[m_size];
            Packet response = tcpPacket.makeResponsePacket(Packet.STATUS_OK);
            sendTCPPacket(response);
            break;
         }
         case Packet.COMMAND_WRITE_UPDATE_DATA:
         {
            g_logger.debug("Got Firmware data, current size = " + m_currentOffset);
            // Copies bytes 2 to the end into the buffer at the current offset. For example, at
            // offset 0 a 66-byte packet fills positions 0 to 63 and leaves the offset at 64. Data
            // packets get no reply.
            for (int index = 2; index < i_data.length; index++)
            {
               int currentIndex = m_currentOffset + (index - 2);
               assert(currentIndex <= m_size);
               m_firmware[currentIndex] = i_data[index];
            }
            
            m_currentOffset += (i_data.length - 2);

            break;
         }
         case Packet.COMMAND_WRITE_UPDATE_DONE:
         {
            g_logger.debug("got firmware done");
            Packet response = tcpPacket.makeResponsePacket(Packet.STATUS_OK);
            sendTCPPacket(response);
            break;
         }
         case Packet.COMMAND_GET_UDPATE_CHECKSUM:
         {
            // next two bytes are the seed
            int seed = (((i_data[2]<<8)&0xff00) + (i_data[3]&0xff))&0xffff;
            g_logger.debug("got firmware checksum, seed = " + seed);
            
            int checksum = getDataChecksum(seed);
            g_logger.debug("firmware checksum = " + checksum);
            
            // Length 5 is the 2 leading bytes plus the 1-byte status plus the 2-byte checksum
            // word.
            Packet response = new Packet(Packet.TYPE_RESPONSE, 
                                         Packet.COMMAND_GET_UDPATE_CHECKSUM, 
                                         5); 
            response.AddByte(Packet.STATUS_OK);
            response.AddWord(checksum);
            
            sendTCPPacket(response,false,0);
            break;
         }
         case Packet.COMMAND_FINISH_UPDATE:
         {
            // Commit is true only when byte 2 is exactly 1; here it is only logged.
            boolean commit = i_data[2]==1;
            g_logger.debug("got finish firmware, commit = " + commit);
            Packet response = tcpPacket.makeResponsePacket(Packet.STATUS_OK);
            sendTCPPacket(response);
            break;
         }
         default:
         {
            // Unknown commands trip the assertion when assertions are enabled and are otherwise
            // ignored.
            assert(false);
            break;
         }
      }
   }

   /**
    * Returns the internal buffer itself, which is null before a header and may be only partly
    * filled.
    */
   public byte[] getData()
   {
      return m_firmware;
   }

   /**
    * Covers the whole allocated buffer, including positions no data packet has written yet.
    */
   private int getDataChecksum(int i_seed)
   {
      return ByteUtil.calculateWordChecksum(m_firmware, i_seed);
   }

   @Override
   public void onSourceStoppedSending()
   {
      g_logger.debug("Got source stopped sending");
   }

}
