/*
 * Resolves localized text, images, HTML and remote-device settings for one skin and locale, with
 * skin-specific resources layered over generic ones. The constructor calls reloadLocale, which
 * fills every bundle and Properties field; the lookup methods only read those fields afterwards.
 * Text lookups try a runtime override, then the skin bundle, then the generic bundle, and finally
 * fall back to the key itself. Image and HTML keys map to file names that are found under the
 * skin's folder first and the generic folder second. Remote settings feed getUSBTypes, getSkins
 * and getPort, and saveRemoteSettings copies them into a Preferences node.
 */
package com.garnelix.harmony.oemdata.oemskin;

import com.garnelix.harmony.common.remotedevice.RemoteSkin;
import com.garnelix.harmony.common.services.AbstractService;
import com.garnelix.harmony.common.usbdevice.UsbType;
import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.OSService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 *
 * MessageTranslatorService
 *
 * Service layer implementation for MessageTranslation.
 * <br>
 *
 */

public class MessageTranslatorServiceImp extends AbstractService implements IMessageTranslatorService {


    /**
     * LOGGER
     */
    private static final Logger LOGGER = Logger.getLogger(MessageTranslatorServiceImp.class );

    
    /**
     * Resource bundle path to the location of the generic text resources.
     */
    private static final String genericTextBundlePath = "skins.generic.intl.text.text";


    /**
     * Resource bundle path to the location of the generic image resources.
     */
    private static final String genericImagesBundlePath = "skins.generic.intl.images.images";


    /**
     * Resource bundle path to the location of the generic html resources.
     */
    private static final String genericHtmlBundlePath = "skins.generic.intl.html.html";


    /**
     * Resource bundle path to the location of the generic remote settings named 
     * remote.properties.
     */
    private static final String REMOTE_FILENAME     = "remote.properties";
    /**
     * REMOTE_NAME and CLIENT_UI_NAME serve as the folder segment of a resource path, so
     * remote.properties is looked up at /skins/<skin>/intl/remote/remote.properties.
     */
    private static final String REMOTE_NAME         = "remote";

    /**
     * Resource bundle path to the location of the common client ui settings named 
     * clientui.properties.
     */
    private static final String CLIENT_UI_FILENAME  = "clientui.properties";
    private static final String CLIENT_UI_NAME      = "clientui";


    
    /**
     * One MessageFormat is shared by every instance; formatMessage resets its locale and pattern
     * before each format call, so its state is only meaningful between those steps.
     */
    private static MessageFormat FORMATTER = new MessageFormat("");
    
    
    /**
     * The generic resource bundle for text
     */
    private ResourceBundle genericText;

    /**
     * The generic resource bundle for images
     */
    private ResourceBundle genericImages;

    /**
     * The generic resource bundle for html
     */
    private ResourceBundle genericHtml;

    /**
     * Filled from the generic skin's classpath remote.properties. For the generic skin, it is
     * cleared and refilled from a remote.properties in the working directory when that file
     * exists.
     */
    private Properties     genericRemote = new Properties();


    /**
     * The current sites skin resource bundle for text
     * May be the same as genericText if a skin based resource can't be found
     */
    private ResourceBundle text;

    /**
     * The current sites skin resource bundle for images
     * May be the same as genericImages if a skin based resource can't be found
     */
    private ResourceBundle images;

    /**
     * The current sites skin resource bundle for html
     * May be the same as genericHtml if a skin based resource can't be found
     */
    private ResourceBundle html;

    /**
     * After reloadLocale this may be the very same object as genericRemote, so a load into one
     * also changes the other.
     */
    private Properties     remote = new Properties();


    /**
     * The general resource bundle of the current skin, null if it can't be found
     */
    private ResourceBundle m_General;
    
    /**
     * Generic client UI settings.
     */
    private Properties     m_genericUISettings = new Properties();

    /**
     * Replaced by the m_genericUISettings object itself when the skin has no clientui.properties,
     * so getUISetting then reads the generic values.
     */
    private Properties     m_OEMUISettings = new Properties();
    
    /**
     * Used to hold runtime overrides for a specific Text key
     */
    private Properties     textOverrides = new Properties();


    /**
     * The details for the skin currently used
      */
    private Skin m_Skin;

