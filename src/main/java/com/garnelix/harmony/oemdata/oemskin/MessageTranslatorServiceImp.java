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
 * This is the class provides the method to get a localized message for the
 * active skin. A skin directory may have additional strings that will be used
 * instead of the generic version.
 */
public class MessageTranslatorServiceImp extends AbstractService implements IMessageTranslatorService
{

    private static final Logger LOGGER = Logger.getLogger(MessageTranslatorServiceImp.class);

    public int getVersion()
    {
        return 1;
    }

    /**
     * Base path where the generic skin is located. This is concatenate with
     * locale, extension (properties) to determine the exact file to use. The
     * user could put further files in their own directory which will override
     * the values from the generic strings.
     */
    private static final String genericTextBundlePath = "skins.generic.intl.text.text";
    /**
     * Base path where the generic images are located. This is concatenate with
     * locale, extension (properties) to determine the exact file to use. The
     * user could put further files in their own directory which will override
     * the values from the generic images.
     */
    private static final String genericImagesBundlePath = "skins.generic.intl.images.images";
    /**
     * Base path where the generic html are located. This is concatenate with
     * locale, extension (properties) to determine the exact file to use. The
     * user could put further files in their own directory which will override
     * the values from the generic html.
     */
    private static final String genericHtmlBundlePath = "skins.generic.intl.html.html";

    /**
     * Filename for remote settings
     */
    private static final String REMOTE_FILENAME = "remote.properties";
    private static final String REMOTE_NAME = "remote";

    /**
     * Filename for client settings
     */
    private static final String CLIENT_UI_FILENAME = "clientui.properties";
    private static final String CLIENT_UI_NAME = "clientui";

    /**
     * Keep a single message format that can be used multiple times. This
     * assumes that the message translation will not be used across multiple
     * threads or they must create their own translator.
     */
    private static MessageFormat FORMATTER = new MessageFormat("");

    /**
     * This is the generic resource bundle for text that will be used for the
     * skin.
     */
    private ResourceBundle genericText;
    /**
     * This is the generic resource bundle for images that will be used for the
     * skin.
     */
    private ResourceBundle genericImages;
    /**
     * This is the generic resource bundle for HTML files that will be used for
     * the skin.
     */
    private ResourceBundle genericHtml;

    /**
     * These are the generic remote settings.
     */
    private Properties genericRemote = new Properties();

    /**
     * This is the resource bundle for all text that will be used. It may differ
     * from base skin, thus it's "= genericText" line in reloadLocale.
     */
    private ResourceBundle text;
    /**
     * This is the resource bundle for all images that will be used. It may
     * differ from base skin, thus it's "= genericImages" line in reloadLocale.
     */
    private ResourceBundle images;
    /**
     * This is the resource bundle for all HTML files that will be used. It may
     * differ from base skin, thus it's "= genericHtml" line in reloadLocale.
     */
    private ResourceBundle html;

    /**
     * These are all remote settings.
     */
    private Properties remote = new Properties();

    /**
     * This is the resource bundle for all general (aka manifest) settings.
     */
    private ResourceBundle m_General;

    /**
     * these are the generic client ui settings
     */
    private Properties m_genericUISettings = new Properties();

    /**
     * The remoteOEMUISettings
     */
    private Properties m_OEMUISettings = new Properties();

    /**
     * this is the message overrides that can be set in one itteration of the
     * message translator. This allows users to override the current message
     * with new ones.
     */
    private Properties textOverrides = new Properties();

    /**
     * Others may want to be able to get the skin used by an instance.
     */
    private Skin m_Skin;

    /**
     * The current locale for this interface.
     */
    private Locale m_Locale;

    /**
     * This constructor should not be used by external objects and should be
     * accessed via a service. Constructs a translator used to provide a
     * localized version of the key.
     * 
     * @param i_Skin
     *            - the skin where the strings should start searching.
     * @param i_Locale
     *            - requested locale.
     */
    public MessageTranslatorServiceImp(Skin i_Skin, Locale i_Locale)
    {

        // This must be set before reloadLocale, which reads the skin through getCurrentSkin.
        m_Skin = i_Skin;

        reloadLocale(i_Locale);
    }

    @Override
    public Locale getCurrentLocale()
    {
        return m_Locale;
    }

