/*
 * Drives a region-based firmware update and a region read-back over the TCP sender given to the
 * base class. Each step sends a command with sendPacket and waits for a reply with getPacket. Only
 * status 1 is accepted, and a missing reply becomes DeviceException code 0. writeUpdate records
 * the image size in m_PreviousSize, and calculateUpdateChecksum and finishUpdate use it to size
 * their reply timeouts, so they depend on a prior writeUpdate. The update methods are synchronized
 * on the instance, so two threads cannot interleave their command and reply pairs.
 */
package com.garnelix.harmony.cognac.services.update;

import com.garnelix.harmony.cognac.commands.CalculateUpdateChecksumCommand;
import com.garnelix.harmony.cognac.commands.FinishUpdateCommand;
import com.garnelix.harmony.cognac.commands.Packet;
import com.garnelix.harmony.cognac.commands.ReadRegionCommand;
import com.garnelix.harmony.cognac.commands.ReadRegionDataCommand;
import com.garnelix.harmony.cognac.commands.ReadRegionDoneCommand;
import com.garnelix.harmony.cognac.commands.StartUpdateCommand;
import com.garnelix.harmony.cognac.commands.WriteUpdateDataCommand;
import com.garnelix.harmony.cognac.commands.WriteUpdateDoneCommand;
import com.garnelix.harmony.cognac.commands.WriteUpdateHeaderCommand;
import com.garnelix.harmony.cognac.exception.DeviceException;
import com.garnelix.harmony.cognac.services.AbstractTcpService;
import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.protocol.usblan.ITcpSender;
import com.garnelix.harmony.common.device.services.update.IUpdateService;
import com.garnelix.harmony.common.device.services.update.InvalidDataSection;
import com.garnelix.harmony.common.device.services.update.MemoryType;
import com.garnelix.harmony.common.services.ServiceException;

import org.apache.log4j.Logger;

public class UpdateServiceProxy extends AbstractTcpService implements IUpdateService
{
  private static final Logger LOGGER = Logger.getLogger(UpdateServiceProxy.class);
  /**
   * Holds the size from the last writeUpdate. It starts at -1, which calculateDelay turns into the
   * 50000 floor.
   */
  private int m_PreviousSize = -1;

  /**
   * This is both the reboot delay reported to callers and the minimum reply timeout from
   * calculateDelay.
   */
  protected static final int UPDATE_TIME_OUT = 50000;


  public UpdateServiceProxy(ITcpSender tcpSender)
  {
    super(tcpSender);
  }


  public int getVersion()
  {
    return 1;
  }


  public void waitBeforeWriteStateData()
  {
  }


  public void writeSingleMemory(IProgressContext progressContext, int memoryAddress, int data, MemoryType type)
    throws ServiceException
  {
  }


  public InvalidDataSection verifyUpdate(IProgressContext progress, byte[] i_Data, int regionId)
  {
    return null;
  }


  public int getRebootDelay(int i_size)
  {
    // The size argument is ignored, so every image gets the same reboot delay.
    return UPDATE_TIME_OUT;
  }


  public int getCommunicationConstant(int size)
  {
    // This works out to 900,000 whatever the size.
    return 15 * 60 * 1000;
  }


  public boolean isRequiredHardReset()
  {
    return true;
  }


  public boolean isRequiredToCloseTcpChannelForEachUpdate()
  {
    return false;
  }


  public boolean initiateUpdateTCPChannel()
    throws ServiceException
  {
    return false;
  }


  public boolean closeTcpChannel(int i_Delay)
  {
    return true;
  }


  // Response timeout scaled by the data size, never below UPDATE_TIME_OUT
  private int calculateDelay(int i_size)
  {
    // The timeout is 5000 plus 15000 for each whole MiB plus one. For a 3 MiB image, 5000 + 4 ×
    // 15000 = 65000. For anything under 2 MiB (including -1, since integer division truncates
    // toward zero), the result is at most 35000 and is raised to 50000.
    int delay = 5 * 1000;
    delay += (i_size / (1024 * 1024) + 1) * 15 * 1000;
    if (delay < UPDATE_TIME_OUT) {
      delay = UPDATE_TIME_OUT;
    }
    return delay;
  }


  public synchronized void startUpdate(int i_flags, int i_RegionId)
    throws ServiceException
  {
    // Send start update command
    LOGGER.debug("Send startUpdate command");
    // The flags and region are passed through unchanged. A non-1 status or a missing reply throws.
    final StartUpdateCommand command = new StartUpdateCommand(i_flags, i_RegionId);
    sendPacket(command);
    final Packet responsePacket = getPacket();
    if (null != responsePacket) {
      final int status = responsePacket.getStatus();
      if (status != 1) {
        throw new ServiceException(new DeviceException(status));
      }
    }
    else {
      throw new ServiceException(new DeviceException(0));
    }
  }


