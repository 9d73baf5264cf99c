/*
 * Wraps an integer status code as an IDeviceException, and getExceptionCode returns that code
 * unchanged.
 */
package com.garnelix.harmony.cappuccino.services.exception;

import com.garnelix.harmony.common.services.IDeviceException;

public class DeviceException implements IDeviceException
{
    private int m_StatusCode;

    public DeviceException(int i_statusCode)
    {
        m_StatusCode = i_statusCode;
    }

    public int getExceptionCode()
    {
        return m_StatusCode;
    }
}