    @Override
    public void reloadLocale(Locale i_Locale)
    {
        // Compared against the new locale below. A call with an unchanged locale does nothing,
        // even if the skin's files have changed since.
        Locale oldLocale = m_Locale;
        Skin skin = getCurrentSkin();

        // m_Locale is updated before any bundle is loaded. The generic getBundle calls below are
        // not caught, so if one throws, m_Locale already holds the new locale and a retry with
        // that locale is skipped.
        m_Locale = i_Locale;

        if (oldLocale == null || !oldLocale.equals(m_Locale))
        {
            // Load the General Bundle
            try
            {
                // When this bundle is missing, m_General keeps the bundle from the previous
                // locale, or null on the first load.
                m_General = ResourceBundle.getBundle(getGeneralBundle(), i_Locale);
            }
            catch (MissingResourceException e)
            {
                // This is OK.
            }

            // The generic bundles are required; a missing one throws MissingResourceException out
            // of this method.
            genericText = ResourceBundle.getBundle(genericTextBundlePath, i_Locale);
            genericImages = ResourceBundle.getBundle(genericImagesBundlePath, i_Locale);
            genericHtml = ResourceBundle.getBundle(genericHtmlBundlePath, i_Locale);

            // Remote Generic Settings
            loadPropertiesFile(skin, getResourcePathString(Skin.GENERIC_SKIN, REMOTE_FILENAME, REMOTE_NAME), genericRemote);

            // Properties.load merges into the existing object without clearing it, so keys from
            // earlier loads remain unless they are overwritten.
            loadPropertiesFile(skin, getResourcePathString(Skin.GENERIC_SKIN, CLIENT_UI_FILENAME, CLIENT_UI_NAME), m_genericUISettings);

            try
            {
                // With a skin named foo the base name is "skins.foo.intl.text.text". A skin
                // without its own bundle shares the generic one.
                text = ResourceBundle.getBundle(getResourceBundleString(skin, "text"), i_Locale);
            }
            catch (MissingResourceException e)
            {
                text = genericText;
            }

            try
            {
                images = ResourceBundle.getBundle(getResourceBundleString(skin, "images"), i_Locale);
            }
            catch (MissingResourceException e)
            {
                images = genericImages;
            }

            try
            {
                html = ResourceBundle.getBundle(getResourceBundleString(skin, "html"), i_Locale);
            }
            catch (MissingResourceException e)
            {
                html = genericHtml;
            }

            if (!loadPropertiesFile(skin, getResourcePathString(skin, CLIENT_UI_FILENAME, CLIENT_UI_NAME), m_OEMUISettings))
            {
                // After this, both fields refer to one Properties object, so a later successful
                // load into m_OEMUISettings also adds to the generic settings.
                m_OEMUISettings = m_genericUISettings;
            }

            if (!Skin.GENERIC_SKIN.equals(skin))
            {
                boolean loaded = false;
                // A user copy under the APP_DATA folder (or user.home), in the skin's folder and
                // then "remote", takes precedence over the bundled file.
                String filePath = getUserHomePathString(skin, REMOTE_FILENAME, REMOTE_NAME);
                File file = new File(filePath);
                if (file.exists())
                {
                    FileInputStream fis = null;
                    try
                    {
                        fis = new FileInputStream(file);
                        if (fis != null)
                        {
                            remote.load(fis);
                            loaded = true;
                        }
                    }
                    catch (Exception exc)
                    {
                        // no file or removed user file
                    }
                }

                if (!loaded && (oldLocale == null || !oldLocale.equals(m_Locale)))
                {
                    // no user file - revert to program file
                    loaded = loadPropertiesFile(skin, getResourcePathString(skin, REMOTE_FILENAME, REMOTE_NAME), remote);
                    if (!loaded)
                    {
                        // remote now refers to genericRemote itself, so later loads into remote
                        // change both.
                        remote = genericRemote;
                    }
                }
            } else
            {
                // For the generic skin the file is read relative to the working directory, and
                // when found it replaces all generic entries.
                String filePath = REMOTE_FILENAME;
                File file = new File(filePath);
                if (file.exists())
                {
                    FileInputStream fis = null;
                    try
                    {
                        fis = new FileInputStream(file);
                        if (fis != null)
                        {
                            genericRemote.clear();  // need to clear previous device specific entries
                            genericRemote.load(fis);
                        }
                    }
                    catch (Exception exc)
                    {
                        // no file or removed user file
                    }
                }
                // In the generic case remote always refers to the same object as genericRemote.
                remote = genericRemote;
            }
        }
    }


