/*
 * Holds the web host settings used to address the web service: a protocol, a host and a set of
 * page paths. The constructor runs init, which reads /web.properties from the class path. For each
 * key, init takes the property when it is present or the matching *_DEFUALT constant when it is
 * not. If the file cannot be read, the field initializers, which hold the same defaults, stay in
 * force. The protocol is stored with "://" appended, so getProtocol() followed by getHost() forms
 * a URL prefix, and updateHost relies on this. Protocol, host and five paths have setters; the
 * patcher, update and learn-IR values have getters only.
 */
package com.garnelix.harmony.common.device.services.web;

import com.garnelix.harmony.common.services.AbstractService;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class WebHostServiceImp extends AbstractService implements IWebHostService
{
    private static final Logger LOGGER = Logger.getLogger( WebHostServiceImp.class );

    /**
     * The leading "/" makes Class.getResourceAsStream resolve from the class path root rather than
     * from this class's package.
     */
    private static final String WEB_PROPERTIES = "/web.properties";
    /**
     * Keys looked up in web.properties, each paired with a *_DEFUALT constant below.
     */
    private static final String HOST="web.host";
    private static final String PROTOCOL="web.protocol";
    private static final String DEFAULT_URL="web.default.url";

    private static final String SESSION_ABANDON_URL="web.session.abandon.url";
    private static final String SUPPORT_URL="web.support.url";
    private static final String NAME_SERVER_URL="web.nameserver.url";
    private static final String NETCHECK_URL="web.netcheck.url";
    private static final String PATCHER_HOST="web.patcher.host";
    private static final String PATCHER_URL="web.patcher.url";
    private static final String UPDATE_START_URL="web.update.start.url";
    private static final String UPDATE_COMPLETE_URL="web.update.complete.url";
    private static final String LEARNIR_START_URL="web.learnir.start.url";
    private static final String LEARNIR_COMPLETE_URL="web.learnir.complete.url";
    
    
    /**
     * Fallbacks for keys absent from the file; the URL defaults are paths starting with "/" and
     * carry no protocol or host.
     */
    private static final String HOST_DEFUALT = "webhost.example";
    /**
     * Has no separator; init appends "://" to whatever protocol value it reads.
     */
    private static final String PROTOCOL_DEFUALT = "http";
    private static final String DEFAULT_URL_DEFUALT = "/EasyZapper/New/ProcLogin/Start.asp";
    
    private static final String SESSION_ABANDON_URL_DEFUALT = "/EasyZapper/SessionAbandon.asp";
    private static final String SUPPORT_URL_DEFUALT = "/EasyZapper/New/UpgradeSupport.asp";
    private static final String NAME_SERVER_URL_DEFUALT = "/EasyZapper/New/NameServer.asp";
    private static final String NETCHECK_URL_DEFUALT = "/EasyZapper/netcheck.asp";
    private static final String PATCHER_HOST_DEFUALT = "webhost.example";
    private static final String PATCHER_URL_DEFUALT = "/EasyZapper/New/UpgradeXML.asp";
    private static final String UPDATE_START_URL_DEFUALT = "/EasyZapper/New/ProcUpdate/Receive_Zaps.asp";
    private static final String UPDATE_COMPLETE_URL_DEFUALT = "/EasyZapper/New/ProcUpdate/Receive_Complete.asp";
    private static final String LEARNIR_START_URL_DEFUALT = "/EasyZapper/DeviceTutor.asp";
    private static final String LEARNIR_COMPLETE_URL_DEFUALT = "/EasyZapper/ProcessModifyLanguage/ModifyLanguage_Receive_Complete.asp";
    
    /**
     * Equals what init builds from PROTOCOL_DEFUALT, so getProtocol returns the same form whether
     * init succeeds or fails.
     */
    private String m_Protocol = "http://";
    /**
     * Initializers mirror the defaults so a failed init still leaves usable values.
     */
    private String m_Host = HOST_DEFUALT;
    private String m_DefaultUrl = DEFAULT_URL_DEFUALT;

    private String m_SessionAbandonUrl = SESSION_ABANDON_URL_DEFUALT;
    private String m_SupportUrl = SUPPORT_URL_DEFUALT;
    private String m_NameServerUrl = NAME_SERVER_URL_DEFUALT;
    private String m_NetcheckUrl = NETCHECK_URL_DEFUALT;
    private String m_PatcherHost = PATCHER_HOST_DEFUALT;
    private String m_PatcherUrl = PATCHER_URL_DEFUALT;
    private String m_UpdateStartUrl = UPDATE_START_URL_DEFUALT;
    private String m_UpdateCompleteUrl = UPDATE_COMPLETE_URL_DEFUALT;
    private String m_LearnIrStartUrl = LEARNIR_START_URL_DEFUALT;
    private String m_LearnIrCompleteUrl = LEARNIR_COMPLETE_URL_DEFUALT;
    
    public WebHostServiceImp()
    {
        // Settings reflect web.properties as soon as the object exists; setters called later
        // override them.
        init();
    }

    /**
     * @see com.garnelix.harmony.common.device.services.web.IWebHostService#updateHost(java.lang.String)
     */
    public String updateHost( String i_sUrl )
    {       
       String existingHost = new StringBuffer().append( getProtocol() )
        .append( getHost() ).toString();
       // Plain case-sensitive prefix test; a null i_sUrl throws NullPointerException here.
       if( i_sUrl.startsWith( existingHost ) )
        {
           i_sUrl = new StringBuffer().append( getProtocol() ).append(
                getHost() ).append(
                i_sUrl.substring( existingHost.length() ) ).toString();
        }
        // A URL that does not start with the current prefix is returned unchanged.
        return( i_sUrl );
    }

    /**
     * @see com.garnelix.harmony.common.services.IService#getVersion()
     */
    public int getVersion()
    {
        return( 1 );
    }
    
    /**
     * @see com.garnelix.harmony.common.device.services.web.IWebHostService#getProtocol()
     */
    public String getProtocol()
    {
        return( m_Protocol );
    }
    
    /**
     * @see com.garnelix.harmony.common.device.services.web.IWebHostService#setProtocol(java.lang.String)
     */
    public void setProtocol( String i_sProtocol )
    {
        m_Protocol = i_sProtocol;
    }

    /**
     * @see com.garnelix.harmony.common.device.services.web.IWebHostService#getHost()
     */
    public String getHost()
    {
        return( m_Host );
    }
    
    /**
     * @see com.garnelix.harmony.common.device.services.web.IWebHostService#setHost(java.lang.String)
     */
    public void setHost( String i_sHost )
    {
        // Joined straight after the protocol in updateHost, so the host should carry no protocol
        // of its own.
        m_Host = i_sHost;
    }

    /**
     * @see com.garnelix.harmony.common.device.services.web.IWebHostService#getDefaultUrl()
     */
    public String getDefaultUrl()
    {
        return( m_DefaultUrl );
    }

    /**
     * @see com.garnelix.harmony.common.device.services.web.IWebHostService#setDefaultUrl(java.lang.String)
     */
    public void setDefaultUrl( String i_sDefaultUrl )
    {
        // Replaces the value loaded by init, with no validation or prefixing.
        m_DefaultUrl = i_sDefaultUrl;
    }

    /**
     * @see com.garnelix.harmony.common.device.services.web.IWebHostService#getNameServerUrl()
     */
    public String getNameServerUrl()
    {
        return m_NameServerUrl;
    }

    /**
     * @see com.garnelix.harmony.common.device.services.web.IWebHostService#setNameServerUrl(java.lang.String)
     */
    public void setNameServerUrl( String i_sNameServerUrl )
    {
        m_NameServerUrl = i_sNameServerUrl;
    }
    
    /**
     * @see com.garnelix.harmony.common.device.services.web.IWebHostService#getSessionAbandonUrl()
     */
    public String getSessionAbandonUrl()
    {
        return( m_SessionAbandonUrl );
    }
    
    /**
     * @see com.garnelix.harmony.common.device.services.web.IWebHostService#setSessionAbandonUrl(java.lang.String)
     */
    public void setSessionAbandonUrl( String i_sSessionAbandonUrl )
    {
        m_SessionAbandonUrl = i_sSessionAbandonUrl;
    }

    /**
     * @see com.garnelix.harmony.common.device.services.web.IWebHostService#getSupportUrl()
     */
    public String getSupportUrl()
    {
        return( m_SupportUrl );
    }
    
    /**
     * @see com.garnelix.harmony.common.device.services.web.IWebHostService#setSupportUrl(java.lang.String)
     */
    public void setSupportUrl( String i_sSupportUrl )
    {
        m_SupportUrl = i_sSupportUrl;
    }

    /**
     * @see com.garnelix.harmony.common.device.services.web.IWebHostService#getNetcheckUrl()
     */
    public String getNetcheckUrl()
    {
        return( m_NetcheckUrl );
    }
    
    /**
     * @see com.garnelix.harmony.common.device.services.web.IWebHostService#setNetcheckUrl(java.lang.String)
     */
    public void setNetcheckUrl( String i_sNetcheckUrl )
    {
        m_NetcheckUrl = i_sNetcheckUrl;
    }
    
    /**
     * @see com.garnelix.harmony.common.device.services.web.IWebHostService#getPatcherHost()
     */
    public String getPatcherHost()
    {
        return( m_PatcherHost );
    }
    
    /**
     * @see com.garnelix.harmony.common.device.services.web.IWebHostService#getPatcherUrl()
     */
    public String getPatcherUrl()
    {
        return( m_PatcherUrl );
    }
    
    /**
     * @see com.garnelix.harmony.common.device.services.web.IWebHostService#getLearnIrCompleteUrl()
     */
    public String getLearnIrCompleteUrl()
    {
        return( m_LearnIrCompleteUrl );
    }
    
    /**
     * @see com.garnelix.harmony.common.device.services.web.IWebHostService#getLearnIrStartUrl()
     */
    public String getLearnIrStartUrl()
    {
        return( m_LearnIrStartUrl );
    }
    
    /**
     * @see com.garnelix.harmony.common.device.services.web.IWebHostService#getUpdateCompleteUrl()
     */
    public String getUpdateCompleteUrl()
    {
        return( m_UpdateCompleteUrl );
    }
    
    /**
     * @see com.garnelix.harmony.common.device.services.web.IWebHostService#getUpdateStartUrl()
     */
    public String getUpdateStartUrl()
    {
        return( m_UpdateStartUrl );
    }

    /**
     * Reads in the web property settings and updates the default values
     */
    private void init()
    {
        try 
        {
            LOGGER.debug( "Initializing web service..." );
            // getResourceAsStream yields null when the file is absent; Properties.load then
            // throws, and control goes to the catch.
            InputStream is = getClass().getResourceAsStream( WEB_PROPERTIES );
            Properties p = new Properties();
            // No field is assigned until load returns, so a failed load leaves every field at its
            // initializer rather than a mix.
            p.load( is );

            // getProperty returns the default only when the key is absent; a key present with an
            // empty value yields an empty string.
            m_Host = p.getProperty( HOST, HOST_DEFUALT );
            m_Protocol =
                new StringBuffer().append( p.getProperty( PROTOCOL, PROTOCOL_DEFUALT ) ).append( "://" ).toString();
            
            m_DefaultUrl = p.getProperty( DEFAULT_URL, DEFAULT_URL_DEFUALT );
            
            m_SessionAbandonUrl = p.getProperty( SESSION_ABANDON_URL, SESSION_ABANDON_URL_DEFUALT );
            m_SupportUrl = p.getProperty( SUPPORT_URL, SUPPORT_URL_DEFUALT );
            m_NameServerUrl = p.getProperty( NAME_SERVER_URL, NAME_SERVER_URL_DEFUALT );
            m_NetcheckUrl = p.getProperty( NETCHECK_URL, NETCHECK_URL_DEFUALT );
            // Read from its own key, so the patcher host can differ from web.host.
            m_PatcherHost = p.getProperty( PATCHER_HOST, PATCHER_HOST_DEFUALT );
            m_PatcherUrl = p.getProperty( PATCHER_URL, PATCHER_URL_DEFUALT );
            m_UpdateStartUrl = p.getProperty( UPDATE_START_URL, UPDATE_START_URL_DEFUALT );
            m_UpdateCompleteUrl = p.getProperty( UPDATE_COMPLETE_URL, UPDATE_COMPLETE_URL_DEFUALT );
            m_LearnIrStartUrl = p.getProperty( LEARNIR_START_URL, LEARNIR_START_URL_DEFUALT );
            m_LearnIrCompleteUrl = p.getProperty( LEARNIR_COMPLETE_URL, LEARNIR_COMPLETE_URL_DEFUALT );
            
            LOGGER.debug( "Initializing web service...DONE" );
        }
        catch( Exception e ) 
        {
            // Catches any failure, including a missing file or a malformed one, logs a warning and
            // keeps the defaults instead of failing construction.
            LOGGER.warn( "Failed to get web.properties (will use default): ", e );
        }
    }
}
