package com.garnelix.harmony.common.data;

import java.util.Iterator;

import org.dom4j.Element;

public interface IFirmware {

    /**
     * check whether this firmware is valid for consumption
     */
    public abstract boolean isValid();

    public abstract Element getIntendedVersion();

    public abstract Element getCompletePostOptions();

    public abstract int getNumOfFirmwareRecords();

    /**
     * Raw Iterator; its element type is set by the implementing class.
     */
    public abstract Iterator getFirmwareRecords();

    public boolean delete();

    public boolean isSmartType();

    /**
     * check whether the unit must be captured again after the upgrade
     */
    public boolean shouldRecapture();

}
