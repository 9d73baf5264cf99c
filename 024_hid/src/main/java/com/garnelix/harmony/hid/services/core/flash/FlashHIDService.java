/*
 * Sends flash invalidate, erase, write and read requests to a device over HID and checks each
 * reply for a done status. The public erase, write and read operations first check the address
 * range against the flash memory description. Erase walks block boundaries counted from address
 * zero. Write and read split the data into chunks of 50 packets, retry each chunk up to four
 * times, then ping the unit and throw. Reads rebuild the data from packets carrying ack/try
 * sequence nibbles, closed by a done packet.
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
import com.garnelix.harmony.hid.commands.InvalidateFlashCommand;
import com.garnelix.harmony.hid.commands.ReadFlashCommand;
import com.garnelix.harmony.hid.commands.WriteFlashCommand;
import com.garnelix.harmony.hid.core.flash.IFlashMemory;
import com.garnelix.harmony.hid.core.flash.IFlashService;
import com.garnelix.harmony.hid.services.AbstractHidService;
import com.garnelix.harmony.util.ByteUtil;

import org.apache.log4j.Logger;

/**
 * Flash memory operations over HID.  
 */
public class FlashHIDService extends AbstractHidService implements IFlashService
{
    /**
     * Class Logger
     */
	private static final Logger LOGGER = Logger.getLogger(FlashHIDService.class);	
	
	/**
	 * Flash layout description: total size, valid ranges, and the start and length of each block,
	 * which erase uses to step along block boundaries.
	 */
	private IFlashMemory m_FlashMemory;
    
    
	/**
	 * @param i_HIDSender
	 * @param flashMemory
	 */
	public FlashHIDService(
		IHIDSender i_HIDSender,
		IFlashMemory flashMemory)
	{
		super(i_HIDSender);
		
		m_FlashMemory = flashMemory;
	}

	public int getVersion()
	{
		// Returns a fixed version of zero without querying the device.
		return 0;
	}	

	public int getFlashSize()
	{
		// The size comes from the memory description, not from the device.
		return m_FlashMemory.getSize();
	}

	/**
	 * @throws ServiceException
	 */
	public void invalidateFlash() throws ServiceException
	{
		// One command is sent, then exactly one reply is read and parsed by the command into a
		// done/not-done result.
		InvalidateFlashCommand command = new InvalidateFlashCommand();
		sendHIDData(command.getRawBytes());
		byte[] response = getHIDData();

		DoneResponse returnValue = command.getResponse(response);
		if (returnValue.isDone()) {
			return;
		}

		throw new ServiceException("Cannot invalidate flash");
	}
	
	/**
	 * @throws ServiceException
	 */
	public void eraseFlash(
		int i_Address,
		int i_Length)
	throws ServiceException
	{
		// The range is checked before any HID traffic, so an invalid request sends nothing to the
		// device.
		if (!m_FlashMemory.isValidFlashAddressRange(i_Address, i_Length)) {
			LOGGER.error("Invalid flash erase size");
			throw new ServiceException("Invalid flash erase size");
		}

		/*
		 * Skip blocks before the region start.
		 */
		int blockNum = 0;
		// Blocks are taken as contiguous from address zero, as the assert checks. Erasing starts
		// at the first block boundary at or after i_Address. Example: with 0x1000-byte blocks and
		// i_Address 0x2000, two blocks are skipped and blockNum is 2.
		int currentAddress = 0;
		while (currentAddress < i_Address) {
			assert m_FlashMemory.getBlockStart(blockNum) == currentAddress; 	
			currentAddress += m_FlashMemory.getBlockLength(blockNum);
			blockNum++;
		}
		assert currentAddress >= i_Address;
		
		/*
		 * Erase each block in the region, remembering the last failure.
		 */
		boolean anyFailures = false;
		int failureAddress = -1;
		// Every block that starts before the end is erased whole, even if it runs past the end.
		// Example: address 0x2000, length 0x1800, 0x1000-byte blocks erases the blocks at 0x2000
		// and 0x3000.
		while (currentAddress < i_Address + i_Length) {
			// A failure does not stop the loop, so later blocks are still tried. Only the last
			// failing address is kept for the exception.
			if(!eraseFlashBlock(currentAddress)) {
				anyFailures = true;
				failureAddress = currentAddress;
			}
			
			assert m_FlashMemory.getBlockStart(blockNum) == currentAddress; 	
			currentAddress += m_FlashMemory.getBlockLength(blockNum);
			blockNum++;
		}
		
		if (anyFailures) {
			throw new ServiceException("Cannot erase Flash block : " + ByteUtil.getHexStringFromInt(failureAddress, 8));	
		}
	}
	
