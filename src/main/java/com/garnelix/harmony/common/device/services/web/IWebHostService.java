package com.garnelix.harmony.common.device.services.web;

/**
 * Protocol, host and page paths of the web site. In WebHostServiceImp the URL getters return paths
 * only, and getProtocol() ends in "://", so protocol + host + path makes a full URL. The patcher
 * host is kept apart from the main host.
 */
public interface IWebHostService
{
    /**
     * Parse url, and replace protocol, host etc.
     */
    String updateHost( String i_sUrl );

    /**
     * Returns the protocol
     * @return the protocol
     */
    String getProtocol();
    
    /**
     * Sets the protocol
     * @param sProtocol the protocol
     */
    void setProtocol( String sProtocol );

    /**
     * Returns the host address
     * @return the host address
     */
    String getHost();
    
    /**
     * Sets the host address
     * @param sHost the host address
     */
    void setHost( String sHost );

    /**
     * Returns the default URL
     * @return the default URL
     */
    String getDefaultUrl();
    
    /**
     * Sets the default URL
     * @param sDefaultUrl the default URL
     */
    void setDefaultUrl( String sDefaultUrl );

    /**
     * Returns the URL for contacting the NameServer
     * @return the URL for contacting the NameServer
     */
    String getNameServerUrl();
    
    /**
     * Sets the URL for contacting the NameServer
     * @param sNameServerUrl the URL for contacting the NameServer
     */
    void setNameServerUrl( String sNameServerUrl );

    /**
     * Returns the URL for tearing down session
     * @return the URL for tearing down session
     */
    String getSessionAbandonUrl();
    
    /**
     * Sets the URL for tearing down session
     * @param sSessionAbandonUrl the URL for tearing down session
     */
    void setSessionAbandonUrl( String sSessionAbandonUrl );

    /**
     * Returns the URL for getting support information
     * @return the URL for getting support information
     */
    String getSupportUrl();
    
    /**
     * Sets the URL for getting support information
     * @param sSupportUrl the URL for getting support information
     */
    void setSupportUrl( String sSupportUrl );

    /**
     * Returns the URL for checking network access
     * @return the URL for checking network access
     */
    String getNetcheckUrl();
    
    /**
     * Sets the URL for checking network access
     * @param sNetcheckUrl the URL for checking network access
     */
    void setNetcheckUrl( String sNetcheckUrl );

    /**
     * Gets the patcher host
     * @return Patcher host
     */
    String getPatcherHost();
    
    /**
     * Gets the patcher URL
     * @return Patcher URL
     */
    String getPatcherUrl();
    
    /**
     * Gets the learn IR Complete URL
     * @return Learn IR Complete URL
     */
    String getLearnIrCompleteUrl();
    
    /**
     * Gets the Learn IR Start URL
     * @return Learn IR Start URL
     */
    String getLearnIrStartUrl();
    
    /**
     * Gets the Update Complete URL
     * @return Update Complete URL
     */
    String getUpdateCompleteUrl();
    
    /**
     * Gets the Update Start URL
     * @return the Update Start URL
     */
    String getUpdateStartUrl();
}
