/*
 * Walks the device's data address range in flash and turns each length-prefixed record into a
 * UnitData. The constructor asks the architecture service for the data range and gets the flash
 * service through it. hasNext is true only while both are present and the running offset is still
 * inside the range. Each next call reads a header at the range start plus the virtual serial flash
 * address plus the offset, picks the byte or word layout from its first byte, reads the body and
 * moves the offset past the whole record.
 */
package com.garnelix.harmony.hid.services.architecture;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.progress.ProgressContext;
import com.garnelix.harmony.common.device.services.architecture.AddressRange;
import com.garnelix.harmony.common.device.services.architecture.IArchitectureService;
import com.garnelix.harmony.common.device.services.architecture.UnitData;
import com.garnelix.harmony.common.services.IService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.core.flash.IFlashService;
import com.garnelix.harmony.util.ByteUtil;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class DataIterator implements Iterator {
	private static final Logger LOGGER;
	/**
	 * First-byte values that select the record layout; set in the static initializer.
	 */
	private static final int DATA_BYTE_RECORD_MAGIC;
	private static final int DATA_WORD_RECORD_MAGIC;
	private IArchitectureService m_architectureService;
	private IFlashService m_FlashService;
	/**
	 * Stays null when getDataAddressRange throws in the constructor, which keeps hasNext false for
	 * the iterator's life.
	 */
	private AddressRange m_pDataAddressRange;
	/**
	 * Byte offset of the next record header, counted from the start of the data range.
	 */
	private int m_DataOffset;
	/**
	 * Class objects cached on first use by loadClass.
	 */
	static Class eventIteratorClass;
	static Class flashServiceClass;
	static Class dataIteratorClass;

	DataIterator(final IArchitectureService architectureService) {
		this.m_pDataAddressRange = null;
		this.m_DataOffset = 0;
		this.m_DataOffset = 0;
		this.m_architectureService = architectureService;
		try {
			this.m_pDataAddressRange = this.m_architectureService
					.getDataAddressRange();
		} catch (ServiceException ex) {
		}
		// The architecture service is cast to IService to look up the flash service; an object
		// that does not implement IService throws ClassCastException here.
		this.m_FlashService = (IFlashService) ((IService) this.m_architectureService)
				.getService((DataIterator.flashServiceClass == null) ? (DataIterator.flashServiceClass = loadClass("com.garnelix.harmony.hid.core.flash.IFlashService"))
						: DataIterator.flashServiceClass);
	}

	@Override
	public boolean hasNext() {
		if (this.m_FlashService != null
				&& this.m_pDataAddressRange != null
				&& this.m_DataOffset < this.m_pDataAddressRange.getSize()) {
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
		// The range start is relative; adding the virtual serial flash address gives the address
		// that readFlash takes.
		final int VirtualAddressAdjustment = this.m_architectureService
				.getVirtualSerialFlashAddress();
		final int DataAddressRangeStart = this.m_pDataAddressRange.getStart()
				+ VirtualAddressAdjustment;
		if (this.m_DataOffset < this.m_pDataAddressRange.getSize()) {
			// Three bytes cover the longer word header; the byte layout uses only the first two.
			final byte[] MagicBytes = new byte[3];
			try {
				this.m_FlashService.readFlash(progressContext,
						DataAddressRangeStart + this.m_DataOffset, MagicBytes);
				final int MagicByte = ByteUtil.getIntFromByteArray(MagicBytes,
						0, 1);
				// Byte layout: magic, one length byte, then a body holding a one-byte type, a
				// one-byte value and text. A length of 6 gives a 4-byte string, and the offset
				// advances 2 + 6 = 8.
				if (MagicByte == DataIterator.DATA_BYTE_RECORD_MAGIC) {
					final int NumBytes = ByteUtil.getIntFromByteArray(
							MagicBytes, 1, 1);
					// Checked only when assertions are enabled; the body must hold at least the
					// type and value bytes.
					assert NumBytes >= 2;
					byte[] DataBytes = new byte[NumBytes];
					this.m_FlashService.readFlash(progressContext,
							DataAddressRangeStart + this.m_DataOffset + 1 + 1,
							DataBytes);
					final int DataType = ByteUtil.getIntFromByteArray(
							DataBytes, 0, 1);
					final int DataValue = ByteUtil.getIntFromByteArray(
							DataBytes, 1, 1);
					final String DataString = ByteUtil.getStringFromBytes(
							DataBytes, 2, NumBytes - 2);
					this.m_DataOffset += 2 + NumBytes;
					return new UnitData(DataType, DataValue, DataString);
				}
				// Word layout: magic, two-byte length, then a two-byte type, a two-byte value and
				// text. A length of 10 gives a 6-byte string, and the offset advances 3 + 10 = 13.
				if (MagicByte == DataIterator.DATA_WORD_RECORD_MAGIC) {
					final int NumBytes = ByteUtil.getIntFromByteArray(
							MagicBytes, 1, 2);
					assert NumBytes >= 4;
					byte[] DataBytes = new byte[NumBytes];
					this.m_FlashService.readFlash(progressContext,
							DataAddressRangeStart + this.m_DataOffset + 1 + 2,
							DataBytes);
					final int DataType = ByteUtil.getIntFromByteArray(
							DataBytes, 0, 2);
					final int DataValue = ByteUtil.getIntFromByteArray(
							DataBytes, 2, 2);
					final String DataString = ByteUtil.getStringFromBytes(
							DataBytes, 4, NumBytes - 4);
					this.m_DataOffset += 3 + NumBytes;
					return new UnitData(DataType, DataValue, DataString);
				}
			} catch (ServiceException e) {
				// The offset is left unchanged and null is returned.
				DataIterator.LOGGER.error("Read Flash Error ", e);
			}
		}
		// Also reached for an unrecognised first byte, again without moving the offset.
		return null;
	}

	@Override
	public void remove() {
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

	static {
		LOGGER = Logger
				.getLogger((DataIterator.eventIteratorClass == null) ? (DataIterator.eventIteratorClass = loadClass("com.garnelix.harmony.hid.services.architecture.EventIterator"))
						: DataIterator.eventIteratorClass);
		DATA_BYTE_RECORD_MAGIC = 165;
		DATA_WORD_RECORD_MAGIC = 167;
	}
}