    private boolean loadPropertiesFile(Skin skin, String resourcePath, Properties properties)
    {
        boolean loaded = false;
        // The leading "/" makes the path absolute from the classpath root. Returns false when the
        // resource is absent or cannot be read.
        InputStream is = MessageTranslator.class.getResourceAsStream(resourcePath);
        if (is != null)
        {
            try
            {
                properties.load(is);
                loaded = true;
            }
            catch (IOException e)
            {
                LOGGER.error("Could not load properties file : " + skin + " - " + resourcePath, e);
            }
        }
        return loaded;
    }

    @Override
    public Skin getCurrentSkin()
    {
        return m_Skin;

    }

    private String getGeneralPath()
    {
        // Same location as getGeneralBundle, but as a resource path: "/skins/foo/intl/foo" against
        // "skins.foo.intl.foo".
        return "/skins/" + getCurrentSkin().getSkinName() + "/intl/" + getCurrentSkin().getSkinName();

    }

    private String getResourcePathString(Skin i_Skin, String resourceName, String resourceType)
    {
        // For skin foo, "remote.properties" and "remote", this gives
        // "/skins/foo/intl/remote/remote.properties".
        return "/skins/" + i_Skin.getSkinName() + "/intl/" + resourceType + "/" + resourceName;
    }

    private String getGeneralBundle()
    {
        return "skins." + getCurrentSkin().getSkinName() + ".intl." + getCurrentSkin().getSkinName();

    }


    private String getUserHomePathString(Skin i_Skin, String resourceName, String resourceType)
    {
        String folder = null;
        try
        {
            // Falls back to user.home only when this lookup throws IOException.
            folder = OSService.getSpecialFolder(OSService.APP_DATA);
        }
        catch (IOException e)
        {
            LOGGER.error("Fail to locate APP_DATA folder, use user's home folder as replacement", e);
            folder = System.getProperty("user.home");
        }
        // Uses the skin's folder name, not the skin name used by the classpath paths.
        return folder + File.separator + i_Skin.getFolderName() + File.separator + resourceType + File.separator + resourceName;
    }

    /**
     * This method concatenates the skin name and bundle name to create the
     * base name of the resource bundle.
     * 
     * @param i_Skin
     *            - skin to use
     * @param resourceBundleName
     *            - name of the bundle
     * @return the base name of the resource bundle
     */
    public String getResourceBundleString(Skin i_Skin, String resourceBundleName)
    {
        return "skins." + i_Skin.getSkinName() + ".intl." + resourceBundleName + "." + resourceBundleName;
    }

    /**
     * This method takes a reply and parameters (which can be null) and formats
     * the output to the user.
     * 
     * @param i_replyString
     *            - reply to give to the user
     * @param i_Parameters
     *            - parameters that need to be substituted in the output.
     * @return string to return to the user.
     */
    private String formatMessage(String i_replyString, Object[] i_Parameters)
    {
        // Without parameters the text is returned as stored. With parameters every quote is
        // doubled first, so in both cases bundle text holds plain single apostrophes.
        if (i_Parameters != null && i_Parameters.length > 0)
        {
            // FORMATTER is static and shared by every instance, so the single-thread assumption
            // covers all translators together. Locale and pattern are set anew on each call.
            FORMATTER.setLocale(getCurrentLocale());
            FORMATTER.applyPattern(duplicateSingleQuoteInString(i_replyString));
            String modified = FORMATTER.format(i_Parameters);

            return modified;

        }
        else
        {
            // no parameters, no formatting
            return i_replyString;
        }
    }

    /**
     * Duplicate single quotes (') to avoid MessageFormat error.
     * 
     * @see MessageFormat regarding single quote.
     * @param source
     *            - text to escape
     * @return text with every single quote doubled
     */
    private String duplicateSingleQuoteInString(String source)
    {
        StringBuffer resultString = new StringBuffer();
        // Doubling turns off MessageFormat quoting entirely: "Don't {0}" becomes "Don''t {0}" and
        // formats as "Don't X", and "'{0}'" formats as "'X'" rather than a literal "{0}".
        for (int i = 0; i < source.length(); i++)
        {
            char c = source.charAt(i);
            if (c == '\'')
            {
                resultString.append("''");
            }
            else
            {
                resultString.append(c);
            }
        }

        return resultString.toString();
    }