    /**
     * The current locale.
     */    
    private Locale m_Locale;


    //****************************************************************************************
    //****************************************************************************************


    /**
     * Constructor
     * @param i_Skin The Skin to use
     * @param i_Locale The current Locale
     */
    public MessageTranslatorServiceImp(Skin i_Skin, Locale i_Locale)
    {
        // The skin must be set before reloadLocale runs, because every bundle name and path there
        // is built from getCurrentSkin().
        m_Skin = i_Skin;
        reloadLocale(i_Locale);
    }


    //****************************************************************************************


    /**
     *  {@inheritDoc}
     */
    public int getVersion()
    {
        return 1;
    }

    
    //****************************************************************************************


    /**
     *  {@inheritDoc}
     */    
    public Locale getCurrentLocale()
    {
        return m_Locale;
    }
    
    
    //****************************************************************************************


    /**
     *  {@inheritDoc}
     */
    public void reloadLocale(Locale i_Locale)
    {
        // The previous locale is kept so that loading runs only when the locale changes. On the
        // constructor's first call it is null, so everything loads; a later call with an equal
        // locale only stores the locale.
        Locale oldLocale = m_Locale;
        Skin aCurrentSkin = getCurrentSkin();
        m_Locale = i_Locale;
        if(oldLocale == null || !oldLocale.equals(m_Locale))
        {
            try
            {
                // Example: skin name "abc" gives bundle skins.abc.intl.abc. When the bundle is
                // missing, m_General keeps its earlier value (null on the first load), and
                // getApplicationName then returns "".
                m_General = ResourceBundle.getBundle( getGeneralBundle(), i_Locale );
            }
            catch( MissingResourceException mre )
            {
            }
            

	        // The generic bundles have no fallback, so a missing one throws
	        // MissingResourceException out of reloadLocale and out of the constructor.
	        genericText = ResourceBundle.getBundle( genericTextBundlePath, i_Locale );
	        genericImages = ResourceBundle.getBundle( genericImagesBundlePath, i_Locale );
	        genericHtml = ResourceBundle.getBundle( genericHtmlBundlePath, i_Locale );
    
	        // Properties.load adds to the existing objects, so keys from an earlier load stay
	        // unless the new file overwrites them. A missing file is skipped without any log
	        // entry.
	        loadPropertiesFile( aCurrentSkin, getResourcePathString( Skin.GENERIC_SKIN, REMOTE_FILENAME, REMOTE_NAME ),         genericRemote        );
	        loadPropertiesFile( aCurrentSkin, getResourcePathString( Skin.GENERIC_SKIN, CLIENT_UI_FILENAME, CLIENT_UI_NAME ),   m_genericUISettings   );
    
	        try
	        {
	            // Example: skin "abc" gives skins.abc.intl.text.text. When no such bundle exists,
	            // text points at the generic bundle itself.
	            text = ResourceBundle.getBundle( getResourceBundleString( aCurrentSkin, "text" ), i_Locale );
	        }
	        catch( MissingResourceException mre )
	        {
	            text = genericText;
	        }
    
	
	        try
	        {
	            images = ResourceBundle.getBundle( getResourceBundleString( aCurrentSkin, "images" ), i_Locale );
	        }
	        catch( MissingResourceException mre )
	        {
	            images = genericImages;
	        }
    
	
	        try
	        {
	            html = ResourceBundle.getBundle( getResourceBundleString( aCurrentSkin, "html" ), i_Locale );
	        }
	        catch( MissingResourceException mre )
	        {
	            html = genericHtml;
	        }

	        // The skin's client UI settings are loaded on their own; if the file is absent, the
	        // field is pointed at the generic object instead.
	        if( ! loadPropertiesFile( aCurrentSkin, getResourcePathString( aCurrentSkin,     CLIENT_UI_FILENAME, CLIENT_UI_NAME ),      m_OEMUISettings   ) )
	        {
	            m_OEMUISettings = m_genericUISettings;
	        }

	        // A non-generic skin looks for remote settings in the user's data folder first, then
	        // on the classpath under the skin, and finally uses the generic settings.
	        if(!Skin.GENERIC_SKIN.equals(aCurrentSkin) )
	        {
    	        boolean loaded = false;
        	    //Try the remote.properties in the user's application data folder first
	            String filePath = getUserHomePathString( aCurrentSkin, REMOTE_FILENAME, REMOTE_NAME );
	            // The file sits at <data folder>/<skin folder name>/remote/remote.properties, as
	            // built by getUserHomePathString.
	            File file = new File( filePath  );
	            if( file.exists() )
	            {
	                // Any failure while opening or reading the file leaves loaded false, so the
	                // classpath copy is tried next.
	                try
	                {
	                    FileInputStream fis = new FileInputStream( file );
	                    if( fis != null )
	                    {
	                    	remote.load( fis );
	                    	loaded = true;
	                    }
	                }
	                catch( Exception e )
	                {
	                }
	            }
	
	            if( ! loaded && (oldLocale == null || !oldLocale.equals(m_Locale)) )
	            {
           	        // If the user file was absent or unreadable, the skin's classpath copy is
           	        // loaded. If that is missing too, remote becomes the genericRemote object
           	        // itself.
           	        loaded = loadPropertiesFile( aCurrentSkin, getResourcePathString( aCurrentSkin, REMOTE_FILENAME, REMOTE_NAME ), remote );
	    	        if( ! loaded )
	    	        {
	    	            remote = genericRemote;
	    	        }
	            }
	        }
	        else
	        {
	            // A relative path, so it is resolved against the JVM's working directory.
	            String filePath = REMOTE_FILENAME;  //uses remote.properties from working directory
	            File file = new File( filePath  );
	            if( file.exists() )
	            {
	                try
	                {
	                    FileInputStream fis = new FileInputStream( file );
	                    if( fis != null )
	                    {
	                    	// Clearing first means the working-directory file replaces the generic
	                    	// classpath values instead of merging over them.
	                    	genericRemote.clear();
	                    	genericRemote.load( fis );
	                    }
	                }
	                catch( Exception e )
	                {
	                }
	            }
	            // For the generic skin, remote and genericRemote end up as the same object.
	            remote = genericRemote;
	        }
        }
    }