  public synchronized void writeUpdate(byte[] i_firmware, int i_size, int regionId, IProgressContext progress)
    throws ServiceException
  {
    // Progress is reported on a child context. Its limit moves through 5, 20, 95 and 100 percent
    // as the header, chunking, data and done phases finish.
    final IProgressContext l_ChildProgress = progress.pushContext();
    l_ChildProgress.setLimitAsPercentage(5.0);
    // The length check only runs when JVM assertions are enabled. Otherwise i_size is trusted as
    // given.
    assert (i_firmware.length == i_size);
    LOGGER.debug("Sending data header");
    // This is recorded before the header is sent, so a later checksum or finish call uses this
    // size even if this write fails.
    m_PreviousSize = i_size;
    // Only the header reply waits with the size-based delay. The data and done replies use the
    // default getPacket.
    final int delay = calculateDelay(i_size);
    final WriteUpdateHeaderCommand headerCommand = new WriteUpdateHeaderCommand(i_size, regionId);
    sendPacket(headerCommand);
    Packet responsePacket = getPacket(delay);
    if (null != responsePacket) {
      int status = responsePacket.getStatus();
      if (status != 1) {
        throw new ServiceException(new DeviceException(status));
      }
      LOGGER.debug("Got data header response OK");
      // Clear the packet
      responsePacket.clear();

      l_ChildProgress.setLimitAsPercentage(20);
      // Send data
      LOGGER.debug("Sending data packets");
      // The image is chopped into packet-sized byte arrays, and every data command is built before
      // any is sent.
      final byte[][] dataBytes = Packet.getChoppedPackets(i_firmware);
      final int numberOfPackets = dataBytes.length;
      final Packet[] outputPackets = new Packet[numberOfPackets];
      for (int indexPacket = 0; indexPacket < numberOfPackets; indexPacket++) {
        outputPackets[indexPacket] = new WriteUpdateDataCommand((byte) regionId, dataBytes[indexPacket]);
      }
      final int last = numberOfPackets;
      l_ChildProgress.setLimitAsPercentage(95);
      for (int index = 0; index < last; index++) {
        // Progress is set before each send as (index + 1) / n. With 4 packets it moves 0.25, 0.5,
        // 0.75, 1.0.
        l_ChildProgress.setProgressAsFraction((index + 1.0) / numberOfPackets);
        LOGGER.debug("Sending data packet[" + index + "]...");

        sendPacket(outputPackets[index]);
        // Read each response; its status is not checked
        responsePacket = getPacket();
        if (null != responsePacket) {
          responsePacket.getStatus();
        }
      }

      LOGGER.debug("Send done packet");
      // After all data packets, the done command must return status 1. A missing reply throws code
      // 0.
      final WriteUpdateDoneCommand doneCommand = new WriteUpdateDoneCommand((byte) regionId);
      sendPacket(doneCommand);
      responsePacket = getPacket();
      if (null != responsePacket) {
        int status2 = responsePacket.getStatus();
        if (status2 != 1) {
          throw new ServiceException(new DeviceException(responsePacket.getStatus()));
        }
        LOGGER.debug("Got done packet response OK");
        // Clear the packet
        responsePacket.clear();
        l_ChildProgress.setLimitAsPercentage(100);
      }
      else {
        throw new ServiceException(new DeviceException(0));
      }
    }
    else {
      throw new ServiceException(new DeviceException(0));
    }
  }


  public boolean isChecksumRequired()
  {
    return true;
  }


  public synchronized int calculateUpdateChecksum(byte[] i_firmware, int i_seed, int i_RegionId)
    throws ServiceException
  {
    LOGGER.debug("Sending calculate checksum packet, seed = " + i_seed);
    // Uses the timeout for the last written size. Without a prior writeUpdate it falls back to
    // 50000.
    int delay = calculateDelay(m_PreviousSize);
    final CalculateUpdateChecksumCommand command = new CalculateUpdateChecksumCommand(i_seed, (byte) i_RegionId);
    sendPacket(command);
    final Packet packet = getPacket(delay);
    if (null != packet) {
      // The checksum is decoded from the re-parsed reply only when its status is 1. Any other
      // status is thrown as a DeviceException.
      final CalculateUpdateChecksumCommand responsePacket = new CalculateUpdateChecksumCommand(packet.getRawBytes());
      final int status = responsePacket.getStatus();
      if (status == 1) {
        final int checksum = responsePacket.getChecksum();
        return checksum;
      }
      throw new ServiceException(new DeviceException(status));
    }
    throw new ServiceException(new DeviceException(0));
  }


  public synchronized void finishUpdate(boolean i_validate, int i_RegionId)
    throws ServiceException
  {
    LOGGER.debug("Sending finish update packet");
    // Like the checksum call, this waits with the size-based delay from the last write. It also
    // passes the validate flag and the region on to the device.
    int delay = calculateDelay(m_PreviousSize);
    final FinishUpdateCommand command = new FinishUpdateCommand(i_validate, (byte) i_RegionId);
    sendPacket(command);
    final Packet responsePacket = getPacket(delay);
    if (null != responsePacket) {
      final int status = responsePacket.getStatus();
      if (status != 1) {
        throw new ServiceException(new DeviceException(status));
      }
    }
    else {
      throw new ServiceException(new DeviceException(0));
    }
  }


