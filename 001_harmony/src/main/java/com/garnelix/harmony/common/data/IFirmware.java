/*
 * Describes a firmware package that reports its validity, gives version and post-option XML
 * elements, iterates its records and can delete itself.
 */
package com.garnelix.harmony.common.data;

import java.util.Iterator;

import org.dom4j.Element;

public interface IFirmware {
	boolean isValid();

	Element getIntendedVersion();

	Element getCompletePostOptions();

	int getNumOfFirmwareRecords();

	Iterator getFirmwareRecords();

	boolean delete();
}
