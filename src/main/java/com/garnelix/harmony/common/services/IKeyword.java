package com.garnelix.harmony.common.services;

/**
 * A keyword that can be localized: a resource key and the parameters that
 * are substituted in the localized text.
 */
public interface IKeyword
{
    /**
     * @return Key of the localized text
     */
    String getKey();
    
    /**
     * @return Parameters of the localized text, or null if there are none
     */
    Object[] getParameters();
}
