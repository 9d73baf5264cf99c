package com.garnelix.harmony.common.services;

/**
 * An exception reported by a device, identified by its status code.
 */
public interface IDeviceException
{
    /**
     * @return Status code reported by the device
     */
    int getExceptionCode();
}
