/*
 * Drives flash operations on a device over HID: invalidating flash, erasing blocks, and writing
 * and reading byte ranges. Each operation sends a command packet and checks a DoneResponse from
 * the device. Address ranges are first validated against the injected flash memory description,
 * which also supplies the block layout used for erase. Writes and reads are split into chunks of
 * up to fifty packets of payload, and each chunk is attempted twice before the operation throws.
 * Chunk-level helpers report failure by returning false, and progress flows through contexts
 * pushed from the caller's context.
 */
package com.garnelix.harmony.hid.services.core.flash;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.commands.CommonPacket;
import com.garnelix.harmony.hid.commands.DoneCommand;
import com.garnelix.harmony.hid.commands.DoneResponse;
import com.garnelix.harmony.hid.commands.EraseFlashCommand;
import com.garnelix.harmony.hid.commands.FlashData;
import com.garnelix.harmony.hid.commands.InvalidateEmbeddedFlashCommand;
import com.garnelix.harmony.hid.commands.InvalidateFlashCommand;
import com.garnelix.harmony.hid.commands.ReadFlashCommand;
import com.garnelix.harmony.hid.commands.WriteFlashCommand;
import com.garnelix.harmony.hid.core.flash.IFlashMemory;
import com.garnelix.harmony.hid.core.flash.IFlashService;
import com.garnelix.harmony.hid.services.AbstractHidService;
import com.garnelix.harmony.util.ByteUtil;

import org.apache.log4j.Logger;