	private boolean eraseFlashBlock(int i_Address)
	{
		LOGGER.debug("Erasing block at " + ByteUtil.hex8(i_Address));
		
		EraseFlashCommand command = new EraseFlashCommand(i_Address);
		sendHIDData(command.getRawBytes());
		byte[] response = getHIDData();

		// The unit is pinged whether or not the erase succeeded, before the result is returned.
		DoneResponse returnValue = command.getResponse(response);

		//Ping unit.
		selectivePingUnit();
		
		if (returnValue.isDone()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * @throws ServiceException
	 */
	public void writeFlash(
		IProgressContext i_ProgressContext,
		int i_Address,
		byte[] i_Data,
		boolean i_EraseAll)
	throws ServiceException
	{
		// A nested progress context lets each chunk's progress be reported within the caller's.
		IProgressContext childProgress = i_ProgressContext.pushContext();
		
		assert i_Address >= 0;
		assert i_Data != null;
		
		// Validation comes before the optional erase, so a bad range erases nothing.
		if (!m_FlashMemory.isValidFlashAddressRange(i_Address, i_Data.length)) {
			LOGGER.error("Invalid flash write size");
			throw new ServiceException("Invalid flash write size");
		}

		/*
		 * Erase Flash
		 */
		if (i_EraseAll) {
			// An erase failure throws here, before any data is written.
			eraseFlash(i_Address, i_Data.length);
		}
		
		/*
		 * Write flash
		 */		
		final int maxAddress = i_Address + i_Data.length;
		// Each packet carries the payload minus one overhead byte, matching overwriteFlash's
		// overhead. Example: a 64-byte payload gives 50 * 63 = 3150 bytes per chunk.
		final int maxChunkSize = 50 * (getMaxOutputPayloadSize() - 1);	
		
		int currentAddress = i_Address;
		int dataOffset = 0;
		while (currentAddress < maxAddress) {
			childProgress.setLimitAsFraction(((double) currentAddress - i_Address) / (double) i_Data.length);					
	
			// The last chunk takes the remainder. Example: 7000 bytes with 3150-byte chunks writes
			// 3150, 3150 and then 700.
			int thisChunkSize = maxAddress - currentAddress;
			if (thisChunkSize > maxChunkSize) {
				thisChunkSize = maxChunkSize;
			}
			assert thisChunkSize > 0;

			// The same chunk is sent up to four times. After the fourth failure the unit is pinged
			// and an exception thrown; chunks already written stay written.
			if (!overwriteFlash(childProgress, currentAddress, i_Data, dataOffset, thisChunkSize)) {
				LOGGER.error("Write retry 1");
				if (!overwriteFlash(childProgress, currentAddress, i_Data, dataOffset, thisChunkSize)) {
					LOGGER.error("Write retry 2");
					if (!overwriteFlash(childProgress, currentAddress, i_Data, dataOffset, thisChunkSize)) {
						LOGGER.error("Write retry 3");
						if (!overwriteFlash(childProgress, currentAddress, i_Data, dataOffset, thisChunkSize)) {
							LOGGER.error("Aborting write");
							pingUnit();
							throw new ServiceException("Aborting write");
						}				
					}				
			  }
			}
			
			
			// Address and data offset advance together, so the bytes taken from i_Data always
			// match the flash address.
			currentAddress += thisChunkSize;
			dataOffset += thisChunkSize;
		}	
	}

	/**
	 * Sends the write header, then all data packets plus a closing done packet in one sendHIDData
	 * call, then reads a single reply. Failure is returned as false, not thrown, so the caller can
	 * retry.
	 */
	public boolean overwriteFlash(
			IProgressContext i_ProgressContext,
			int i_Address,
			byte[] i_Data,
			int i_DataOffset,
			int i_DataLength)
	{

		assert i_Data != null;
		assert i_DataOffset + i_DataLength <= i_Data.length;
		
		IProgressContext childProgress = i_ProgressContext.pushContext();
		// The first half of this progress range covers building the packets; the limit is raised
		// to 100 before sending.
		childProgress.setLimitAsPercentage(50.0);															

		LOGGER.debug("Writing at " + ByteUtil.hex8(i_Address) + " with " + ByteUtil.hex8(i_DataLength));

		WriteFlashCommand command = new WriteFlashCommand(i_Address, i_DataLength);
		sendHIDData(command.getRawBytes());		

		int outputReportSize = getMaxOutputPayloadSize();
		final int overhead = 1;
		int numPackets = CommonPacket.calculateNumPacketsForData(i_DataLength, overhead, outputReportSize);		
		
		CommonPacket[] commandData = new CommonPacket[numPackets];

		int offset = 0;
		for (int Index = 0; Index < numPackets; Index++) {
			childProgress.setProgressAsFraction(((double) Index + 1) / numPackets);															
			
			// Each packet's size comes from the bytes still left, so the sizes add up to exactly
			// i_DataLength, as asserted after the loop.
			int numBytes = CommonPacket.calculatePacketSize(i_DataLength - offset, overhead, outputReportSize);				

			FlashData Data = command.getData(i_Data, i_DataOffset + offset, numBytes);			
			commandData[Index] = Data;
			offset += numBytes;
		}
		
		assert offset == i_DataLength;
		childProgress.setLimitAsPercentage(100.0);
		
		// The extra slot holds the done command that ends the data stream.
		byte[][] bytes = new byte[numPackets + 1][];
		for (int index = 0; index < numPackets; index++) {
			bytes[index] = commandData[index].getRawBytes();
		}		
		DoneCommand last = command.getLastCommand();
		bytes[numPackets] = last.getRawBytes();
		sendHIDData(bytes);

		childProgress.setProgressAsPercentage(100.0);

		DoneResponse response = command.getResponse(getHIDData());

//		Ping unit.
		selectivePingUnit();

		if (response.isDone()) {
			return true;
		}
		
		LOGGER.error("Failed to overwrite flash at address " + ByteUtil.hex8(i_Address) + " of length : " + ByteUtil.hex8(i_DataLength));
		return false;
	}	

	/**
	 * @throws ServiceException
	 */
	public void readFlash(
		IProgressContext i_ProgressContext,
		int i_Address,
		byte[] o_Data)
	throws ServiceException
	{
		assert i_ProgressContext != null;
		assert i_Address >= 0;
		assert o_Data != null;
		assert o_Data.length > 0;
		
		if (!m_FlashMemory.isValidFlashAddressRange(i_Address, o_Data.length)) {
			LOGGER.error("Invalid flash read size");
			throw new ServiceException("Invalid flash read size");
		}
		
		// Each input packet gives the payload minus two overhead bytes (command and sequence).
		// Example: a 64-byte payload gives 50 * 62 = 3100 bytes per chunk.
		int maxChunk = getMaxInputPayloadSize() - 2;
		maxChunk *= 50;		
		int maxAddress = i_Address + o_Data.length;
		int currentAddress = i_Address;
		int dataOffset = 0;

		while (currentAddress < maxAddress) {
			int thisChunkSize = maxAddress - currentAddress;
			if (thisChunkSize > maxChunk) {
				thisChunkSize = maxChunk;
			}
			
			// Progress is set to the fraction done including this chunk, before the chunk is read.
			i_ProgressContext.setProgressAsFraction(((double) (currentAddress - i_Address) + thisChunkSize) / (double) o_Data.length);
			assert thisChunkSize > 0;
	
			// Up to four attempts per chunk, then ping and throw. o_Data may already hold the
			// earlier chunks.
			if (!readFlash(currentAddress, o_Data, dataOffset, thisChunkSize)) {
				LOGGER.error("Read retry 1");
				if (!readFlash(currentAddress, o_Data, dataOffset, thisChunkSize)) {
					LOGGER.error("Read retry 2");
					if (!readFlash(currentAddress, o_Data, dataOffset, thisChunkSize)) {
						LOGGER.error("Read retry 3");
						if (!readFlash(currentAddress, o_Data, dataOffset, thisChunkSize)) {
							LOGGER.error("Aborting read");
							pingUnit();
							throw new ServiceException("Aborting read");
						}				
					}				
		  }
		}			
			
			currentAddress += thisChunkSize;
			dataOffset += thisChunkSize;
		}		
	}
	
	/**
	 * Sends one read command and collects numPackets data reports plus one done report. It then
	 * checks their sequence numbers and copies their payloads into o_Data, returning false on any
	 * mismatch so the caller retries.
	 */
	private boolean readFlash(
		int i_Address,
		byte[] o_Data,
		int i_DataOffset,
		int i_Length)
	{
		assert o_Data != null;
		assert i_DataOffset + i_Length <= o_Data.length;
		
		int inputReportSize = getMaxInputPayloadSize();
		final int OVERHEAD = 2;
		int numPackets = CommonPacket.calculateNumPacketsForData(i_Length, OVERHEAD, inputReportSize);

		// Clears pending input so the reports collected below belong to this read.
		clearHIDData();
		
		ReadFlashCommand command = new ReadFlashCommand(i_Address, i_Length);
		sendHIDData(command.getRawBytes());
		
		CommonPacket[] responseData = new CommonPacket[numPackets + 1];
		for (int Index = 0; Index < numPackets + 1; Index++) {
			byte[] data = getHIDDataContinue();
			
			LOGGER.debug("Index : " + Index + " : " +  ByteUtil.getHexStringFromBytes(data));				
			
			// Every report is wrapped as a DoneResponse. Its command code later decides whether it
			// is data or the done reply.
			responseData[Index] = new DoneResponse(data, 80);
		}
		resetHIDReceiver();
		
		/*
		 * Go through responses until done command.  If we find an error, abort now.
		 */
		int currentAck = 0;
		// Starting try at 1 fixes the first expected ack: a first packet with try 0 bumps the ack
		// to 1, while one with try 1 must carry ack 0. Both counters wrap at 16 through the 0x0F
		// mask.
		int currentTry = 1;
		int donePacketIndex = -1;
		int offset = i_DataOffset;
		
		for (int index = 0; index <= numPackets; index++) {
			
			CommonPacket data = responseData[index];
			
			int commandCode = data.getCommandCode();

			// Code 96 is a data packet. Byte 1 is the sequence byte, payload bytes start at raw
			// index 2, and getNumBytes counts the sequence byte, hence the minus one.
			if (commandCode == 96) {
						
				assert data.getNumBytes() > 0;
				
				LOGGER.debug("creating read packet #" + index + " at address " + offset + " of length " + data.getNumBytes());
				
				// High nibble is the ack, low nibble the try.
				int sequence = data.GetByte(1);
				int thisAck = (sequence & 0xF0) >> 4;
				int thisTry = sequence & 0x0F;
				
				// If try is less, then it is a new ACK.
				if (thisTry < currentTry) {
					currentAck++;
					currentAck &= 0x0F;
				}
				
				// A wrong ack fails the whole chunk, and the outer readFlash retries it.
				if (thisAck != currentAck) {
					LOGGER.debug("Invalid ack " + currentAck + " versus " + thisAck);
					return false;
				}				
				
				byte[] packetData = data.getRawBytes();
				int numberOfBytes = data.getNumBytes() - 1;
				System.arraycopy(packetData, 2, o_Data, offset, numberOfBytes);
				offset += numberOfBytes;
				
				currentAck++;
				currentAck &= 0x0F;
				currentTry = thisTry;
			} 
			else if (commandCode == 240) {
				if (index != numPackets) {
					LOGGER.info("Switching tail packets");
					assert index == (numPackets - 1);					
				}

				assert donePacketIndex == -1;
				donePacketIndex = index;
			}
			else{
				// An unrelated command code stops the scan, leaving donePacketIndex at -1 if no
				// done reply was seen, which makes the method return false.
				LOGGER.error("Device returns command that is not related to read flash. It might caused by incorrect clean up by other method.  Command Code: " +  commandCode);
				break;
		    }
		}
			
		assert offset - i_DataOffset == i_Length;
		
		assert donePacketIndex != -1;

		// The read succeeds only if a done reply was found and its done flag is set.
		if (donePacketIndex >= 0){

			DoneResponse last = (DoneResponse) responseData[donePacketIndex];
			if (!last.isDone()) {
				LOGGER.error("Has done command for other commands");
				return false;
			}
		}else{
			LOGGER.error("No response for done command, might implied more data will be returned from device");
			return false;
		  }

		return true;
	}
}