    //****************************************************************************************


    /**
     * Attempts to load properties from a specified properties file on the classpath
     *
     * @param i_aSkin A skin to use for diagnostic purposes only
     * @param i_aResourceName A fully qualified resource path
     * @param i_Properties A Properties object to load into
     * @return true if the properties file was successfully loaded
     */
    private boolean loadPropertiesFile( Skin i_aSkin, String i_aResourceName, Properties i_Properties )
    {
        // Returns false both when the resource is missing and when reading fails; only a read
        // failure is logged.
        boolean returnCode = false;
        // The resource name starts with "/", so it is an absolute classpath path and does not
        // depend on the package of the class it is resolved through.
        InputStream inputStream = MessageTranslator.class.getResourceAsStream( i_aResourceName );
        if( inputStream != null )
        {
            try
            {
                i_Properties.load( inputStream );
                returnCode = true;
            }
            catch (IOException e)
            {
                LOGGER.error( "Could not load properties file : " + i_aSkin + " - " + i_aResourceName, e );
            }
        }
        
        return returnCode;
    }


    
    //****************************************************************************************
    //****************************************************************************************


    /**
     *  {@inheritDoc}
     */
    public Skin getCurrentSkin()
    {
        return m_Skin;
    }
    

    //****************************************************************************************


    /**
     * The path for a general (non skin related package).
     * Used for determining the path for the application.
     * @return The general path
     */
    private String getGeneralPath()
    {
        // Example: skin name "abc" gives /skins/abc/intl/abc; getApplicationPath appends
        // ".properties" to this.
        return "/skins/" + getCurrentSkin().getSkinName() + "/intl/" + getCurrentSkin().getSkinName();
    }


    //****************************************************************************************


    private String getResourcePathString( Skin i_Skin, String i_ResourceName, String i_ResourceType )
    {
        // The file name is the second argument and the folder the third. Example: (skin "abc",
        // "remote.properties", "remote") gives /skins/abc/intl/remote/remote.properties.
        return "/skins/" + i_Skin.getSkinName() + "/intl/" + i_ResourceType + "/" + i_ResourceName;
    }
    
