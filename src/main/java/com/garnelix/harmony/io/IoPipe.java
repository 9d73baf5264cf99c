package com.garnelix.harmony.io;

/**
 * IoPipe is used to model the communication path. It should be implemented as a straight
 * point-to-point channel for pushing IoPacket instances.
 *
 */
public interface IoPipe
{
  /**
   * RETURNS: The number of bytes this pipe expects input packets to be.
   */
    public abstract int GetInputPacketSize();

  /**
   * RETURNS: The number of bytes this pipe expects output packets to be.
   */
    public abstract int GetOutputPacketSize();

  /**
   * RETURNS: A new input packet ready for use.
   */
    public abstract IoPacket GetInputPacket();

  /**
   * RETURNS: A new output packet ready for use.
   */
    public abstract IoPacket GetOutputPacket();

  /**
   * Use this method after an exception has been thrown
   * such that the interface to the jack will be destroyed and
   * will have to be created again.  This would be used in place
   * of thinking about trying to retry a packet in the case where
   * the driver won't finishing in a timely fashion.
   */
    public abstract void Invalidate();

  //
  // EFFECTS: Invalidates the pipe.  This leaves the pipe in a state were it is NOT valid.
  //

  /**
   * RETURNS: True if the pipeline is valid.  False invokes INVALIDATE.
   * NOTE: Paths that cause this to return false should fully sanitize the
   *       pipeline (that is, remove all bytes from pipe that can adversely effect the next req/res)
   * SEDONA: Use IsValid(). Invalidate() works but is not thread safe.
   */
  public abstract boolean IsValid();

  /**
   * PRECONDITIONS: Must be connected and not in a state where continuous read is on.
   * DESCRIPTION: Sends/Receives packets to this pipeline interface.
   * RETURNS: Returns false IFF a out-of-scope error occurred.  A false return causes INVALIDATE
   *          to be invoked.
   */
    public abstract boolean WriteReadPackets(IoPacket[] i_Write, IoPacket[] i_Read);

  /**
   * PRECONDITIONS: Must be connected and not in a state where continuous read is on.
   * DESCRIPTION: Sends/Receives packets to this pipeline interface.  User can override
   *              timeout with this form.
   * NOTE: The timeout override is given to ensure that extra-cautious HW retrys can
   *       be accounted for.  This timeout should be the max anticipated time for transfer and response.
   *       This timeout should only be applied to the IoPacket[] i_Read.
   * RETURNS: Returns false IFF a out-of-scope error occurred.  A false return causes INVALIDATE
   *          to be invoked.
   */
    public abstract boolean WriteReadPacketsWithOverride(IoPacket[] i_Write, IoPacket[] i_Read, int i_TimeoutOverride);

    /**
     * The comments for Flush and the two Create methods follow their declarations. Failure is
     * reported only through the boolean.
     */
    public abstract boolean Flush();
    //
    // PRECONDITIONS: Must be connected and not in a continuous read mode
    //
    // DESCRIPTION: Main purpose is to help prevent having stale data sitting on the I/O port.
    //              Also helps ensure that next write/read will have data arriving after device is ready.
    //              One example is the Picosocket type Jacks that continually send data to the PC.
    //

    public abstract IoPacket CreateOutputPacket();
    //
    // Creates a packet designed to hold output/request data.
    //
    public abstract IoPacket CreateInputPacket();
    //
    // Creates a packet designed to hold input/response data.
    //

    /**
   * PRECONDITIONS: Must be connected | Continuous Read needs to be started.
   * DESCRIPTION:   After the continuous RX has been setup, this pulls out one response
   *                packet from the jack.  User would invoke methods "N" times to
   *                pull out N packets.
   * RETURNS:       false if error, true if okay
   */
    public abstract boolean ContinuousRead(IoPacket i_Packet);


    /**
   * PRECONDITIONS: Must be connected |
   *                Secondary input stream and input hooks
   *                need to already be new'd.
   * DESCRIPTION:   Setups up the mechanism to ContinuousRead.
   * SEDONA:        Primarly useful to get rid of the synchronous nature of Read/Write
   * RETURNS:       false if error, true if okay
   */
    public abstract boolean StartContinuousRead();


    /**
   * PRECONDITIONS: Must be connected |
   *                Secondary input stream and input hooks
   *                needs to already be new'd.
   * DESCRIPTION:   Tears down the mechanism to ContinuousRead.
   * SEDONA:        Primarly useful to get rid of the synchronous nature of Read/Write
   * NOTE:          For the PC Jack, this method essentially removes the hooks that
   *                invoke the secondary input buffer.
   * RETURNS:       false if error, true if okay
   */
    public abstract boolean StopContinuousRead();

    /**
     * These four values have no documented range or unit in this interface.
     */
    public int getToken();

    public int getVersionNumber();

    public int getProductID();

    public int getVendorID();

}  // END IoPipe
