/*
 * Reads configuration data from serial flash. It turns a configuration-relative address into a
 * flash address, checks that the range lies between the configuration base and the end of serial
 * flash, and hands the read to the flash service. The flash memory description supplies the serial
 * flash base and size, and the architecture service supplies the configuration base. Both services
 * are fetched through getService with Class objects resolved by name on first use.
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

public	class	ExternalMemoryReaderHidService
	extends	AbstractHidService
	implements	IExternalMemoryReaderService
{
	private static final int MAXIMUM_MEMORY_RANGE = 512*1024;

	private	IFlashMemory	m_FlashMemory;

	public	ExternalMemoryReaderHidService(		final	IHIDSender		i_HIDSender,
												final	IFlashMemory	flashMemory	)
	{
		super(i_HIDSender);

		m_FlashMemory = flashMemory;
	}

	public	int	getVersion()
	{
		return	(0);
	}

	public	void	verifyConfigurationAddress(		final	int	i_virtualAddress	)
		throws	ServiceException
	{
		verifyConfigurationAddressRange(i_virtualAddress,0);
	}

	public	void	verifyConfigurationAddressRange(		final	int	i_virtualAddress,
															final	int	i_size	)
	throws	ServiceException
	{
		// The Class is resolved once and cached in the static field; later calls reuse it.
		IArchitectureService	architectureService	=	((IArchitectureService)(getService(architectureServiceClass	==	null	?	(architectureServiceClass	=	classForName("com.garnelix.harmony.common.device.services.architecture.IArchitectureService"))
																																					:
																																					architectureServiceClass	)));


		// Inputs below the serial flash base come back unchanged, so they are checked as if
		// already relative.
		final	int	physicalAddress	=	getPhysicalAddressFromVirtualAddress(i_virtualAddress);

		if	(physicalAddress	<	architectureService.getConfigurationBaseAddress())
		{
			throw new ServiceException("HIDServiceExceptionExceedMinimum");
		}

		// The range end is exclusive: with serial flash size 0x80000, start 0x7FFFD and size 3
		// give 0x80000, which passes, while size 4 throws.
		if	((physicalAddress	+	i_size)	>	m_FlashMemory.getPhysicalSerialFlashSize())
		{
			throw new ServiceException("HIDServiceExceptionExceedMaximum");
		}
	}

	public	int	readConfigurationPointer(	final	int	i_physicalAddress	)
		throws	ServiceException
	{
		// Three bytes are read and combined by ByteUtil; a fresh progress context is used because
		// callers of this method supply none.
		final	byte[]		pointerData	=	new	byte[3];
		final	IProgressContext	progress	=	new	ProgressContext();

		readConfigurationByteArray(	progress,
									i_physicalAddress,
									pointerData	);

		return	ByteUtil.getIntFromBytes(	pointerData	);
	}

	public	void	readConfigurationByteArray(		final	IProgressContext	progress,
														final	int				i_physicalAddress,
														final	byte[]			o_data	)
		throws	ServiceException
	{
		final	IProgressContext	childProgress	=	progress.pushContext();

		childProgress.setLimitAsPercentage(5.0);

		final	int	virtualAddress	=	getVirtualAddressFromPhysicalAddress(	i_physicalAddress	);

		verifyConfigurationAddressRange(	virtualAddress,
											o_data.length	);

		// The child context's limit is 5% while the range is checked, then raised to 100% before
		// the read.
		childProgress.setLimitAsPercentage(100.0);

		final	IFlashService	flashService	=	((IFlashService)(getService(flashServiceClass	==	null	?	(flashServiceClass	=	classForName("com.garnelix.harmony.hid.core.flash.IFlashService"))
																																					:
																																					flashServiceClass	)));

		// The read reports progress through the caller's context passed in, not through the child
		// context.
		flashService.readFlash(	progress,
								virtualAddress,
								o_data						);
	}
	//
	// Transform a configuration relative address into a real flash address
	//
	private	int	getVirtualAddressFromPhysicalAddress(		final	int	i_physicalAddress	)
	{
		// Example: with base 0x100000, relative address 0x2000 becomes 0x102000, and the reverse
		// conversion gives 0x2000 back.
		final	int	virtualAddress	=	m_FlashMemory.getVirtualSerialFlashAddress()	+	i_physicalAddress;

		return	(virtualAddress);
	}
	//
	// Transform a real flash address into a configuration relative address
	//
	private	int	getPhysicalAddressFromVirtualAddress(		final	int	i_virtualAddress	)
	{
		final	int	virtualSerialFlashAddress	=	m_FlashMemory.getVirtualSerialFlashAddress();

		if	(i_virtualAddress	>=	virtualSerialFlashAddress)
		{
			return	(i_virtualAddress	-	virtualSerialFlashAddress);
		}
		else
		{
			return	(i_virtualAddress);
		}
	}

	static Class architectureServiceClass;
	static Class flashServiceClass;

	// Resolves a class by name, turning a missing class into an error
	static Class classForName(String s)
	{
		try {
			return Class.forName(s);
		}
		catch(ClassNotFoundException exception)
		{
			// Keeping the ClassNotFoundException as cause leaves it in the stack trace, and the
			// unchecked error lets the ternary lookups call this without try blocks.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(exception);
		}
	}

}