    //****************************************************************************************

    private String getGeneralBundle()
    {
        // The dotted bundle-name form of getGeneralPath: skin "abc" gives skins.abc.intl.abc.
        return "skins." + getCurrentSkin().getSkinName() + ".intl." + getCurrentSkin().getSkinName();
    }

    //****************************************************************************************

    private String getUserHomePathString( Skin i_Skin, String i_ResourceName, String i_ResourceType )
    {
        String strUserHome = null;
        try {
			// If locating the folder throws IOException, the user's home directory is used
			// instead, and the rest of the path is built the same way.
			strUserHome = OSService.getSpecialFolder(0);
		} catch (IOException e) {
			LOGGER.error("Fail to locate APP_DATA folder, use user's home folder as replacement", e);
			strUserHome = System.getProperty("user.home");
		}
        // This file-system path uses the skin's folder name, whereas the classpath paths use its
        // skin name.
        return strUserHome + File.separator + i_Skin.getFolderName() + File.separator + i_ResourceType +  File.separator + i_ResourceName;
    }


    //****************************************************************************************

    /**
     *  {@inheritDoc}
     */    
    public String getResourceBundleString( Skin i_Skin, String i_ResourceName )
    {
        // Example: (skin "abc", "images") gives skins.abc.intl.images.images; the resource name
        // serves as both package segment and base name.
        return "skins." + i_Skin.getSkinName() + ".intl." + i_ResourceName + "." + i_ResourceName;
    }


    
    //****************************************************************************************


    private String formatMessage( String replyString, Object[] parameters )
    {
        // Without parameters the string is returned unchanged, so apostrophes and braces stay as
        // written. With parameters, every apostrophe is first doubled so MessageFormat prints it
        // literally instead of treating it as a quote.
        if ( parameters != null && parameters.length > 0 )
        {
            FORMATTER.setLocale( getCurrentLocale() );
            FORMATTER.applyPattern( duplicateSingleQuoteInString( replyString ) );
            // Example: "Can't find {0}" becomes the pattern "Can''t find {0}", which formats with
            // {"x"} to "Can't find x".
            String message = FORMATTER.format( parameters );
            return message;
        }
        
        return replyString;
    }


    /**
     * Because every apostrophe is doubled, a pattern can't use quoting to escape a brace; a "{" in
     * the text still starts a placeholder.
     */
    private String duplicateSingleQuoteInString( String source )
    {
        StringBuffer resultString = new StringBuffer();
        for( int i = 0; i < source.length(); i++ )
        {
            char c = source.charAt(i);
            if ( c == '\'' )
            {
                resultString.append( "''" );
            }
            else
            {
                resultString.append(c);
            }
        }
        return resultString.toString();
    }


    //****************************************************************************************


    /**
     *  {@inheritDoc}
     */
    public void addText( String i_Key, String i_Message )
    {
        // The asserts only run when assertions are enabled. Without them, a null key or message
        // makes Properties.setProperty throw NullPointerException.
        assert( i_Message != null );
        assert( i_Message.length() > 0 );
        
        // Overrides survive reloadLocale and take precedence over both bundles for every locale.
        textOverrides.setProperty( i_Key, i_Message );
    }
    

    /**
     *  {@inheritDoc}
     */
    public String getText( String i_key )
    {
        // A null parameter array means the text is returned without any MessageFormat processing.
        return  getText( i_key, null );
    }


    /**
     *  {@inheritDoc}
     */
    public String getText( String i_key, Object[] parameters )
    {
        String value = "";
        try
        {
            // When text already points at genericText, the catch below repeats the same lookup on
            // the same bundle before falling back to the key.
            value = textOverrides.getProperty( i_key );
            if( value == null )
            {
                value = text.getString( i_key );
            }
        }
        catch( MissingResourceException mre )
        {
            try
            {
                value = genericText.getString( i_key );
            }
            catch( MissingResourceException mre2 )
            {
                // An unknown key returns the key itself, so a missing translation shows up as its
                // key rather than as null.
                value = i_key;
            }
        }

        return formatMessage( value, parameters );
    }

    
    //****************************************************************************************


