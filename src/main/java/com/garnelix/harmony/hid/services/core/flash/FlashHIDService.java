/*
 * Carries out flash invalidate, erase, write and read operations on a device over HID, using the
 * injected flash memory model for size, block layout and range checks. Each operation sends a
 * command and decodes one response as a DoneResponse whose isDone flag decides success. Writes
 * optionally erase first, then split the data into chunks that overwriteFlash sends as a batch of
 * data packets plus a closing done command. Reads split into chunks that the private readFlash
 * collects as data packets plus a done packet, checking a rolling ack nibble in each data packet.
 * Write and read chunks are each retried once before a ServiceException is thrown.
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

public class FlashHIDService extends AbstractHidService implements IFlashService
{
	/** The log. */
	private final static Logger LOGGER = Logger.getLogger(FlashHIDService.class);	
	
	/** The flash memory. */
	private IFlashMemory m_FlashMemory;
	
	/**
	 * The flash memory object supplies the size, the block boundaries and the address range
	 * validation that every public operation relies on.
	 */
	public FlashHIDService(IHIDSender i_Sender, IFlashMemory flashMemory) {
		super(i_Sender);
		m_FlashMemory = flashMemory;
	}

	public int getVersion() {
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see com.garnelix.harmony.hid.core.flash.IFlashService#getFlashSize()
	 */
	public int getFlashSize()
	{
		return m_FlashMemory.getSize();
	}

	/* (non-Javadoc)
	 * @see com.garnelix.harmony.hid.core.flash.IFlashService#invalidateFlash()
	 */
	public void invalidateFlash() throws ServiceException {
		LOGGER.debug("ready to send invalidate flash command");
    	InvalidateFlashCommand command = new InvalidateFlashCommand();
        sendHIDData(command.getRawBytes());
		// The single reply to the invalidate command is read straight after sending it, so no
		// other traffic may be pending on the sender.
		byte[] response = getHIDData();
    	DoneResponse returnValue = command.getResponse(response);
		
		// Any reply that is not a done response raises a ServiceException with fixed numeric
		// arguments.
		if (returnValue.isDone()) return;
		
		throw new ServiceException(1, 2, 11, 3, false);
	}
	
	/* (non-Javadoc)
	 * @see com.garnelix.harmony.hid.core.flash.IFlashService#invalidateEmbeddedFlash()
	 */
	public void invalidateEmbeddedFlash() throws ServiceException {
		LOGGER.debug("ready to send invalidate flash command");
    	InvalidateEmbeddedFlashCommand command = new InvalidateEmbeddedFlashCommand();
        sendHIDData(command.getRawBytes());
		byte[] response = getHIDData();
    	DoneResponse returnValue = command.getResponse(response);
		
		if (returnValue.isDone()) return;
		// Same exchange as invalidateFlash, differing only in the command class and in the second
		// argument of the exception.
		throw new ServiceException(1, 11, 11, 3, false);
	}

	/* (non-Javadoc)
	 * @see com.garnelix.harmony.hid.core.flash.IFlashService#eraseFlash(int, int)
	 */
	public void eraseFlash(int i_Address, int i_Length) throws ServiceException {
		// The range is validated before any command is sent, so an invalid request leaves the
		// device untouched.
		if (!m_FlashMemory.isValidFlashAddressRange(i_Address, i_Length)) {
			LOGGER.error("Invalid flash erase size");
			throw new ServiceException("HIDServiceExceptionInvalidFlashRange");
		}
		// Erase whole blocks: walk to the first block boundary at or after i_Address.
		int blockNum = 0;
		int currentAddress = 0;
		// Walks the block table from address 0 summing block lengths, so erasing starts at the
		// first block boundary at or after i_Address. With 0x1000-byte blocks and i_Address
		// 0x1800, currentAddress moves 0x1000, 0x2000 and erasing begins at 0x2000.
		while (currentAddress < i_Address) {
			assert m_FlashMemory.getBlockStart(blockNum) == currentAddress;
			currentAddress += m_FlashMemory.getBlockLength(blockNum);
			blockNum++;
		}
		assert currentAddress >= i_Address;
		
		// Erase
		boolean anyFailures = false;
		int failureAddress = -1;
        // Erases every block whose start lies below the range end, so the last block is erased
        // whole even if it runs past the end. With 0x1000-byte blocks, address 0 and length 0x1800
        // erases the blocks at 0x0 and 0x1000.
        while (currentAddress < i_Address + i_Length) {
        	// A failed block does not stop the loop; the remaining blocks are still erased and
        	// only the last failing address is reported.
        	if (!eraseFlashBlock(currentAddress)) {
        		anyFailures = true;
        		failureAddress = currentAddress;
        	}
			assert m_FlashMemory.getBlockStart(blockNum) == currentAddress;
			currentAddress += m_FlashMemory.getBlockLength(blockNum);
			blockNum++;
        }
        if (anyFailures) {
    		throw new ServiceException("HIDServiceExceptionCannotEraseFlash", new Object[] { ByteUtil.getHexStringFromInt(failureAddress, 8) });
        }
	}
	
	private boolean eraseFlashBlock(int i_Address)
	{
		LOGGER.debug("Erasing block at " + ByteUtil.hex8(i_Address));
		EraseFlashCommand command = new EraseFlashCommand(i_Address);
		sendHIDData(command.getRawBytes());
		byte[] response = getHIDData();
        DoneResponse returnValue = command.getResponse(response);
  
        // The unit is pinged after every block erase, whether or not it succeeded.
        selectivePingUnit();
        if (returnValue.isDone()) return true;
        return false;
	}

	/* (non-Javadoc)
	 * @see com.garnelix.harmony.hid.core.flash.IFlashService#writeFlash(com.garnelix.harmony.common.device.progress.IProgressContext, int, byte[], boolean)
	 */
	public void writeFlash(IProgressContext i_ProgressContext, int i_Address, byte[] i_Data, boolean i_EraseAll) throws ServiceException
	{
		// Progress for the chunks is reported through a child context pushed onto the caller's
		// context.
		IProgressContext childProgress = i_ProgressContext.pushContext();
		assert i_Address >= 0;
		assert i_Data != null;
		if (!m_FlashMemory.isValidFlashAddressRange(i_Address, i_Data.length)) {
			LOGGER.error("Invalid flash write size");
			throw new ServiceException("HIDServiceExceptionInvalidWriteFlashSize");
		}
		// When requested, erasing covers exactly the validated write range, rounded to whole
		// blocks by eraseFlash.
		if (i_EraseAll) {
			eraseFlash(i_Address, i_Data.length);
		}

        int maxAddress = i_Address + i_Data.length;
        // A chunk holds up to 50 packets of payload, each losing one byte to its header; with a
        // 64-byte payload that is 50 * 63 = 3150 bytes.
        final int maxChunkSize = 50 * (getMaxOutputPayloadSize()-1);

        int currentAddress = i_Address;
        int dataOffset = 0;
        while (currentAddress < maxAddress) {
            // The progress limit is set to the fraction already written before this chunk starts.
            childProgress.setLimitAsFraction(((double) currentAddress - i_Address) / i_Data.length);
        	int thisChunkSize = maxAddress - currentAddress;
        	if (thisChunkSize > maxChunkSize) thisChunkSize = maxChunkSize; 
            assert thisChunkSize > 0;
        	
        	// A failed chunk is retried once at the same address and offset; a second failure
        	// pings the unit and aborts the write.
        	if (!overwriteFlash(childProgress, currentAddress, i_Data, dataOffset, thisChunkSize)) {
        		LOGGER.error("Write retry 1");
            	if (!overwriteFlash(childProgress, currentAddress, i_Data, dataOffset, thisChunkSize)) {
            		LOGGER.error("Aborting write");
                	pingUnit();
            		throw new ServiceException("HIDServiceExceptionAbortingWrite");
            	}
        	}
        	
        	currentAddress += thisChunkSize;
        	dataOffset += thisChunkSize;
        }
	}

	/**
	 * Sends one chunk: the write command first, then all data packets and a done command in a
	 * single batch, then reads one reply. The first half of the child progress covers building
	 * packets and the second half covers sending them.
	 */
	public boolean overwriteFlash(IProgressContext i_ProgressContext, int i_Address, byte[] i_Data, int i_DataOffset, int i_DataLength) {
		assert i_Data != null;
		assert i_DataOffset + i_DataLength <= i_Data.length;

		IProgressContext childProgress = i_ProgressContext.pushContext();
		childProgress.setLimitAsPercentage(50.0);
        
		LOGGER.debug("Writing at " + ByteUtil.hex8(i_Address) + " with " + ByteUtil.hex8(i_DataLength));
        WriteFlashCommand command = new WriteFlashCommand(i_Address, i_DataLength);
        sendHIDData(command.getRawBytes());
        
        int outputReportSize = getMaxOutputPayloadSize();
        // Each outgoing data packet spends one byte on its header.
        int dataHeadSize = 1;

        int numPackets = CommonPacket.calculateNumPacketsForData(i_DataLength, dataHeadSize, outputReportSize);
        
        CommonPacket [] commandData = new CommonPacket[numPackets];

    	int offset = 0;
        for ( int Index = 0; Index < numPackets; Index++ )
        {
        	childProgress.setProgressAsFraction((Index+1) / (double) numPackets);
        	
			FlashData Data;
			// Each packet's size is computed from the bytes still remaining, so the sizes add up
			// to i_DataLength.
			int numBytes = CommonPacket.calculatePacketSize(i_DataLength - offset, dataHeadSize, outputReportSize);
			Data = command.getData(i_Data, i_DataOffset + offset, numBytes, outputReportSize);
        	commandData[Index] = Data;
        	offset += numBytes;
        }
        assert offset == i_DataLength;
        
		childProgress.setLimitAsPercentage(100.0);
		
		// Send all of the packets at once
		byte[][] bytes = new byte[numPackets + 1][];
		for (int index = 0; index < numPackets; index++) {
			bytes[index] = commandData[index].getRawBytes();
		}
		DoneCommand last = command.getLastCommand();
		bytes[numPackets] = last.getRawBytes();
	    sendHIDData(bytes);
		
        childProgress.setProgressAsPercentage(100.0);
		
		// Only one reply is read for the whole batch; success depends on it being a done response.
		DoneResponse response = command.getResponse(getHIDData());
        
		selectivePingUnit();
		if (response.isDone()) return true;
		
		LOGGER.error("Failed to overwrite flash at address " + ByteUtil.hex8(i_Address) + " of length : " + ByteUtil.hex8(i_DataLength));
		return false;
	}
	
	public void readFlash(IProgressContext i_ProgressContext, int i_Address, byte[] o_Data) throws ServiceException
	{
		assert i_ProgressContext != null;
		assert i_Address >= 0;
		assert o_Data != null;
		assert o_Data.length > 0;
		if (!m_FlashMemory.isValidFlashAddressRange(i_Address, o_Data.length)) {
			LOGGER.error("Invalid flash read size");
			throw new ServiceException("HIDServiceExceptionInvalidReadFlashSize");
		}
		
		// Incoming data packets spend two bytes on their header, so a chunk is 50 * (payload - 2);
		// a 64-byte payload gives 3100 bytes.
		int maxChunk = getMaxInputPayloadSize() - 2;
        final int maxChunkSize  = 50 * maxChunk;
        int maxAddress = i_Address + o_Data.length;
        int currentAddress = i_Address;
        int dataOffset = 0;
        while (currentAddress < maxAddress) {
        	int thisChunkSize = maxAddress - currentAddress;
        	if (thisChunkSize > maxChunkSize) thisChunkSize = maxChunkSize; 
        	// Progress is set to the fraction that will be complete once this chunk finishes.
        	i_ProgressContext.setProgressAsFraction((currentAddress - i_Address + thisChunkSize)/(double)o_Data.length);
            assert thisChunkSize > 0;
        	
        	// A failed chunk read is retried once before the read is aborted.
        	if (!readFlash(currentAddress, o_Data, dataOffset, thisChunkSize)) {
        		LOGGER.error("Read retry 1");
        		if (!readFlash(currentAddress, o_Data, dataOffset, thisChunkSize)) {
        			LOGGER.error("Aborting read");
        			throw new ServiceException("HIDServiceExceptionAbortingRead");
        		}
        	}
        	
        	currentAddress += thisChunkSize;
        	dataOffset += thisChunkSize;
        }
	}
	
	private boolean readFlash(int i_Address, byte[] o_Data, int i_DataOffset, int i_Length)
	{
		assert o_Data != null;
		assert i_DataOffset + i_Length <= o_Data.length;

        int inputReportSize = getMaxInputPayloadSize();
        int datFlashDataHeadSize = 2;
        int numPackets = CommonPacket.calculateNumPacketsForData(i_Length, datFlashDataHeadSize, inputReportSize);
        
        //clear any HID data that is hanging around
        LOGGER.debug("clearHIDData");
        // Stale reports are cleared first so they are not parsed as part of this read.
        clearHIDData();
		
		//send command
        ReadFlashCommand command = new ReadFlashCommand(i_Address, i_Length);
        LOGGER.debug("sendHIDData (ReadFlashCommand) :: address: " + i_Address + "; length: " + i_Length);
        sendHIDData(command.getRawBytes());
        LOGGER.debug("start to read flash data: numPackets: " + numPackets);
        
		//read the response
        // One more packet for the done response
        CommonPacket[] responseData = new CommonPacket[numPackets + 1];
        // Reads up to numPackets + 1 reports, stopping early on a done response unless it arrives
        // in the last data slot, where the final data packet may still follow it. Slots after an
        // early stop stay null.
        for ( int Index = 0; Index < numPackets + 1; Index++ )
        {
			byte[] Data = getHIDDataContinue();
			DoneResponse doneResponse = new DoneResponse(Data, CommonPacket.COMMAND_READ_FLASH);
			responseData[Index] = doneResponse;
			if (doneResponse.isDone() && Index != numPackets - 1) break;
        }
        LOGGER.debug("resetHIDReceiver");
        resetHIDReceiver();
        
        int currentAck = 0;
        int currentTry = 1;
        int donePacketIndex = -1;
        int offset = i_DataOffset;
        for (int index = 0; index <= numPackets; ++index) {
    		CommonPacket data = responseData[index];
    		if (data == null) break;
        	int commandCode = data.getCommandCode();
        	if (commandCode == CommonPacket.COMMAND_READ_FLASH_DATA)
        	{
            	assert data.getNumBytes() > 0;
        		// Byte 1 carries the ack counter in its high nibble and a try counter in its low
        		// nibble.
        		int sequence = data.GetByte(1);
        		int thisAck = (sequence & 0xF0) >> 4;
        		int thisTry = (sequence & 0x0F);
        		// When the try counter drops below the previous packet's, the expected ack
        		// advances an extra step. With currentAck 3, currentTry 2 and an incoming try of
        		// 1, the packet must carry ack 4.
        		if (thisTry < currentTry) {
        			currentAck = (currentAck + 1) & 0x0F;
        		}
        		if (thisAck != currentAck) {
        			LOGGER.debug("Invalid ack " + currentAck + " versus " + thisAck);
        			return false;
        		}
        		byte[] packetData = data.getRawBytes();
        		// Copies getNumBytes() - 1 bytes starting at raw byte 2, past the first two raw
        		// bytes, into the caller's buffer.
        		int numberOfBytes = data.getNumBytes() - 1;
        		System.arraycopy(packetData, 2, o_Data, offset, numberOfBytes);
        		offset += numberOfBytes;
        		// The expected ack wraps within 0 to 15 after each data packet.
        		currentAck = (currentAck + 1) & 0x0F;
        		currentTry = thisTry;
        	}
        	else if (commandCode == CommonPacket.COMMAND_DONE)
        	{
        		// A done packet ahead of the last data packet is accepted; the assertion only
        		// allows it one slot early.
        		if (index != numPackets) {
        			// Sometimes the done packet is received before the last data packet
        			LOGGER.info("Switching tail packets");
        			assert index == numPackets - 1;
        		}
        		assert donePacketIndex == -1;
        		donePacketIndex = index;
        	}
        	else
        	{
        		// Any other command code stops parsing, which leaves the byte count short and
        		// makes the read fail.
        		LOGGER.error("Device returns command that is not related to read flash. It might caused by incorrect clean up by other method.  Command Code: " + commandCode);
        		break;
        	}
        }
        assert offset - i_DataOffset == i_Length;
        assert donePacketIndex != -1;
        // Success requires a done packet whose isDone is true and exactly i_Length bytes copied;
        // any other outcome returns false so the caller can retry.
        if (donePacketIndex >= 0) {
        	DoneResponse last = (DoneResponse) responseData[donePacketIndex];
        	if (last.isDone() && offset - i_DataOffset == i_Length) return true;
    		LOGGER.error("Has done command for other commands");
        }
        else {
    		LOGGER.error("No response for done command, might implied more data will be returned from device");
        }

        return false;
	}
	
}