  /**
   * First asks the device for the region size and allocates a buffer of exactly that length. It
   * then requests data chunk by chunk and asks for the next chunk after each non-empty one. An
   * empty chunk triggers the done command. Any other response command id ends the loop.
   */
  public synchronized byte[] readRegion(IProgressContext progress, int i_RegionId)
    throws ServiceException
  {
    final IProgressContext l_ChildProgress = progress.pushContext();
    int size = 0;
    l_ChildProgress.setLimitAsPercentage(1);
    LOGGER.debug("Sending read config region packet");
    final ReadRegionCommand command = new ReadRegionCommand(i_RegionId);
    sendPacket(command);
    final Packet readRegionPacket = getPacket();
    if (null != readRegionPacket) {
      final ReadRegionCommand readRegionResponsePacket = new ReadRegionCommand(readRegionPacket.getRawBytes());
      final int status = readRegionResponsePacket.getStatus();
      if (status == 1) {
        size = readRegionResponsePacket.getSize();
        // A negative size is rejected before allocation. A size of 0 yields an empty buffer.
        if (size < 0) {
          throw new ServiceException("Firmware return invalid region size.");
        }
        final byte[] byteData = new byte[size];
        int offset = 0;
        boolean done = false;
        l_ChildProgress.setLimitAsPercentage(99);
        // A second context pushed on the caller's progress tracks the fraction of bytes read.
        final IProgressContext l_ReadProgress = progress.pushContext();
        final ReadRegionDataCommand request = new ReadRegionDataCommand((byte) i_RegionId);
        sendPacket(request);
        // Non-null packets that are not responses are skipped and the loop waits again. A null
        // packet throws code 0.
        while (!done) {
          final Packet responsePacket = getPacket();
          if (null != responsePacket && responsePacket.isResponse()) {
            switch (responsePacket.getCommandId()) {
              // Each reply with command id 72 carries one chunk, which is appended at the current
              // offset.
              case 72:
                final ReadRegionDataCommand response = new ReadRegionDataCommand(responsePacket.getRawBytes(), true);
                final byte[] tempData = response.getData();
                final int length = response.getActualLength();
                // A chunk is rejected if its length is negative, or if it is non-empty but has no
                // data, is longer than its array, or overflows the remaining buffer. For example,
                // with size 1000 and offset 800, a 300-byte chunk exceeds the 200 left and throws.
                if (length < 0 || (length > 0 && (tempData == null || length > tempData.length
                    || length > byteData.length - offset))) {
                  throw new ServiceException("Firmware return invalid region data.");
                }
                if (length > 0) {
                  System.arraycopy(tempData, 0, byteData, offset, length);
                }
                offset += length;
                // A non-empty chunk asks for more. A zero-length chunk marks the end and sends the
                // done command, whose differently numbered reply then ends the loop.
                if (length > 0) {
                  final ReadRegionDataCommand requestData = new ReadRegionDataCommand((byte) i_RegionId);
                  sendPacket(requestData);
                }
                else {
                  final ReadRegionDoneCommand requestData = new ReadRegionDoneCommand((byte) i_RegionId);
                  sendPacket(requestData);
                }
                // With size 1000 and 400 bytes read, progress is 0.4.
                l_ReadProgress.setProgressAsFraction((double) offset / size);
                break;

              default:
                l_ChildProgress.setLimitAsPercentage(100);
                l_ChildProgress.setProgressAsPercentage(100);
                done = true;
                break;
            }
          }
          else if (null == responsePacket) {
            throw new ServiceException(new DeviceException(0));
          }
        }
        // The buffer is returned as filled. If the loop ends before offset reaches size, the
        // remaining bytes stay zero.
        return byteData;
      }
      throw new ServiceException(new DeviceException(status));
    }
    throw new ServiceException(new DeviceException(0));
  }


  /**
   * Forwards non-request packets with service id 2 and command ids 65 to 73 to onPacket. This
   * includes the chunk replies that readRegion waits for.
   */
  public boolean attemptToHandlePacket(Packet packet)
  {
    LOGGER.debug("Attempting to handle LTCP packet: " + packet.toString());
    final byte serviceId = packet.getServiceId();
    final int commandId = packet.getCommandId();
    final boolean isRequest = packet.isRequest();

    if (serviceId == 2) {
      switch (commandId) {
        case 65:
        case 66:
        case 67:
        case 68:
        case 69:
        case 70:
        case 71:
        case 72:
        case 73:
          if (!isRequest) {
            onPacket(packet);
          }
          break;

      }
    }
    return false;
  }


  public void notifyUpgradeOnUnitDisconnected()
  {
    // Delegates to the base class's unit-disconnected notification.
    notifyUnitDisconnected();
  }

}