    /**
     *  {@inheritDoc}
     */
    public ImageIcon createImageIcon( String i_key )
    {
        return createImageIcon( i_key, null );
    }
    
    
    /**
     *  {@inheritDoc}
     */
    public ImageIcon createImageIcon( String i_key, String i_defaultKey )
    {
        // If the key resolves to no URL, the default key is tried; with no default key, the
        // "ImgBlank" entry is used instead.
        URL imageURL = getImage( i_key );
        if( imageURL == null )
        {
            if( i_defaultKey != null )
            {
                imageURL = getImage( i_defaultKey );
            }
            else
            {
                imageURL = getImage( "ImgBlank" );
            }
        }
        
        return new ImageIcon( imageURL );
    }


    //****************************************************************************************


    private URL getImage( String i_key )
    {
        // "images" is both the folder segment of the resolved path and the bundle type.
        return attemptToLoadResource( images, genericImages, "images", i_key );
    }
               

    //****************************************************************************************

               
    /**
     *  {@inheritDoc}
     */
    public URL getHTML( String i_key )
    {
       // Resolves the key through the html bundles the same way images are resolved: bundle value
       // as file name, skin folder first, then generic folder.
       return attemptToLoadResource( html, genericHtml, "html", i_key );
    }


    //****************************************************************************************


    private URL attemptToLoadResource( ResourceBundle mainBundle, ResourceBundle genericBundle, String resourceType, String i_key )
    {
        URL resourceURL = null;
    
        try
        {
            // The bundle value is a file name, not a path. It is looked up first under the current
            // skin's folder, then under the generic skin's folder with the same name.
            String resourceName = mainBundle.getString( i_key );
            String relativeResourcePath = getResourcePathString( getCurrentSkin(), resourceName, resourceType );
            resourceURL = getClass().getResource( relativeResourcePath );

            if( resourceURL == null )
            {
                relativeResourcePath = getResourcePathString( Skin.GENERIC_SKIN, resourceName, resourceType );
                resourceURL = getClass().getResource( relativeResourcePath );
            }
        }
        catch( MissingResourceException mre )
        {
            try
            {
                // Reached only when mainBundle lacks the key. The generic bundle's file name is
                // then resolved only under the generic folder, and null is returned when nothing
                // is found.
                String resourceName = genericBundle.getString( i_key );
                String relativeResourcePath = getResourcePathString( Skin.GENERIC_SKIN, resourceName, resourceType );
                resourceURL = getClass().getResource( relativeResourcePath );
            }
            catch( MissingResourceException mre2 )
            {
            }
        }
    
        return resourceURL;
    }


    //****************************************************************************************

    /**
     *  {@inheritDoc}
     */
    public void saveRemoteSettings( Preferences pPrefs )
    {
        //First clear the preferences root
        try 
        {
        	// A failure to clear is ignored, so old keys may remain alongside the newly written
        	// ones.
        	pPrefs.clear();
        }
        catch( BackingStoreException e  ) { }

        // Copies the keys stored directly in remote; keys() does not include any Properties
        // defaults.
        Enumeration remoteKeys = remote.keys();
        while( remoteKeys.hasMoreElements() )
        {
            String key = (String)remoteKeys.nextElement();
            pPrefs.put( key, remote.getProperty( key ) );
        }
    
        try
        {
            // Written after the remote keys, so these two replace any keys of the same name from
            // remote.properties. If the first put throws, the second is skipped, but flush still
            // runs.
            pPrefs.put( "Path", getApplicationPath() );
            pPrefs.put( "Vendor.App.Name", getApplicationName() );
        }
        catch( NullPointerException e )
        {
            LOGGER.warn("NullPointerException: ", e);
        }
        catch( IllegalArgumentException e1 )
        {
            LOGGER.warn("IllegalArgumentException: ", e1);
        }
        catch( IllegalStateException e2 )
        {
            LOGGER.warn("IllegalStateException: ", e2);
        }        
        
        try 
        {
            // Pushes the changes to the backing store; a failure is only printed.
            pPrefs.flush();
        }
        catch (BackingStoreException e) 
        {
            e.printStackTrace();
        }
    }

    /**
     *  {@inheritDoc}
     */
    public void clearRemoteSettings(Preferences pPrefs) 
    {
    	//leaves the stored settings untouched
    }    

