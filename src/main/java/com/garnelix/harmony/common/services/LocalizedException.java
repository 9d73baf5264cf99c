package com.garnelix.harmony.common.services;

/**
 * A generic exception that's text can be localized. It's main text is 
 * a resource key that is localized, and the parameters are used for
 * substitution in the localized text. This class contains no localization
 * code, but simply pass the key and parameters to the localization service,
 * that resolves it.
 * Exception's message can not be used for localization, because Java runtime
 * will use it to build the stack trace.
 *
 */
public  class LocalizedException extends Exception implements IKeyword
{
    /**
     * Parameters of localized text that uses this exception.
    */
    protected Object[] m_parameters = null;
    
    /**
     * Construct new instance of LocalizedException
     * @param key Key of localized text that uses this exception
     */
    public LocalizedException(String key)
    {
        super(key);
    }
    
    /**
     * Construct new instance of LocalizedException 
     * @param key Key of localized text that uses this exception
     * @param t Exception causing this exception
     */
    public LocalizedException(String key, Throwable t)
    {
        super(key);
    }
    
    /**
     * Construct new instance of LocalizedException with specific parameters
     * @param key Key of localized text that uses this exception
     * @param parameters Parameters of localized text that uses this exception
     */
    public LocalizedException(String key, Object[] parameters)
    {
        super(key);
        // The array is kept as given. Null leaves the exception without parameters.
        m_parameters = parameters;
    }

    /**
     * @see IKeyword#getKey()
     */
    public String getKey()
    {
        // The key is stored as the exception message by every constructor.
        return getMessage();
    }
    
    /**
     * @see IKeyword#getParameters()
     */
    public Object[] getParameters()
    {
        return m_parameters;
    }
    
    /**
     * Append specified parameters to the parameters of this exception.
     * @param parameters Array of parameters to add to the parameters of the exception
     */
    public void appendParameters(Object[] parameters) 
    {
        // A null array adds nothing and leaves the parameters unchanged.
        if(parameters == null)
        {
            return;
        }

        if(m_parameters == null)
        {
            // The given array itself is kept, not a copy, so later changes by the caller show up
            // here.
            m_parameters = parameters;
            return;
        }
        
        // Existing parameters come first, appended ones after. For example, [a, b] plus [c] gives
        // [a, b, c].
        Object [] temp = new Object[parameters.length + m_parameters.length];
        System.arraycopy(m_parameters,0,temp,0, m_parameters.length);
        System.arraycopy(parameters, 0, temp, m_parameters.length, parameters.length);
        m_parameters = temp;
    }   
}
