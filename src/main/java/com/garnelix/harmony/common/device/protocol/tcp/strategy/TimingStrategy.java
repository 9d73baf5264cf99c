package com.garnelix.harmony.common.device.protocol.tcp.strategy;

import org.apache.log4j.Logger;

/**
 * This strategy implements a time-based error detection mechanism.
 * Only receiving a valid packet increases our overall timing validity.
 * The regular breaking of correctness of any other data will not
 * invalidate this object if we are still receiving a steady
 * stream of valid packets.
 */
public class TimingStrategy implements ITcpChannelStrategy
{
   private static final Logger g_logger = Logger.getLogger(TimingStrategy.class);          
      
   private static final int NEUTRAL_THRESHOLD = 2;
   /**
    * Sentinel score: for the current packet it means none is open; for the last packet it means
    * its score was already used.
    */
   private static final int PACKET_SCORE_INVALID = 0xff;
   
   private ITcpChannelStrategyInformation m_information = null;
   
   private final long m_maxNumMillisBetweenValidPackets;

   private long m_lastValidPacketSystemMillis;
   
   private int m_currentPacketScore = PACKET_SCORE_INVALID;
   private int m_lastPacketScore = PACKET_SCORE_INVALID;
   private int m_numConsecutiveNeutralPackets;
  
   public TimingStrategy(long i_maxNumMillisBetweenValidPackets)
   {
      m_maxNumMillisBetweenValidPackets = i_maxNumMillisBetweenValidPackets;
      // The clock starts at construction, so no error is reported until one full interval passes
      // without positive data.
      m_lastValidPacketSystemMillis = System.currentTimeMillis();
   }
   
   /**
    * @see com.garnelix.harmony.common.device.protocol.tcp.strategy.ITcpChannelStrategy#isInErrorState()
    */
   public boolean isInErrorState()
   {
      // Errored once the gap exceeds the limit. With a limit of 5000 and the last valid data at
      // 1000, errors start at 6001.
      if (System.currentTimeMillis() > m_lastValidPacketSystemMillis + m_maxNumMillisBetweenValidPackets)
      {
         return true;
      }
      
      return false;
   }

   public boolean shouldCreatePacket(boolean i_mustCreatePacket)
   {
      // If our generator instructs us to create a packet, do so
      if (i_mustCreatePacket)
      {
         g_logger.debug("Creating packet because we were told to");
         
         // Let the method that decide what to do with the data
         // figure it out
         return true;
      }
      
      // If we have data in the pipe, get it out
      if (m_information.isSendDataPending())
      {
         g_logger.debug("Creating packet because we have data to send");
         
         return true;
      }
      
      // If we are still actively receiving data, send pings
      if (m_lastPacketScore != PACKET_SCORE_INVALID)
      {
         // Positive score means more positive than negative data, so reply and reset the neutral
         // streak.
         if (m_lastPacketScore > 0)
         {
            // Ack the last packet
            m_lastPacketScore = PACKET_SCORE_INVALID;
            m_numConsecutiveNeutralPackets = 0;
            g_logger.debug("Creating packet because we are still receiving data");
            return true;
         }
         else if (m_lastPacketScore == 0)
         {
            m_lastPacketScore = PACKET_SCORE_INVALID;
            
            // One could make the optimization that we do NOT send Acks if the other
            // end keeps sending us neutral packets, as it groks that our ability
            // to receive data hasn't changed and our reply can't have changed either
               
            ++m_numConsecutiveNeutralPackets;
                  
            // Only send a neutral packet occassionally
            if (m_numConsecutiveNeutralPackets >= NEUTRAL_THRESHOLD)
            {
               m_numConsecutiveNeutralPackets = 0;
               
               // Ack the last packet
               g_logger.debug("Creating packet because the other end may need our ack");
               return true;
            }
         }
         else
         {
            // Negative score: use it up, reset the streak and send nothing.
            m_lastPacketScore = PACKET_SCORE_INVALID;   
            m_numConsecutiveNeutralPackets = 0;
         }
      }
      else
      {
         // No longer send repeated neutrals if other end won't respond
         m_numConsecutiveNeutralPackets = 0;
      }

      return false;
   }

   public void setInformation(ITcpChannelStrategyInformation i_information)
   {
      m_information = i_information;
   }

   public void startPacket()
   {
      // startPacket and finishPacket must alternate; a second start without a finish trips this.
      assert m_currentPacketScore == PACKET_SCORE_INVALID;
      m_currentPacketScore = 0;
   }

   public void notifyPositiveReceiveData()
   {
      // Only positive data refreshes the validity timer; negative data lowers the score but never
      // touches the timer.
      m_lastValidPacketSystemMillis = System.currentTimeMillis();
      ++m_currentPacketScore;
   }

   public void notifyNeutralReceiveData()
   {
   }

   public void notifyNegativeReceiveData()
   {
      --m_currentPacketScore;
   }

   public void finishPacket()
   {
      assert m_currentPacketScore != PACKET_SCORE_INVALID;
      
      g_logger.info("Packet score was " + m_currentPacketScore);
      
      // Hands the score to shouldCreatePacket, which reads it once and then resets it.
      m_lastPacketScore = m_currentPacketScore;
      m_currentPacketScore = PACKET_SCORE_INVALID;
   }
}