    //****************************************************************************************


    protected String getRemoteValue( String i_key )
    {
        // A missing key gives null, which callers treat as "not set".
        String value = remote.getProperty( i_key );
        return value;
    }


    protected String getGenericRemoteValue( String i_key )
    {
        String value = genericRemote.getProperty( i_key );
        return value;
    }
    
    
    //****************************************************************************************


    /**
     * Returns the remote setting client.integrateBrowserMode.
     *
     * @return the setting's value, or true if it is not set
     */
    public boolean isIntegrateBrowserMode()
    {
        // Since defaultValue is true, the && leaves the parsed value unchanged. "TRUE" or "true"
        // gives true, any other text such as "yes" gives false, and a missing or blank value gives
        // true.
        boolean defaultValue = true;
        try
        {
            String isIntegrateBrowserMode = getRemoteValue( "client.integrateBrowserMode" );
            if( isIntegrateBrowserMode == null || isIntegrateBrowserMode.trim().equals( "" ) )
            {
                return defaultValue;
            }
            return    Boolean.valueOf( isIntegrateBrowserMode  ).booleanValue() 
                      && defaultValue;
        }
        catch( MissingResourceException mre )
        {
            return defaultValue;
        }
    }
    

    //****************************************************************************************

    /**
     *  {@inheritDoc}
     */    
    public List getUSBTypes()
    {   
        // Reads Remote.Vendor1/Remote.Product1, then Vendor2/Product2, and so on, stopping at the
        // first pair where either value is missing or blank. Example: Vendor1, Product1 and
        // Vendor2 set but Product2 missing yields one UsbType.
        List usbTypes = new ArrayList();
        String baseVendorId = "Remote.Vendor";
        String baseProductId = "Remote.Product";
        int index = 1;

        for (;;)
        {
            try 
            {
                String vendorId = getRemoteValue( (baseVendorId + index) );
                if( vendorId == null || vendorId.trim().equals( "" ) )
                {
                    break;
                }
                String productId = getRemoteValue( (baseProductId + index) );
                if( productId == null || productId.trim().equals( "" ) )
                {
                    break;
                }
    
                try
                {
                    // Both values are parsed as hex strings by ByteUtil. A pair that fails to
                    // parse is logged and skipped, and the loop moves on to the next index.
                    usbTypes.add( new UsbType( ByteUtil.getIntFromHexString( vendorId ), ByteUtil.getIntFromHexString( productId ) ) );
                }
                catch( NumberFormatException e )
                {
                    LOGGER.error( "Incorrect format on Remote" + index + " in remote.properties." );
                }
            }
            catch( MissingResourceException mre )
            {
                break;
            }
            index++;
        }
        
        return usbTypes;
    }


    //****************************************************************************************


    /**
     *  {@inheritDoc}
     */
    public List getSkins()
    {   
        // The list is filled in two passes: first decimal Remote.Skin<n> numbers, then
        // Remote.Skin.Vendor<n>/Remote.Skin.Product<n> hex pairs. All numbered skins therefore
        // come before the vendor/product ones.
        List skinNos = new ArrayList();
        String baseSkin = "Remote.Skin";
        //Read entries in the order of 1,2,3 and stop at the first missing or empty one
        int index = 1;

        for (;;)
        {
            try 
            {
                String skinNo = getRemoteValue( (baseSkin + index));
                
                if (skinNo == null || skinNo.trim().equals( "" )) {
                    break;
                }
    
                try
                {
                    // Integer.parseInt does not trim, so a value like " 5" passes the blank check
                    // but is logged as a bad format and skipped.
                    skinNos.add( new RemoteSkin (Integer.parseInt( skinNo ) ));
                }
                catch( NumberFormatException e )
                {
                    LOGGER.error( "Incorrect format on " + baseSkin + index + " in device.properties." );
                }
            }
            catch( MissingResourceException mre )
            {
                break;
            }
            
            index++;
        }
        
        //Read entries in the order of 1,2,3 and stop at the first missing or empty one
        String baseVendorId = "Remote.Skin.Vendor";
        String baseProductId = "Remote.Skin.Product";
        // The index restarts so the vendor/product sequence is numbered from 1 independently of
        // the first pass.
        index = 1;

        for (;;)
        {
            try 
            {
                String vendorId = getRemoteValue( (baseVendorId + index) );
                if( vendorId == null || vendorId.trim().equals( "" ) )
                {
                    break;
                }
                String productId = getRemoteValue( (baseProductId + index) );
                if( productId == null || productId.trim().equals( "" ) )
                {
                    break;
                }
    
                try
                {
                    skinNos.add( new RemoteSkin( ByteUtil.getIntFromHexString( vendorId ), ByteUtil.getIntFromHexString( productId ) ) );
                }
                catch( NumberFormatException e )
                {
                    LOGGER.error( "Incorrect format on " + baseSkin + index + " in device.properties." );
                }
            }
            catch( MissingResourceException mre )
            {
                break;
            }
            
            index++;
        }
        
        return skinNos;
    }