    @Override
    public void addText(String i_Key, String i_Message)
    {
        // Only checked when assertions are enabled. Otherwise a null message fails inside
        // setProperty.
        assert (i_Message != null);
        assert (i_Message.length() > 0);

        // Overrides are never cleared, not even by reloadLocale, so they survive a locale change.
        textOverrides.setProperty(i_Key, i_Message);
    }


    @Override
    public String getText(String i_key)
    {
        return getText(i_key, null);
    }

    /**
     * The i_parameters is passed to the FORMATTER to provide a localized string
     * that is provided by the devices.
     * 
     * @return String translated
     */
    @Override
    public String getText(String i_key, Object[] i_Parameters)
    {
        // return text for key, if not found return key
        String value = "";
        // Lookup order is component overrides, then the skin text bundle, then the generic text
        // bundle, then the key itself. When the skin has no text bundle, text is genericText and
        // the generic lookup repeats the first one.
        try
        {
            // check for an override set by a component
            value = textOverrides.getProperty(i_key);
            if (value == null)
            {
                // if not found get from the skin's bundle
                value = text.getString(i_key);
            }
        }
        catch (MissingResourceException mre)
        {
            // Get from Generic
            try
            {
                value = genericText.getString(i_key);
            }
            catch (MissingResourceException mre2)
            {
                // Returning the key lets callers detect a miss by comparing the result with the
                // key. The key is still formatted when parameters are given.
                value = i_key;
            }
        }

        return formatMessage(value, i_Parameters);
    }

    @Override
    public ImageIcon createImageIcon(String i_key)
    {
        return createImageIcon(i_key, null);
    }


    @Override
    public ImageIcon createImageIcon(String i_key, String i_defaultKey)
    {
        URL imageURL = getImage(i_key);
        // Falls back to i_defaultKey when one is given, otherwise to "ImgBlank". A missing default
        // is not followed by "ImgBlank".
        if (imageURL == null)
        {
            if (i_defaultKey != null)
            {
                imageURL = getImage(i_defaultKey);
            }
            else
            {
                imageURL = getImage("ImgBlank");
            }
        }

        return new ImageIcon(imageURL);
    }

    private URL getImage(String i_key)
    {
        return attemptToLoadResource(images, genericImages, "images", i_key);
    }

    /**
     * This file returns the HTML URL that is specified by the key. If there is
     * no key for that URL or the file doesn't exist a generic one will be
     * searched for, if none are found null is returned. This allows all other
     * HTML pages to be returned from the skins location.
     * 
     * @param i_key
     *            - key that is used to map to a file in the resource bundle.
     * @return URL to the where the HTML page can be loaded
     */
    @Override
    public URL getHTML(String i_key)
    {
        return attemptToLoadResource(html, genericHtml, "html", i_key);
    }

    /**
     * This method does the work of trying to find the resource with the given
     * key in the given resource bundle and the generic bundle. Returns null if
     * resource is not found.
     */
    private URL attemptToLoadResource(ResourceBundle mainBundle, ResourceBundle genericBundle, String resourceType, String i_key)
    {
        URL resourceURL = null;

        try
        {
            // When the skin bundle names a file that is not in the skin directory, the same file
            // name is tried in the generic skin directory. The generic bundle is consulted only
            // when the key is missing from the skin bundle.
            String resourceName = mainBundle.getString(i_key);

            String relativeResourcePath = getResourcePathString(getCurrentSkin(), resourceName, resourceType);

            resourceURL = getClass().getResource(relativeResourcePath);

            // if it didn't find the file with the current skin look for it in
            // the generic skin
            if (resourceURL == null)
            {
                relativeResourcePath = getResourcePathString(Skin.GENERIC_SKIN, resourceName, resourceType);

                resourceURL = getClass().getResource(relativeResourcePath);
            }

        }
        catch (MissingResourceException mre)
        {
            // If we didn't find the resource for the skin then look for the
            // generic version.
            try
            {
                String resourceName = genericBundle.getString(i_key);
                String relativeResourcePath = getResourcePathString(Skin.GENERIC_SKIN, resourceName, resourceType);

                resourceURL = getClass().getResource(relativeResourcePath);
            }
            catch (MissingResourceException e)
            {
                // We couldn't find the resource specified. This it will return
                // a null for the path.
            }
        }

        return resourceURL;
    }

