/*
 * Builds and parses the learn-IR header packet, command 162. The no-argument constructor makes a
 * header-only request. The six-argument constructor builds a response with a status and five
 * parameters in a fixed order: one byte, then four two-byte words. Each getter reads its parameter
 * by position from getAllParameters and returns -1 when the packet is a request or the parameter
 * is missing.
 */
package com.garnelix.harmony.cognac.commands;

import com.garnelix.harmony.util.ByteUtil;

import java.nio.ByteOrder;

public class LearnIrHeaderCommand extends Packet
{
   /**
    * 4 header bytes, plus 2 for the byte parameter (tag 0x01 and value), plus 4 word parameters of
    * 3 bytes each (tag 0x02 and two bytes): 4 + 2 + 12 = 18.
    */
   private static final int LEARNIR_HEADER_PACKET_SIZE = 18;

   public LearnIrHeaderCommand( )
   {
      super( true, COMMAND_LEARNIR_HEADER, NUM_PARAMETERS_OFFSET );
   }

   public LearnIrHeaderCommand( final int i_status, final int i_irType, final int i_initialOnTime, final int i_initialEnvelopeTime, final int i_numClocks, final int i_interval )
   {
      super( false, i_status, COMMAND_LEARNIR_HEADER, LEARNIR_HEADER_PACKET_SIZE );
      addByteParameter( i_irType );
      addWordParameter( i_initialOnTime );
      addWordParameter( i_initialEnvelopeTime );
      addWordParameter( i_numClocks );
      addWordParameter( i_interval );
   }

   public LearnIrHeaderCommand( final byte[] i_data )
   {
      super( i_data );
   }

   public boolean isValidResponse( )
   {
      return isResponse( ) && ( getCommandId( ) == COMMAND_LEARNIR_HEADER );
   }

   public int getIrType( )
   {
      if ( isResponse( ) )
      {
         final byte[][] parms = getAllParameters( );
         if ( parms.length > 0 )
         {
            // The byte is sign-extended, so type values 0x80 to 0xFF come back negative, and 0xFF
            // reads as -1, the same as a missing parameter.
            return ( parms[ PARAMS_IRTYPE_OFFSET ][ 0 ] );
         }
      }
      return -1;
   }

   public int getInitialOnTime( )
   {
      if ( isResponse( ) )
      {
         final byte[][] parms = getAllParameters( );
         if ( parms.length > 1 )
         {
            // Reads the word's two bytes big-endian; the other word getters follow the same
            // pattern with their own index.
            return ( ByteUtil.getIntFromByteArray( parms[ PARAMS_INITIAL_ON_TIME_OFFSET ], 0, 2, ByteOrder.BIG_ENDIAN ) );
         }
      }
      return -1;
   }

   public int getInitialEnvelopeTime( )
   {
      if ( isResponse( ) )
      {
         final byte[][] parms = getAllParameters( );
         if ( parms.length > 2 )
         {
            return ( ByteUtil.getIntFromByteArray( parms[ PARAMS_INITIAL_ENVELOPE_TIME_OFFSET ], 0, 2, ByteOrder.BIG_ENDIAN ) );
         }
      }
      return -1;
   }

   public int getNumClocksInInitialEnvelope( )
   {
      if ( isResponse( ) )
      {
         final byte[][] parms = getAllParameters( );
         if ( parms.length > 3 )
         {
            return ( ByteUtil.getIntFromByteArray( parms[ PARAMS_NUM_CLOCK_OFFSET ], 0, 2, ByteOrder.BIG_ENDIAN ) );
         }
      }
      return -1;
   }

   public int getInterval( )
   {
      if ( isResponse( ) )
      {
         final byte[][] parms = getAllParameters( );
         if ( parms.length > 4 )
         {
            return ( ByteUtil.getIntFromByteArray( parms[ PARAMS_INTERVAL_0_OFFSET ], 0, 2, ByteOrder.BIG_ENDIAN ) );
         }
      }
      return -1;
   }

   /**
    * Indexes into the getAllParameters result, matching the order in which the six-argument
    * constructor adds the parameters.
    */
   private static final int PARAMS_IRTYPE_OFFSET             = 0;
   private static final int PARAMS_INITIAL_ON_TIME_OFFSET    = 1;
   private static final int PARAMS_INITIAL_ENVELOPE_TIME_OFFSET = 2;
   private static final int PARAMS_NUM_CLOCK_OFFSET          = 3;
   private static final int PARAMS_INTERVAL_0_OFFSET         = 4;
}