    //****************************************************************************************


    /**
     *  {@inheritDoc}
     */
    public int getPort()
    {
        // Returns -1 when Remote.Port is missing, empty or not a decimal integer; "8080" gives
        // 8080.
        String basePort = "Remote.Port";
        String portNo = "";
        
        try 
        {
            portNo = getRemoteValue( basePort );
            if (portNo == null || "".equals(portNo)) {
                return -1;
            }
        }
        catch( MissingResourceException mre )
        {
            try 
            {
                portNo = getGenericRemoteValue( basePort );
                if (portNo == null || "".equals(portNo)) {
                    return -1;
                }
            }
            catch( MissingResourceException mre2 )
            {
                return -1;
            }
        }

        try
        {
            // parseInt does not trim, so "8080 " makes the method return -1.
            return Integer.parseInt(portNo);
        }
        catch( NumberFormatException e )
        {
            return -1;
        }
    }


    //****************************************************************************************


    /**
     *  {@inheritDoc}
     */
    public String getApplicationPath()
    {
        String path = "";
        //Try to find path relative to plugin
        String propertiesPath = getGeneralPath() + ".properties";
        LOGGER.debug("properties Path : " + propertiesPath);

        URL url = MessageTranslatorServiceImp.class.getResource( propertiesPath );
        
        if( url  != null )
        {
           String spath = url.getPath();
           try 
           {
              // The URL path may be percent-encoded, such as %20 for a space; decoding also turns
              // "+" into a space. If decoding throws, path stays "" and the steps below keep it
              // empty.
              path = URLDecoder.decode( spath, "UTF-8" );
              LOGGER.debug("Path after decoding: " + path );
           } 
           catch (UnsupportedEncodingException e)
           {
              LOGGER.error("UnsupportedEncodingException", e);
           }
           // For a resource inside a jar, the path looks like
           // file:/opt/app/plugins/p.jar!/skins/abc/intl/abc.properties. Dropping everything up to
           // "file:" and from the first "/plugins" leaves /opt/app; without "/plugins", the
           // resource part remains in the result.
           String search1 = "file:";
           int index1 = path.indexOf(search1);
           if (index1 >= 0) 
           {
              path = path.substring(index1+search1.length());
           }
            
           String search2 = "/plugins";
           int index2 = path.indexOf(search2);
           if (index2 >= 0) 
           {
              path = path.substring(0, index2);
           }
           LOGGER.debug("Program Path : " + path );
        }
        
        // Stays "" when the general properties resource is not on the classpath.
        return path;
    }


    //****************************************************************************************


    /**
     *  {@inheritDoc}
     */
    public String getApplicationName()
    {
        String key = "Vendor.App.Name";

        // m_General is null when the general bundle could not be loaded; both that case and a
        // missing key return "", never null.
        if( m_General != null )
        {
            try
            {
                String applicationName = m_General.getString( key );
                
                LOGGER.debug( "Application name: " + applicationName );
                return applicationName; 
            }
            catch( MissingResourceException mre2 )
            {
                return "";
            }
        }
        return "";
    }


    /**
     *  {@inheritDoc}
     */
    public String getUISetting( String i_key )
    {           
        // Returns null for an unknown key. When the skin had no clientui.properties, the generic
        // settings answer this lookup.
        return m_OEMUISettings.getProperty( i_key );
    }
}
