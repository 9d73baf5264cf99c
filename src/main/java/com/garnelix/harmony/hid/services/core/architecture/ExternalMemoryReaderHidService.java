/*
 * Checks and reads configuration data held in serial flash, where a physical offset plus the flash
 * memory's virtual base gives the virtual address the flash service reads.
 * readConfigurationByteArray turns a physical address into a virtual one and checks that the whole
 * span starts at or after the architecture service's configuration base and ends within the
 * physical flash size. Only then does it read through the flash service. readConfigurationPointer
 * reads three bytes this way and returns them as an int.
 */
package com.garnelix.harmony.hid.services.core.architecture;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.progress.ProgressContext;
import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.services.architecture.IArchitectureService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.core.architecture.IExternalMemoryReaderService;
import com.garnelix.harmony.hid.core.flash.IFlashMemory;
import com.garnelix.harmony.hid.core.flash.IFlashService;
import com.garnelix.harmony.hid.services.AbstractHidService;
import com.garnelix.harmony.util.ByteUtil;

public class ExternalMemoryReaderHidService extends AbstractHidService implements IExternalMemoryReaderService
{
	private static final int MAXIMUM_MEMORY_RANGE = 0x80000;
	private IFlashMemory m_FlashMemory;

	public ExternalMemoryReaderHidService(IHIDSender i_HIDSender, IFlashMemory i_flashMemory)
	{
		super(i_HIDSender);
		m_FlashMemory = i_flashMemory;
	}

	public int getVersion()
	{
		return 0;
	}

	@Override
	public void verifyConfigurationAddress(int i_virtualAddress) throws ServiceException
	{
		// With a size of zero only the start is checked, so an address equal to the flash size
		// still passes the upper bound.
		verifyConfigurationAddressRange(i_virtualAddress, 0);
	}

	@Override
	public void verifyConfigurationAddressRange(int i_virtualAddress, int i_size) throws ServiceException
	{
		IArchitectureService architectureService = (IArchitectureService) getService(IArchitectureService.class);

		int physicalAddress = getPhysicalAddressFromVirtualAddress(i_virtualAddress);

		// The configuration must start at or after the configuration base address and must not extend past the physical flash size
		if (physicalAddress < architectureService.getConfigurationBaseAddress())
		{
			throw new ServiceException("HIDServiceExceptionExceedMinimum");
		}
		else if (physicalAddress + i_size > m_FlashMemory.getPhysicalSerialFlashSize())
		{
			// The end is exclusive: with a flash size of 0x100000, a start of 0xFFFFE and a size
			// of 3, the sum is 0x100001, so this throws.
			throw new ServiceException("HIDServiceExceptionExceedMaximum");
		}
	}

	@Override
	public int readConfigurationPointer(int i_physicalAddress) throws ServiceException
	{
		byte [] pointerData = new byte[3];

		readConfigurationByteArray(new ProgressContext(), i_physicalAddress, pointerData);

		//convert to int and return
		return ByteUtil.getIntFromBytes(pointerData);
	}

	@Override
	public void readConfigurationByteArray(IProgressContext progress, int i_physicalAddress, byte [] o_data) throws ServiceException
	{
		// The child context is limited to 5% while the range is checked, then raised to 100%
		// before the read.
		IProgressContext childProgress = progress.pushContext();
		childProgress.setLimitAsPercentage(5.0);
		int virtualAddress = getVirtualAddressFromPhysicalAddress(i_physicalAddress);

		// Bytes are read only after this check passes, so an out-of-range request leaves o_data
		// untouched.
		verifyConfigurationAddressRange(virtualAddress, o_data.length);
		childProgress.setLimitAsPercentage(100.0);
		IFlashService flashService = (IFlashService) getService(IFlashService.class);
		flashService.readFlash(progress, virtualAddress, o_data);
	}

	private int getVirtualAddressFromPhysicalAddress(int i_physicalAddress)
	{
		return m_FlashMemory.getVirtualSerialFlashAddress() + i_physicalAddress;
	}

	private int getPhysicalAddressFromVirtualAddress(int i_virtualAddress)
	{
		int virtualSerialFlashAddress = m_FlashMemory.getVirtualSerialFlashAddress();
		// Addresses below the virtual base are taken as already physical. With a base of 0x200000,
		// 0x200010 maps to 0x10, and 0x10 stays 0x10.
		if (i_virtualAddress >= virtualSerialFlashAddress)
		{
			return i_virtualAddress - virtualSerialFlashAddress;
		}
		else
		{
			return i_virtualAddress;
		}
	}
}
