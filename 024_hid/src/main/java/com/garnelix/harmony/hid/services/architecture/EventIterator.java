/*
 * Walks the device's event address range in flash in fixed eight-byte slots and turns each filled
 * slot into a timestamped UnitEvent. The constructor fetches the configuration base date and the
 * event range from the architecture service, and gets the flash service through it. hasNext needs
 * all three present and the offset inside the range. next decodes the short or long layout chosen
 * by a slot's last byte, turning its 24-bit tick count into a date through getDateFromTicks. It
 * skips other slots until three empty ones in a row end the scan.
 */
package com.garnelix.harmony.hid.services.architecture;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.progress.ProgressContext;
import com.garnelix.harmony.common.device.services.architecture.AddressRange;
import com.garnelix.harmony.common.device.services.architecture.IArchitectureService;
import com.garnelix.harmony.common.device.services.architecture.UnitEvent;
import com.garnelix.harmony.common.services.IService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.core.flash.IFlashService;
import com.garnelix.harmony.util.ByteUtil;

import java.util.Calendar;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class EventIterator implements Iterator {
	private static final Logger LOGGER;
	private IArchitectureService m_architectureService;
	private IFlashService m_FlashService;
	/**
	 * Byte offset of the next slot; it only ever grows by 8.
	 */
	private int m_EventOffset;
	private Calendar m_EventBaseDate;
	private AddressRange m_pEventAddressRange;
	static Class eventIteratorClass;
	static Class flashServiceClass;

	EventIterator(final IArchitectureService architectureService) {
		this.m_EventOffset = 0;
		this.m_EventBaseDate = null;
		this.m_pEventAddressRange = null;
		this.m_EventOffset = 0;
		this.m_architectureService = architectureService;
		// Both values share one try, so a failure fetching the base date also leaves the event
		// range null.
		try {
			this.m_EventBaseDate = this.m_architectureService
					.getConfigurationBaseDate();
			this.m_pEventAddressRange = this.m_architectureService
					.getEventAddressRange();
		} catch (ServiceException ex) {
		}
		this.m_FlashService = (IFlashService) ((IService) this.m_architectureService)
				.getService((EventIterator.flashServiceClass == null) ? (EventIterator.flashServiceClass = loadClass("com.garnelix.harmony.hid.core.flash.IFlashService"))
						: EventIterator.flashServiceClass);
	}

	@Override
	public boolean hasNext() {
		if (this.m_FlashService != null
				&& this.m_EventBaseDate != null
				&& this.m_pEventAddressRange != null
				&& this.m_EventOffset < this.m_pEventAddressRange.getSize()) {
			return true;
		}
		return false;
	}

	@Override
	public Object next() {
		if (!this.hasNext()) {
			return null;
		}
		final IProgressContext progressContext = new ProgressContext();
		final int VirtualAddressAdjustment = this.m_architectureService
				.getVirtualSerialFlashAddress();
		final int EventAddressRangeStart = this.m_pEventAddressRange.getStart()
				+ VirtualAddressAdjustment;
		// Counts empty slots within one next call only; each call starts again at zero.
		int NumConsecutiveEmpty = 0;
		boolean IsFinished = false;
		while (!IsFinished) {
			// Each pass is treated as the last unless a skipped slot clears this below. Leaving
			// the range or a read error therefore ends the loop with null.
			IsFinished = true;
			if (this.m_EventOffset < this.m_pEventAddressRange.getSize()) {
				byte[] EventBytes = new byte[8];
				try {
					this.m_FlashService.readFlash(progressContext,
							EventAddressRangeStart + this.m_EventOffset,
							EventBytes);
					// The slot's last byte gives the count of meaningful bytes and so selects the
					// layout.
					final int NumBytes = ByteUtil.getIntFromByteArray(EventBytes, 7, 1);
					// Short layout: one-byte type at byte 0, one-byte index at byte 1, three-byte
					// ticks at bytes 2 to 4; bytes 5 and 6 are not read.
					if (NumBytes == 5) {
						final int EventType = ByteUtil.getIntFromByteArray(
								EventBytes, 0, 1);
						final int EventIndex = ByteUtil.getIntFromByteArray(
								EventBytes, 1, 1);
						final int EventTicks = ByteUtil.getIntFromByteArray(
								EventBytes, 2, 3);
						final Calendar EventDate = getDateFromTicks(
								EventTicks, this.m_EventBaseDate);
						this.m_EventOffset += 8;
						return new UnitEvent(EventType, EventIndex, EventDate);
					}
					// Long layout: two-byte type, two-byte index, then three-byte ticks at bytes 4
					// to 6.
					if (NumBytes == 7) {
						final int EventType = ByteUtil.getIntFromByteArray(
								EventBytes, 0, 2);
						final int EventIndex = ByteUtil.getIntFromByteArray(
								EventBytes, 2, 2);
						final int EventTicks = ByteUtil.getIntFromByteArray(
								EventBytes, 4, 3);
						final Calendar EventDate = getDateFromTicks(
								EventTicks, this.m_EventBaseDate);
						this.m_EventOffset += 8;
						return new UnitEvent(EventType, EventIndex, EventDate);
					}
					// Skip unknown slots; stop after three consecutive empty (0xFF) ones
					if (NumBytes == 255) {
						++NumConsecutiveEmpty;
					} else {
						NumConsecutiveEmpty = 0;
					}
					// With last bytes 255, 255, 0, 255, 255, 255, the 0 resets the count, so the
					// scan stops at the third 255 after it. The offset stays on that slot.
					if (NumConsecutiveEmpty < 3) {
						IsFinished = false;
						this.m_EventOffset += 8;
					}
				} catch (ServiceException e) {
					// The loop then ends because IsFinished is still true, and null is returned.
					EventIterator.LOGGER.error("Read Flash Error ", e);
				}
			}
		}
		return null;
	}

	private Calendar getDateFromTicks(final int i_NumTicks,
			final Calendar i_BaseTime) {
		// Ticks are a signed 24-bit count of seconds relative to the base time
		final long UnsignedTicks = i_NumTicks;
		long Ticks = UnsignedTicks;
		// With 16777215 ticks the value is at least 8388608, so it becomes -1: one second before
		// the base. With 100 ticks, the date is 100000 ms after the base.
		if (UnsignedTicks >= 8388608) {
			Ticks -= 16777216;
		}
		final long NumMilliseconds = Ticks * 1000;
		final long finalTime = i_BaseTime.getTimeInMillis() + NumMilliseconds;
		// Calendar.getInstance uses the default time zone; only the millisecond instant is copied
		// from the computed time.
		final Calendar date = Calendar.getInstance();
		date.setTimeInMillis(finalTime);
		return date;
	}

	@Override
	public void remove() {
	}

	static Class loadClass(final String clazz) {
		try {
			return Class.forName(clazz);
		} catch (ClassNotFoundException ex) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
	}

	static {
		LOGGER = Logger
				.getLogger((EventIterator.eventIteratorClass == null) ? (EventIterator.eventIteratorClass = loadClass("com.garnelix.harmony.hid.services.architecture.EventIterator"))
						: EventIterator.eventIteratorClass);
	}
}
