/*
 * Reads device configuration memory after checking addresses against the configured bounds, then
 * reads through the flash service. Addresses come in two forms: physical, counted from zero, and
 * virtual, shifted by the architecture service's virtual serial flash address.
 * readConfigurationByteArray converts a physical address to virtual and runs
 * verifyConfigurationAddressRange. That check converts back to physical, tests the configuration
 * base address and the upper limit, and only then are the bytes read. readConfigurationPointer
 * builds on it to read a three-byte value, and both services are looked up again on every call.
 */
package com.garnelix.harmony.hid.services.core.architecture;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.progress.ProgressContext;
import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.services.architecture.IArchitectureService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.core.architecture.IExternalMemoryReaderService;
import com.garnelix.harmony.hid.core.flash.IFlashService;
import com.garnelix.harmony.hid.services.AbstractHidService;
import com.garnelix.harmony.util.ByteUtil;

public class ExternalMemoryReaderHidService extends AbstractHidService
		implements IExternalMemoryReaderService {
	/**
	 * The end of a checked range may equal this value. At physical address 524280, a size of 8
	 * passes and a size of 9 throws.
	 */
	private static final int MAXIMUM_MEMORY_RANGE = 524288;
	static Class architectureServiceClass;
	static Class flashServiceClass;

	public ExternalMemoryReaderHidService(final IHIDSender hidSender) {
		super(hidSender);
	}

	@Override
	public int getVersion() {
		return 0;
	}

	@Override
	public void verifyConfigurationAddress(final int i_virtualAddress)
			throws ServiceException {
		// Size zero tests only the start address against both bounds.
		this.verifyConfigurationAddressRange(i_virtualAddress, 0);
	}

	@Override
	public void verifyConfigurationAddressRange(final int i_virtualAddress,
			final int i_size) throws ServiceException {
		final IArchitectureService service = (IArchitectureService) this
				.getService((ExternalMemoryReaderHidService.architectureServiceClass == null) ? (ExternalMemoryReaderHidService.architectureServiceClass = loadClass("com.garnelix.harmony.common.device.services.architecture.IArchitectureService"))
						: ExternalMemoryReaderHidService.architectureServiceClass);
		final int physicalAddress = this
				.getPhysicalAddressFromVirtualAddress(i_virtualAddress);
		// Anything before the configuration base address is refused, even when it lies inside
		// flash.
		if (physicalAddress < service.getConfigurationBaseAddress()) {
			throw new ServiceException("Exceed the minimum range of the address");
		}
		if (physicalAddress + i_size > 524288) {
			throw new ServiceException("Exceed the maximum range of the address");
		}
	}

	@Override
	public int readConfigurationPointer(final int i_physicalAddress)
			throws ServiceException {
		// Three bytes are read and decoded by ByteUtil.getIntFromBytes, which defines the byte
		// order.
		final int pointerDataSize = 3;
		final byte[] pointerData = new byte[pointerDataSize];
		this.readConfigurationByteArray(new ProgressContext(),
				i_physicalAddress, pointerData);
		return ByteUtil.getIntFromBytes(pointerData);
	}

	@Override
	public void readConfigurationByteArray(final IProgressContext progress,
			final int i_physicalAddress, final byte[] o_data)
			throws ServiceException {
		// A child context gets a 5 percent limit around the address check, which is then raised to
		// 100. The flash read itself receives the caller's context.
		final IProgressContext blockProgress = progress.pushContext();
		blockProgress.setLimitAsPercentage(5.0);
		final int virtualAddress = this
				.getVirtualAddressFromPhysicalAddress(i_physicalAddress);
		// Throws before any flash access when the range falls outside the bounds.
		this.verifyConfigurationAddressRange(virtualAddress, o_data.length);
		blockProgress.setLimitAsPercentage(100.0);
		final IFlashService service = (IFlashService) this
				.getService((ExternalMemoryReaderHidService.flashServiceClass == null) ? (ExternalMemoryReaderHidService.flashServiceClass = loadClass("com.garnelix.harmony.hid.core.flash.IFlashService"))
						: ExternalMemoryReaderHidService.flashServiceClass);
		service.readFlash(progress, virtualAddress, o_data);
	}

	private int getVirtualAddressFromPhysicalAddress(
			final int i_physicalAddress) {
		final IArchitectureService service = (IArchitectureService) this
				.getService((ExternalMemoryReaderHidService.architectureServiceClass == null) ? (ExternalMemoryReaderHidService.architectureServiceClass = loadClass("com.garnelix.harmony.common.device.services.architecture.IArchitectureService"))
						: ExternalMemoryReaderHidService.architectureServiceClass);
		// Physical to virtual is a plain offset: with a base of 1000, physical 20 becomes 1020.
		return service.getVirtualSerialFlashAddress() + i_physicalAddress;
	}

	private int getPhysicalAddressFromVirtualAddress(
			final int i_virtualAddress) {
		final IArchitectureService service = (IArchitectureService) this
				.getService((ExternalMemoryReaderHidService.architectureServiceClass == null) ? (ExternalMemoryReaderHidService.architectureServiceClass = loadClass("com.garnelix.harmony.common.device.services.architecture.IArchitectureService"))
						: ExternalMemoryReaderHidService.architectureServiceClass);
		final int virtualSerialFlashAddress = service
				.getVirtualSerialFlashAddress();
		// Addresses below the virtual base are treated as already physical. With a base of 1000,
		// 1020 maps to 20 while 500 stays 500.
		return (i_virtualAddress >= virtualSerialFlashAddress) ? (i_virtualAddress - virtualSerialFlashAddress)
				: i_virtualAddress;
	}

	/**
	 * Resolves a class by name and rethrows a missing class as NoClassDefFoundError with the cause
	 * attached.
	 */
	static Class loadClass(final String clazz) {
		try {
			return Class.forName(clazz);
		} catch (ClassNotFoundException ex) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
	}
}
