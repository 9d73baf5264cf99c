package com.garnelix.harmony.common.services;

/**
 * Service exception are generated when running a service operation.
 *
 */
public class ServiceException extends LocalizedException
{
    /**
     * Stays 0 for constructors that are not given a status code.
     */
    int m_statusCode = 0;
   
    /**
     * Creates a new instance of ServiceException
     * @param key Key of localized text that uses this exception
     */
    public ServiceException(String key)
    {
        super(key);
    }
    
    public ServiceException(String key, Object[] parameters)
    {
        super(key, parameters);
    }
    
    /**
     * Creates a new instance of ServiceException. 
     * @param typeCode Device type code
     * @param commandCode Service command code
     * @param serviceCode Service function code
     * @param e Exception thrown by the device
     * @param twoByteCommand True if the command code is a two-byte command
     */
    public ServiceException(int typeCode, int commandCode, int serviceCode, IDeviceException e, boolean twoByteCommand)
    {
        // e must not be null, since its code is read here.
        this(typeCode, commandCode, serviceCode, e.getExceptionCode(), twoByteCommand);
    }
    
    /**
     * Creates a new instance of ServiceException. 
     * @param typeCode Device type code
     * @param commandCode Service command code
     * @param statusCode Exception status code
     * @param twoByteCommand True if the command code is a two-byte command
     */
    public ServiceException(int typeCode, int commandCode, int statusCode, boolean twoByteCommand)
    {
        this(typeCode, commandCode, 0, statusCode, twoByteCommand);
    }
    
    public ServiceException(int typeCode, int commandCode, int serviceCode, int statusCode, boolean twoByteCommand)
    {
        // Packs the codes into one hex key. typeCode goes at bit 28, and commandCode at bit 20, or
        // at bit 12 for two-byte commands. serviceCode goes at bit 8 and statusCode in the low
        // bits. Wide values overlap. For example, type 1, one-byte command 0x23, service 0 and
        // status 5 give "0x12300005".
        super("0x" + 
                Integer.toHexString(
                (typeCode << 28) | 
                (twoByteCommand ? (commandCode << 12) : (commandCode << 20)) | 
                (serviceCode << 8) |
                statusCode )
             );
        m_statusCode = statusCode;
    }
    
    /**
     * Gets the status code contained in the exception.
     * @return Status code
     */
    public int getStatusCode()
    {
        return m_statusCode;
    }
    
    /**
     * Create a new instance with the message of the underlying exception.
     * @param reason Exception causing this exception
     */
    public ServiceException(Throwable reason)
    {
        // A null reason gives an empty key.
        super((reason == null) ? "" : reason.getMessage(), reason);
    }
}
