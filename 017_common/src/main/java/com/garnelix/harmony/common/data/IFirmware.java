package com.garnelix.harmony.common.data;

import java.io.File;
import java.util.Iterator;

import org.dom4j.Element;

/**
 * Firmware package of records plus XML elements for intended version and completion options.
 */
public interface IFirmware {
	
	boolean isValid();
	
	/**
	 * @return The Intended Version element
	 */
	Element getIntendedVersion();
	
	/**
	 * @return The XML CompletedPostOptions element
	 */
	Element getCompletePostOptions();
	
	/**
	 * @return The number of Firmware Records that are in this firmware object
	 */
	int getNumOfFirmwareRecords();
	
	/**
	 * @return An Iterator that allows access to the firmware records
	 */
	Iterator getFirmwareRecords();
	
	/**
	 * @return True if the delete was sucessfull
	 */
	boolean delete();
	
	/**
	 * Updates the data in the firmware record.
	 * @param i_firmwareRecord Record that gets updated
	 * @param i_decompressedFile Update the data with this file
	 */
	void updateRecordData(FirmwareRecord i_firmwareRecord, File i_decompressedFile);
}