    @Override
    public void saveRemoteSettings(Preferences pPrefs)
    {
        try {
            // Clearing first makes the node mirror the current remote settings. If the clear
            // fails, old keys remain alongside the new ones.
            pPrefs.clear();
        }
        catch (BackingStoreException e1) {
            // do nothing
        }
        Enumeration remoteKeys = remote.keys();
        while (remoteKeys.hasMoreElements())
        {
            String key = (String)remoteKeys.nextElement();
            pPrefs.put(key, remote.getProperty(key));
        }

        try {
            // These keys are written after the remote entries and replace any remote entry with
            // the same name. Both share one try, so if the first put throws, the second is
            // skipped. Preferences.put throws on a null value or on an over-long key or value.
            pPrefs.put("Path", getApplicationPath());
            pPrefs.put("Vendor.App.Name", getApplicationName());
        }
        catch (NullPointerException e) {
            LOGGER.warn("NullPointerException: ",e);
        }
        catch (IllegalArgumentException e) {
            LOGGER.warn("IllegalArgumentException: ",e);
        }
        catch (IllegalStateException e) {
            LOGGER.warn("IllegalStateException: ",e);
        }

        // Flush changes to the persistent store.
        try {
            pPrefs.flush();
        }
        // If a problem occurred, dump the exception and carry on.
        catch(BackingStoreException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void clearRemoteSettings(Preferences pPrefs)
    {
    }

    protected String getRemoteValue(String key)
    {
        String value = remote.getProperty(key);
        return value;
    }

    protected String getGenericRemoteValue(String key)
    {
        String value = genericRemote.getProperty(key);
        return value;
    }

    @Override
    public boolean isIntegrateBrowserMode()
    {
        boolean defaultValue = true;
        try
        {
            String isIntegrateBrowserMode = getRemoteValue("client.integrateBrowserMode");
            if (isIntegrateBrowserMode == null || isIntegrateBrowserMode.trim().equals(""))
            {
                return defaultValue;
            }
            // defaultValue is true, so the result is just the parsed value. Only "true" in any
            // letter case gives true; anything else, including a value with trailing spaces, gives
            // false.
            return Boolean.valueOf(isIntegrateBrowserMode) && defaultValue;
        }
        catch (MissingResourceException e)
        {
            return defaultValue;
        }
    }

    /**
     * This method returns the USB types that are configured in the settings
     * file. If the value is not found it will return an empty list.
     * 
     * @return a List that contains all the USB Types for the remote. The keys
     *         will be "Remote.Vendor<num>" and "Remote.Product<num>" in order.
     *         If there are no entries the returned list will be empty.
     * 
     */
    @Override
    public List getUSBTypes()
    {
        List usbTypes = new ArrayList();

        String baseVendorId = "Remote.Vendor";
        String baseProductId = "Remote.Product";
        String vendorId, productId;

        // Numbering starts at 1 and stops at the first index whose vendor or product is missing or
        // blank, so a gap ends the list: with entries 1, 2 and 4, entry 4 is never read. A
        // malformed hex pair is logged and skipped, and the scan goes on.
        for (int i = 1; true; i++)
        {
            try
            {
                vendorId = getRemoteValue(baseVendorId + i);
                if (vendorId != null && !vendorId.trim().equals(""))
                {
                    productId = getRemoteValue(baseProductId + i);
                    if (productId != null && !productId.trim().equals(""))
                    {
                        try
                        {
                            usbTypes.add(new UsbType(ByteUtil.getIntFromHexString(vendorId), ByteUtil.getIntFromHexString(productId)));
                        }
                        catch (NumberFormatException nfe)
                        {
                            LOGGER.error("Incorrect format on Remote" + i + " in remote.properties.");
                        }
                    }
                    else
                    {
                        break;
                    }
                }
                else
                {
                    break;
                }
            }
            catch (MissingResourceException mre)
            {
                break;
            }
        }

        return usbTypes;
    }

    /**
     * This method returns all the supported skins for the common path.
     * 
     */
    @Override
    public List getSkins()
    {
        List skinNos = new ArrayList();

        String baseSkin = "Remote.Skin";
        String skinNo;

        // Decimal Remote.SkinN entries come first in the list, followed by
        // Remote.Skin.VendorN/ProductN pairs. Each sequence is numbered from 1 and ends at its
        // first gap.
        for (int i = 1; true; i++)
        {
            try
            {
                skinNo = getRemoteValue(baseSkin + i);
                if (skinNo != null && !skinNo.trim().equals(""))
                {
                    try
                    {
                        skinNos.add(new RemoteSkin(Integer.parseInt(skinNo)));
                    }
                    catch (NumberFormatException nfe)
                    {
                        LOGGER.error("Incorrect format on " + baseSkin + i + " in device.properties.");
                    }
                }
                else
                {
                    break;
                }
            }
            catch (MissingResourceException mre)
            {
                break;
            }
        }

        String baseVendorId = "Remote.Skin.Vendor";
        String baseProductId = "Remote.Skin.Product";
        String vendorId, productId;

        for (int i = 1; true; i++)
        {
            try
            {
                vendorId = getRemoteValue(baseVendorId + i);
                if (vendorId != null && !vendorId.trim().equals(""))
                {
                    productId = getRemoteValue(baseProductId + i);
                    if (productId != null && !productId.trim().equals(""))
                    {
                        try
                        {
                            skinNos.add(new RemoteSkin(ByteUtil.getIntFromHexString(vendorId), ByteUtil.getIntFromHexString(productId)));
                        }
                        catch (NumberFormatException nfe)
                        {
                            LOGGER.error("Incorrect format on " + baseSkin + i + " in device.properties.");
                        }
                    }
                    else
                    {
                        break;
                    }
                }
                else
                {
                    break;
                }
            }
            catch (MissingResourceException mre)
            {
                break;
            }
        }

        return skinNos;
    }

    /**
     * This method returns the port that is configured for the current skin.
     * 
     * @return the port that the remote should be connected to. If the devive
     *         does not have a port or can't find one then a -1 is returned.
     */
    @Override
    public int getPort()
    {
        String basePort = "Remote.Port";
        String portNo = "";

        try
        {
            portNo = getRemoteValue(basePort);
            if (portNo == null || "".equals(portNo))
            {
                return -1;
            }
        }
        catch (MissingResourceException mre)
        {
            try
            {
                portNo = getGenericRemoteValue(basePort);
                if (portNo == null || "".equals(portNo))
                {
                    return -1;
                }
            }
            catch (MissingResourceException mre2)
            {
                return -1;
            }
        }

        int port = -1;

        try
        {
            // parseInt accepts no surrounding spaces, so "80 " gives -1, just like a missing or
            // non-numeric value.
            port = Integer.parseInt(portNo);
        }
        catch (NumberFormatException nfe)
        {
            return -1;
        }
        return port;
    }

    @Override
    public String getApplicationPath()
    {
        String path = "";

        // properties path
        String propertiesPath = this.getGeneralPath() + ".properties";
        LOGGER.debug("properties Path : " + propertiesPath);

        URL url = MessageTranslatorServiceImp.class.getResource(propertiesPath);

        if (url != null)
        {
            // java path
            String spath = url.getPath();

            // java decoder
            try
            {
                // For a resource inside a jar, getPath gives e.g.
                // "file:/opt/app/plugins/p.jar!/skins/foo/intl/foo.properties", and the steps
                // below reduce that to "/opt/app". Decoding first turns %20 into spaces.
                path = URLDecoder.decode(spath, "UTF-8");
                LOGGER.debug("Path after decoding: " + path);
            }
            catch (UnsupportedEncodingException e)
            {
                LOGGER.error("UnsupportedEncodingException", e);
            }

            // remove prefix
            String search1 = "file:";
            int index1 = path.indexOf(search1);
            if (index1 >= 0)
            {
                path = path.substring(index1 + search1.length());
            }

            // remove postfix
            String search2 = "/plugins";
            int index2 = path.indexOf(search2);
            if (index2 >= 0)
            {
                // Without "/plugins" the path is returned as far as the decoded resource path
                // goes.
                path = path.substring(0, index2);
            }
            LOGGER.debug("Program Path : " + path);
        }

        // The result is empty when the general properties resource is not found.
        return path;
    }


    @Override
    public String getApplicationName()
    {
        String key = "Vendor.App.Name";

        if (m_General != null)
        {
            try
            {
                String applicationName = m_General.getString(key);
                LOGGER.debug("Application name: " + applicationName);
                return applicationName;
            }
            catch (MissingResourceException mre)
            {
                // The result is empty both when the general bundle is absent and when it lacks the
                // key.
                return "";
            }
        }
        else
        {
            return "";
        }
    }

    /**
     * Get the OEM settings value for the given key.
     */
    @Override
    public String getUISetting(String i_key)
    {
        // The result is null when the key is missing. The settings come from the skin's
        // clientui.properties or, failing that, from the generic one.
        return m_OEMUISettings.getProperty(i_key);
    }
}