public class FlashHIDService extends AbstractHidService implements
  IFlashService
{

  /**
   * Set in the static initializer below, using this class resolved by name.
   */
  private static final Logger LOGGER;
  private IFlashMemory m_FlashMemory;

  public FlashHIDService(IHIDSender i_HIDSender, IFlashMemory flashMemory)
  {
    super(i_HIDSender);
    m_FlashMemory = flashMemory;
  }

  public int getVersion()
  {
    return 0;
  }

  public int getFlashSize()
  {
    return m_FlashMemory.getSize();
  }

  public void invalidateFlash()
    throws ServiceException
  {
    LOGGER.debug("ready to send invalidate flash command");

    final InvalidateFlashCommand command = new InvalidateFlashCommand();
    sendHIDData(command.getRawBytes());

    // One command, one response, no retry; a response not reporting done throws.
    final byte response[] = getHIDData();
    final DoneResponse returnValue = command.getResponse(response);
    if (returnValue.isDone())
    {
      return;
    }

    throw new ServiceException(1, 2, 11, 3, false);
  }

  public void invalidateEmbeddedFlash()
    throws ServiceException
  {
    LOGGER.debug("ready to send invalidate flash command");

    // Same exchange as invalidateFlash; only the command type and the second exception argument
    // differ.
    final InvalidateEmbeddedFlashCommand command = new InvalidateEmbeddedFlashCommand();
    sendHIDData(command.getRawBytes());

    final byte response[] = getHIDData();
    final DoneResponse returnValue = command.getResponse(response);
    if (returnValue.isDone())
    {
      return;
    }
    throw new ServiceException(1, 11, 11, 3, false);
  }

  public void eraseFlash(int i_Address, int i_Length)
    throws ServiceException
  {
    if (!m_FlashMemory.isValidFlashAddressRange(i_Address, i_Length))
    {
      LOGGER.error("Invalid flash erase size");
      throw new ServiceException("HIDServiceExceptionInvalidFlashRange");
    }

    //
    // Walk up to i_Address. The blocks are not all the same size.
    //
    int blockNum = 0;
    int currentAddress = 0;

    // Sums block lengths from address 0, because blocks differ in size. When i_Address falls
    // inside a block, the walk stops at the next block start and erasing begins there.
    while (currentAddress < i_Address)
    {
      // Checked only with assertions enabled: each block must start where the previous one ended.
      assert (m_FlashMemory.getBlockStart(blockNum) == currentAddress);

      currentAddress += m_FlashMemory.getBlockLength(blockNum);
      blockNum++;
    }

    assert (currentAddress >= i_Address);

    // A failed block does not stop the loop; every block is attempted and only the last failing
    // address is reported, as eight hex digits.
    boolean anyFailures = false;
    int failureAddress = -1;

    // Whole blocks are erased while their start is below the range end, so the last one may extend
    // past it. Example with 0x1000-byte blocks, address 0x2000 and length 0x1800: blocks at 0x2000
    // and 0x3000 are erased, ending at 0x4000.
    while (currentAddress < (i_Address + i_Length))
    {
      if (!eraseFlashBlock(currentAddress))
      {
        anyFailures = true;
        failureAddress = currentAddress;
      }

      assert (m_FlashMemory.getBlockStart(blockNum) == currentAddress);

      currentAddress += m_FlashMemory.getBlockLength(blockNum);
      blockNum++;
    }

    if (anyFailures)
    {
      throw new ServiceException("HIDServiceExceptionCannotEraseFlash",
        new Object[] { ByteUtil.getHexStringFromInt(failureAddress, 8) });
    }
  }

  private boolean eraseFlashBlock(int i_Address)
  {
    LOGGER.debug(new StringBuffer().append("Erasing block at ").append(
      ByteUtil.hex8(i_Address)).toString());

    final EraseFlashCommand command = new EraseFlashCommand(i_Address);
    sendHIDData(command.getRawBytes());

    final byte response[] = getHIDData();
    final DoneResponse returnValue = command.getResponse(response);

    // selectivePingUnit runs after every block, before the result is checked.
    selectivePingUnit();
    if (returnValue.isDone())
    {
      return true;
    }

    return false;
  }

  public void writeFlash(IProgressContext i_ProgressContext, int i_Address,
    byte i_Data[], boolean i_EraseAll)
    throws ServiceException
  {
    final IProgressContext childProgress = i_ProgressContext.pushContext();

    assert (i_Address >= 0);
    assert (i_Data != null);

    if (!m_FlashMemory.isValidFlashAddressRange(i_Address, i_Data.length))
    {
      LOGGER.error("Invalid flash write size");
      throw new ServiceException("HIDServiceExceptionInvalidWriteFlashSize");
    }

    if (i_EraseAll)
    {
      eraseFlash(i_Address, i_Data.length);
    }

    final int maxAddress = i_Address + i_Data.length;

    // Each chunk holds fifty packets of payload minus one overhead byte per packet; with a 64-byte
    // output payload that is 50 × 63 = 3150 bytes.
    int maxChunkSize = 50 * (getMaxOutputPayloadSize() - 1);
    int currentAddress = i_Address;
    int dataOffset = 0;

    while (currentAddress < maxAddress)
    {
      // The limit is set to the fraction already written before this chunk, for example 0 and then
      // 0.5 for a 6300-byte write in two chunks.
      childProgress.setLimitAsFraction(((double) currentAddress - i_Address)
        / i_Data.length);

      int thisChunkSize = maxAddress - currentAddress;
      if (thisChunkSize > maxChunkSize)
      {
        thisChunkSize = maxChunkSize;
      }

      assert (thisChunkSize > 0);

      // Each chunk gets a second attempt; if that fails the unit is pinged and the write aborts,
      // leaving earlier chunks written.
      if (!overwriteFlash(childProgress, currentAddress, i_Data, dataOffset,
        thisChunkSize))
      {
        LOGGER.error("Write retry 1");
        if (!overwriteFlash(childProgress, currentAddress, i_Data, dataOffset,
          thisChunkSize))
        {
          LOGGER.error("Aborting write");
          pingUnit();
          throw new ServiceException("HIDServiceExceptionAbortingWrite");
        }
      }

      currentAddress += thisChunkSize;
      dataOffset += thisChunkSize;
    }
  }

  public boolean overwriteFlash(IProgressContext i_ProgressContext,
    int i_Address, byte i_Data[], int i_DataOffset, int i_DataLength)
  {
    assert (i_Data != null);
    assert (i_DataOffset + i_DataLength) <= i_Data.length;

    // Packet building takes the first half of this context; the second half covers sending the
    // batch.
    final IProgressContext childProgress = i_ProgressContext.pushContext();
    childProgress.setLimitAsPercentage(50D);

    LOGGER.debug(new StringBuffer().append("Writing at ").append(
      ByteUtil.hex8(i_Address)).append(" with ").append(
      ByteUtil.hex8(i_DataLength)).toString());

    final WriteFlashCommand command = new WriteFlashCommand(i_Address,
      i_DataLength);
    sendHIDData(command.getRawBytes());

    final int outputReportSize = getMaxOutputPayloadSize();
    final int overhead = 1;

    // Both helpers count one overhead byte per output report; the per-packet sizes they give must
    // add up to i_DataLength, which the assert after the loop checks.
    final int numPackets = CommonPacket.calculateNumPacketsForData(i_DataLength, 1, outputReportSize);
    final CommonPacket commandData[] = new CommonPacket[numPackets];
    int offset = 0;

    for (int Index = 0; Index < numPackets; Index++)
    {
      childProgress.setProgressAsFraction((double) (Index + 1)
        / (double) numPackets);

      final int numBytes = CommonPacket.calculatePacketSize(i_DataLength
        - offset, 1, outputReportSize);
      final FlashData Data = command.getData(i_Data, i_DataOffset + offset,
        numBytes, outputReportSize);

      commandData[Index] = Data;

      offset += numBytes;
    }

    assert (offset == i_DataLength);
    childProgress.setLimitAsPercentage(100D);

    final byte bytes[][] = new byte[numPackets + 1][];
    for (int index = 0; index < numPackets; index++)
    {
      bytes[index] = commandData[index].getRawBytes();
    }

    final DoneCommand last = command.getLastCommand();
    bytes[numPackets] = last.getRawBytes();
    sendHIDData(bytes);
    childProgress.setProgressAsPercentage(100D);

    // A single response answers the whole batch; false is returned rather than thrown so
    // writeFlash can retry.
    final DoneResponse response = command.getResponse(getHIDData());
    selectivePingUnit();

    if (response.isDone())
    {
      return true;
    }
    else
    {
      LOGGER.error(new StringBuffer().append("Failed to overwrite flash at address ").append(ByteUtil.hex8(i_Address)).append(" of length : ").append(ByteUtil.hex8(i_DataLength)).toString());
      return false;
    }

  }

  public void readFlash(IProgressContext i_ProgressContext, int i_Address,
    byte[] o_Data)
    throws ServiceException
  {
    assert (i_ProgressContext != null);
    assert (i_Address >= 0);
    assert (o_Data != null);
    assert (o_Data.length > 0);

    if (!m_FlashMemory.isValidFlashAddressRange(i_Address, o_Data.length))
    {
      LOGGER.error("Invalid flash read size");
      throw new ServiceException("HIDServiceExceptionInvalidReadFlashSize");
    }

    // Fifty packets per chunk, each losing two overhead bytes; a 64-byte input payload gives 50 ×
    // 62 = 3100 bytes.
    int
      maxChunk = getMaxInputPayloadSize() - 2;
      maxChunk *= 50;
      
    int
      maxAddress = i_Address + o_Data.length;
    int
      currentAddress = i_Address;
    int
      dataOffset = 0;

    while (currentAddress < maxAddress)
    {
      int thisChunkSize = maxAddress - currentAddress;
      if (thisChunkSize > maxChunk)
      {
        thisChunkSize = maxChunk;
      }

      // Progress is set before reading and already counts the current chunk, so it reaches 1.0
      // when the last chunk starts.
      i_ProgressContext.setProgressAsFraction((double) (((currentAddress - i_Address) + thisChunkSize))/ (double) o_Data.length);

      assert (thisChunkSize > 0);

      // A failed chunk is read once more; a second failure aborts, and bytes already copied into
      // o_Data stay in place.
      if (!readFlash(currentAddress, o_Data, dataOffset, thisChunkSize))
      {
        LOGGER.error("Read retry 1");

        if (!readFlash(currentAddress, o_Data, dataOffset, thisChunkSize))
        {
          LOGGER.error("Aborting read");
          throw new ServiceException("HIDServiceExceptionAbortingRead");
        }
      }

      currentAddress += thisChunkSize;
      dataOffset += thisChunkSize;
    }
  }

  private boolean readFlash(int i_Address, byte[] o_Data, int i_DataOffset,
    int i_Length)
  {
    assert (o_Data != null);
    assert (i_DataOffset + i_Length) <= o_Data.length;

    final int inputReportSize = getMaxInputPayloadSize();
    final int overhead = 2;

    final int numPackets = CommonPacket.calculateNumPacketsForData(i_Length, 2, inputReportSize);

    LOGGER.debug("clearHIDData");
    // Pending input is cleared so stale packets from earlier exchanges are not parsed as read
    // data.
    clearHIDData();

    final ReadFlashCommand command = new ReadFlashCommand(i_Address, i_Length);

    LOGGER.
      debug(
        new StringBuffer().append("sendHIDData (ReadFlashCommand) :: address: "
                                  ).append(
          i_Address).append("; length: ").append(i_Length).
        toString());
    sendHIDData(command.getRawBytes());

    LOGGER.debug(new StringBuffer().append(
      "start to read flash data: numPackets: ").append(numPackets).toString());
    final CommonPacket responseData[] = new CommonPacket[numPackets + 1];
    for (int Index = 0; Index < numPackets + 1; Index++)
    {
      final byte[] data = getHIDDataContinue();

      if (data != null)
      {
        LOGGER.debug(new StringBuffer().append("Index : ").append(Index).
          append(
            " : ").append(ByteUtil.getHexStringFromBytes(data)).toString());
      }
      else
      {
        LOGGER.warn("NULL packet read.");
      }

      // Every packet, data or done, is wrapped as a DoneResponse; its command code decides its
      // role later.
      final DoneResponse doneResponse = new DoneResponse(data, 80);
      responseData[Index] = doneResponse;

      // A done packet ends collection early, except at index numPackets - 1. There it may have
      // arrived just ahead of the last data packet, so one more packet is read.
      if (doneResponse.isDone() && Index != numPackets - 1)
      {
        break;
      }
    }
    LOGGER.debug("resetHIDReceiver");
    resetHIDReceiver();

    // Expected ack and last try value, both four-bit counters checked against each data packet's
    // sequence byte.
    int currentAck = 0;
    int currentTry = 1;
    int donePacketIndex = -1;

    int offset = i_DataOffset;

    for (int index = 0; index <= numPackets; index++)
    {
      final CommonPacket data = responseData[index];
      if (data == null)
      {
        break;
      }
      final int commandCode = data.getCommandCode();

      if (commandCode == 0x60)
      {
        assert (data.getNumBytes() > 0);
        LOGGER.debug(new StringBuffer().append("creating read packet #").append(index).
                     append(" at address ").append(offset).append(" of length ").
                     append(data.getNumBytes()).toString());
        // High nibble holds the ack counter, low nibble the try counter
        int sequence = (int) data.GetByte(1);
        int thisAck = (sequence & 0xf0) >> 4;

        int thisTry = sequence & 0xf;
        // A try value lower than the previous one advances the expected ack by an extra step
        // before comparing. Example: after a packet with ack 0 and try 1 the expected ack is 1; a
        // next sequence byte 0x20 (ack 2, try 0) advances it to 2 and passes.
        if (thisTry < currentTry)
        {
          currentAck++;
          currentAck &= 0xf;
        }

        // Any mismatch fails the whole chunk so the caller can read it again.
        if (thisAck != currentAck)
        {
          LOGGER.debug(new StringBuffer().append("Invalid ack ").append(currentAck).append(
            " versus ").append(thisAck).toString());
          return false;
        }

        byte[] packetData = data.getRawBytes();

        int numberOfBytes = data.getNumBytes() - 1;
        // The two leading raw bytes are skipped, and getNumBytes() - 1 bytes are copied into
        // o_Data at the running offset.
        System.arraycopy(packetData, 2, o_Data, offset, numberOfBytes);
        offset += numberOfBytes;

        currentAck++;
        currentAck &= 0xf;
        currentTry = thisTry;
      } else if (commandCode == 0xf0) {
        // A done packet one slot early means the final data packet came after it.
        if (index != numPackets)
        {
          LOGGER.info("Switching tail packets");
          assert (index == (numPackets - 1));
        }

        assert (donePacketIndex == -1);
        donePacketIndex = index;
      } else {
        LOGGER.error(new StringBuffer().append("Device returns command that is not related to read flash. It might caused by incorrect clean up by other method.  Command Code: "
                                               ).append(
          commandCode).toString());
        // An unrelated command code stops parsing; the result then rests on the done and
        // byte-count checks below.
        break;
      }
    }

    assert ((offset - i_DataOffset) == i_Length);
    assert (donePacketIndex != -1);

    if (donePacketIndex >= 0)
    {
      final DoneResponse last = (DoneResponse) responseData[donePacketIndex];
      // Success needs a done packet reporting done and exactly i_Length bytes copied; anything
      // else returns false for a retry.
      if (last.isDone() && (offset - i_DataOffset) == i_Length)
      {
        return true;
      }

      LOGGER.error("Has done command for other commands");
    } else
    {
      LOGGER.error("No response for done command, might implied more data will be returned from device");
    }
    return false;
  }

  static Class flashHIDServiceClass;

  static
  {
    LOGGER = Logger.getLogger(flashHIDServiceClass == null ? (flashHIDServiceClass = classForName("com.garnelix.harmony.hid.services.core.flash.FlashHIDService")) :
                              flashHIDServiceClass);
  }

  // Resolves a class by name, turning a missing class into an error
  static Class classForName(String s)
    {
    	try
    	{
    		return Class.forName(s);
    	}
    	catch(ClassNotFoundException exception)
    	{
    		// Keeping the ClassNotFoundException as cause leaves it in the stack trace; being
    		// unchecked, the error needs no handling in the static initializer.
    		throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(exception);
    	}
    }
}
