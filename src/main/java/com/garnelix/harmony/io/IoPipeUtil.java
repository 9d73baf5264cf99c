package com.garnelix.harmony.io;

/**
 * These static methods are util to help make using the IoPipeManager easier.
 *
 */
public class IoPipeUtil
{

   /**
    * Writes one packet and reads one packet.
    *
    * @param i_Pipe
    * @param i_Write
    * @param i_Read
    * @return boolean
    */
   public static boolean Write1Read1(IoPipe i_Pipe,
      IoPacket                          i_Write,
      IoPacket                          i_Read)
   {
      // Single packets are wrapped in one-element arrays. A false return means the pipe treats
      // itself as invalidated.
      IoPacket[] Write = new IoPacket[1];
      Write[0] = i_Write;
      IoPacket[] Read  = new IoPacket[1];
      Read[0] = i_Read;

      return i_Pipe.WriteReadPackets(Write, Read);
   } // END Write1Read1

   /**
    * Writes one packet and reads one packet with a timeout override.
    *
    * @param i_Pipe
    * @param i_Write
    * @param i_Read
    * @param i_TimeoutOverride
    * @return boolean
    */
   public static boolean Write1Read1WithOverride(IoPipe i_Pipe, IoPacket i_Write, IoPacket i_Read, int i_TimeoutOverride)
   {
      // The override must be positive, but this is checked only with assertions enabled.
      assert(i_TimeoutOverride > 0);
      IoPacket[] Write = new IoPacket[1];
        Write[0] = i_Write;
      IoPacket[] Read  = new IoPacket[1];
        Read[0] = i_Read;

      return i_Pipe.WriteReadPacketsWithOverride(Write, Read, i_TimeoutOverride);
   } // END Write1Read1WithOverride


  /**
   * Writes one packet without reading.
   *
   * @param i_Pipe
   * @param i_Write
   * @return boolean
   */
    public static boolean Write1(IoPipe i_Pipe, IoPacket i_Write)
    {
        IoPacket[] Write = new IoPacket[1];
        Write[0] = i_Write;
        // The read array is empty, not null, so the pipe performs zero reads.
        IoPacket[] Read = new IoPacket[0];

        return i_Pipe.WriteReadPackets(Write, Read);
    } // END Write1

  /**
   * Reads one packet without writing.
   *
   * @param i_Pipe
   * @param i_Read
   * @return boolean
   */
    public static boolean Read1(IoPipe i_Pipe, IoPacket i_Read)
    {
        // The write array is empty, not null, so nothing is sent before the read.
        IoPacket[] Write = new IoPacket[0];
        IoPacket[] Read = new IoPacket[1];
        Read[0] = i_Read;
        
        return i_Pipe.WriteReadPackets(Write, Read);
    } // END Read1

  /**
   * Writes several packets and reads one packet.
   *
   * @param i_Pipe
   * @param i_Write
   * @param i_Read
   * @return boolean
   */
    public static boolean WriteNRead1(IoPipe i_Pipe, IoPacket[] i_Write, IoPacket i_Read)
    {
        IoPacket[] Read = new IoPacket[1];
        Read[0] = i_Read;

        // i_Write is passed through unchecked; the packets are written in array order.
        return i_Pipe.WriteReadPackets(i_Write, Read);
    } // END WriteNRead1

  /**
   * Writes one packet and reads several packets.
   *
   * @param i_Pipe
   * @param i_Write
   * @param i_Read
   * @return boolean
   */
    public static boolean Write1ReadN(IoPipe i_Pipe, IoPacket i_Write, IoPacket[] i_Read)
    {
        IoPacket[] Write = new IoPacket[1];
        Write[0] = i_Write;

        return i_Pipe.WriteReadPackets(Write, i_Read);
    } // END Write1ReadN

}  // END IoPipeUtil
