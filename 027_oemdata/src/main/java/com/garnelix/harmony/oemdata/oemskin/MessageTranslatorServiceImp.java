/*
 * Looks up localized text, images and HTML pages, and the remote-device settings, for one skin,
 * falling back to the generic skin whenever the skin lacks an entry. The constructor runs
 * reloadLocale, which loads the resource bundles for the locale and fills the remote Properties
 * from a file in the user's home folder, then from the skin's classpath resource, then from the
 * generic defaults. getText checks runtime overrides from addText, then the skin bundle, then the
 * generic bundle, then returns the key itself, and formats the result with MessageFormat. Image
 * and HTML keys map to file names that are resolved under /skins/<skin>/intl/<type>/ on the
 * classpath. getUSBTypes, getSkins, getPort and isIntegrateBrowserMode read the remote settings
 * only through getRemoteValue, so a subclass that overrides it changes where they all read from.
 */
package com.garnelix.harmony.oemdata.oemskin;

import com.garnelix.harmony.common.remotedevice.RemoteSkin;
import com.garnelix.harmony.common.services.AbstractService;
import com.garnelix.harmony.common.usbdevice.UsbType;
import com.garnelix.harmony.util.ByteUtil;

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

public class MessageTranslatorServiceImp extends AbstractService implements IMessageTranslatorService {
	private static final Logger LOGGER = Logger.getLogger(MessageTranslatorServiceImp.class);

	private static final String genericTextBundlePath = "skins.generic.intl.text.text";
	private static final String genericImagesBundlePath = "skins.generic.intl.images.images";
	private static final String genericHtmlBundlePath = "skins.generic.intl.html.html";

	private static final String REMOTE_FILENAME = "remote.properties";
	private static final String REMOTE_NAME = "remote";	
	
	/**
	 * Static, so every instance shares this one formatter; formatMessage sets its locale and
	 * pattern again before each format call.
	 */
	private static MessageFormat FORMATTER = new MessageFormat("");

	private ResourceBundle genericText;

	private ResourceBundle genericImages;

	private ResourceBundle genericHtml;

	private Properties genericRemote = new Properties();

	/**
	 * text, images and html hold the skin's own bundle, or the matching generic bundle when
	 * reloadLocale could not find the skin's one.
	 */
	private ResourceBundle text;

	private ResourceBundle images;

	private ResourceBundle html;
	
	private Properties remote = new Properties();
	
	private ResourceBundle m_General;

	/**
	 * Entries added through addText; getText checks these before any bundle.
	 */
	private Properties textOverrides = new Properties();

	private Skin m_Skin;

	private Locale m_Locale;

	/**
	 * Constructor
	 */
	public MessageTranslatorServiceImp(Skin i_Skin, Locale i_Locale) {
		m_Skin = i_Skin;
		m_Locale = i_Locale;
		// Field initializers have already run at this point, so genericRemote, remote and
		// textOverrides are non-null Properties objects when reloadLocale fills them.
		reloadLocale(i_Locale);
	}

	public int getVersion() {
		return 1;
	}

	public Locale getCurrentLocale() {
		return m_Locale;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService#reloadLocale
	 * (java.util.Locale)
	 */
	public void reloadLocale(Locale i_Locale) {
		Skin skin = getCurrentSkin();

		m_Locale = i_Locale;

		try {
			// When this bundle is missing, m_General keeps its previous value (null on first
			// load), and getApplicationName then returns an empty string.
			m_General = ResourceBundle.getBundle(getGeneralBundle(), i_Locale);
		} catch (MissingResourceException mre) {
		}

		// These three getBundle calls have no try/catch, so a missing generic bundle throws
		// MissingResourceException out of reloadLocale and the constructor.
		genericText = ResourceBundle.getBundle(genericTextBundlePath, i_Locale);
		genericImages = ResourceBundle.getBundle(genericImagesBundlePath, i_Locale);
		genericHtml = ResourceBundle.getBundle(genericHtmlBundlePath, i_Locale);

		// Load default remote properties file from local resource
		loadPropertiesFile(Skin.GENERIC_SKIN, genericRemote);
		
		try {
			// For the generic skin the name built here is "skins.generic.intl.text.text", the same
			// as genericTextBundlePath.
			text = ResourceBundle.getBundle(getResourceBundleString(skin, "text"), i_Locale);
		} catch (MissingResourceException mde) {
			text = genericText;
		}
		try {
			images = ResourceBundle.getBundle(getResourceBundleString(skin, "images"), i_Locale);
		} catch (MissingResourceException mde) {
			images = genericImages;
		}
		try {
			html = ResourceBundle.getBundle(getResourceBundleString(skin, "html"), i_Locale);
		} catch (MissingResourceException mde) {
			html = genericHtml;
		}		

		// Load remote properties file from local user home folder
		String filePath = getUserHomePathString(skin, REMOTE_FILENAME, REMOTE_NAME);
		// For the generic skin the file is user.home/Generic/remote/remote.properties, since
		// getFolderName upper-cases the first letter of the skin name.
		File file = new File(filePath);
		boolean loaded = false;
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				if (fis != null) {
					// Properties.load adds entries to the existing table instead of replacing it,
					// so keys from an earlier reload stay unless this file overrides them.
					remote.load(fis);
					loaded = true;
				}
			} catch (Exception e) {
				
			}
		}
		
		if (!loaded) {
			// Load remote properties file from oem skin .jar
			loaded = loadPropertiesFile(skin, remote);
			if (!loaded) {
				// Fall back to the default remote properties
				remote = genericRemote;
			}
		}
	}

	/**
	 * Load the remote properties file of the skin.
	 * @param skin
	 */
	private boolean loadPropertiesFile(Skin skin, Properties properties) {
		boolean loaded = false;
		String resourcePath = getResourcePathString(skin, REMOTE_FILENAME, REMOTE_NAME);
		// The path starts with "/", so it is resolved from the classpath root whatever class is
		// used, e.g. "/skins/generic/intl/remote/remote.properties".
		InputStream is = MessageTranslator.class.getResourceAsStream(resourcePath);
		if (is != null) {
			try {
				properties.load(is);
				loaded = true;
			} catch (IOException e) {
				LOGGER.error("Could not load remote properties file : " + skin, e);				
			}
		}
		// Returns false when the resource is absent or fails to load; the caller then picks the
		// next fallback.
		return loaded;
	}

	/**
	 * Method getCurrentSkin
	 * 
	 * @return Skin
	 */
	public Skin getCurrentSkin() {
		return m_Skin;
	}

	private String getGeneralPath() {
		// e.g. "/skins/generic/intl/generic", the classpath form of the bundle named by
		// getGeneralBundle; getApplicationPath appends ".properties".
		return "/skins/" + getCurrentSkin().getSkinName() + "/intl/" + getCurrentSkin().getSkinName();
	}
	
	private String getResourcePathString(Skin i_Skin, String resourceName, String resourceType) {
		return "/skins/" + i_Skin.getSkinName() + "/intl/" + resourceType + "/" + resourceName;
	}

	private String getGeneralBundle() {
		return "skins." + getCurrentSkin().getSkinName() + ".intl." + getCurrentSkin().getSkinName();
	}
	
	private String getUserHomePathString(Skin i_Skin, String resourceName, String resourceType) {
		return (System.getProperty("user.home") + File.separator + i_Skin.getFolderName() + 
				File.separator + resourceType + File.separator + resourceName);
	}

	/**
	 * getResourceBundleString(Skin i_Skin, String resourceBundleName)
	 * 
	 * @return String
	 */
	public String getResourceBundleString(Skin i_Skin, String resourceBundleName) {
		return "skins." + i_Skin.getSkinName() + ".intl." + resourceBundleName + "." + resourceBundleName;
	}

    /**
     * Format a message use the current locale
     *
     * @param replyString the message string to be formated
     * @param parameters the parameters used in the passed in string
     * @return the formated message
     */
    private String formatMessage(String replyString, Object[] parameters) {
        String actionString;
        // Without parameters the string is returned untouched, so braces and single quotes stay
        // literal.
        if (parameters == null || parameters.length <= 0) {
            actionString = replyString;
        } else {
            FORMATTER.setLocale(getCurrentLocale());
            // MessageFormat treats a single quote as an escape, so each one is doubled to print
            // literally: "Can't open {0}" becomes "Can''t open {0}" and formats as "Can't open
            // file.txt".
            FORMATTER.applyPattern(duplicateSingleQuoteInString(replyString));
            actionString = FORMATTER.format(parameters);
        }
        return actionString;
    }

    /**
     * Duplicates single quotes in source
     * @param source the sting to duplicated the single quotes in
     * @return the string with the single quotes duplicated
     */
    private String duplicateSingleQuoteInString(String source) {
        StringBuffer resultString = new StringBuffer();
        for (int i = 0; i < source.length(); i++) {
            final char c = source.charAt(i);
            if (c == '\'') {
                resultString.append("''");
            } else {
                resultString.append(c);
            }
        }
        return resultString.toString();
    }


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService#addText
	 * (java.lang.String, java.lang.String)
	 */
	public void addText(String i_Key, String i_Message) {
		assert i_Message != null;
		assert i_Message.length() > 0;

		// A later call with the same key replaces the earlier message, and it wins over the
		// bundles in getText.
		textOverrides.setProperty(i_Key, i_Message);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService#getText
	 * (java.lang.String)
	 */
	public String getText(String i_key) {
		return getText(i_key, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService#getText
	 * (java.lang.String, java.lang.Object[])
	 */
	public String getText(String i_key, Object[] parameters) {
		String value="";
		try {
			value = textOverrides.getProperty(i_key);
			// An override returns here without reading any bundle; only a failed lookup in text
			// falls through to genericText.
			if (value == null)
				value = text.getString(i_key);
		} catch (MissingResourceException mre) {
			try {
				value = genericText.getString(i_key);
			} catch (MissingResourceException mre2) {
				// A key found nowhere comes back as the key itself, e.g. "Foo" yields "Foo", so
				// callers always get a non-null string.
				value = i_key;
			}
		}

		return formatMessage(value, parameters);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService#createImageIcon
	 * (java.lang.String)
	 */
	public ImageIcon createImageIcon(String i_key) {
		return createImageIcon(i_key, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService#createImageIcon
	 * (java.lang.String, java.lang.String)
	 */
	public ImageIcon createImageIcon(String i_key, String i_defaultKey) {
		URL imageURL = getImage(i_key);

		// When the key resolves to nothing, the caller's fallback key is tried, or else "ImgBlank"
		// if the caller gave none.
		if (imageURL == null) {
			if (i_defaultKey != null) {
				imageURL = getImage(i_defaultKey);
			} else {
				imageURL = getImage("ImgBlank");
			}
		}
		return new ImageIcon(imageURL);
	}

	/**
	 * <code>getImage()</code> method gets the image at the specified resource
	 * bundle entry "i_key".
	 * 
	 * @param i_key
	 *            String
	 * @return URL
	 */
	private URL getImage(String i_key) {
		return attemptToLoadResource(images, genericImages, "images", i_key);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService#getHTML
	 * (java.lang.String)
	 */
	public URL getHTML(String i_key) {
		return attemptToLoadResource(html, genericHtml, "html", i_key);
	}

	/**
	 * attemptToLoadResource
	 * 
	 * @param mainBundle
	 * @param genericBundle
	 * @param resourceType
	 * @param i_key
	 * @return URL
	 */
	private URL attemptToLoadResource(ResourceBundle mainBundle, ResourceBundle genericBundle, String resourceType, String i_key) {
		URL resourceURL = null;

		try {
			// Try to load resources for this skin
			String resourceName = mainBundle.getString(i_key);
			String relativeResourcePath = getResourcePathString(getCurrentSkin(), resourceName, resourceType);
			resourceURL = getClass().getResource(relativeResourcePath);
			if (resourceURL == null) {
				// Try generic skin
				relativeResourcePath = getResourcePathString(Skin.GENERIC_SKIN, resourceName, resourceType);
				resourceURL = getClass().getResource(relativeResourcePath);
			}
		} catch (MissingResourceException mre) {
			// Try to load generic resources
			try {
				// The generic bundle is consulted only when the key is missing from mainBundle,
				// and its file is looked up only in the generic folder.
				String resourceName = genericBundle.getString(i_key);
				String relativeResourcePath = getResourcePathString(Skin.GENERIC_SKIN, resourceName, resourceType);
				resourceURL = getClass().getResource(relativeResourcePath);
			} catch (MissingResourceException mre1) {
			}
		}

		// Null when neither bundle has the key or no matching file exists on the classpath.
		return resourceURL;
	}

	/**
	 * Save all remote properties, the application path and the application name to the preferences
	 */
	public void saveRemoteSettings(Preferences pPrefs) {

		// clear preferences first
		try {
			// Clearing first drops keys left by an earlier save that are not in the current remote
			// table; a failed clear is ignored.
			pPrefs.clear();
		}
		catch (BackingStoreException e) {
		}

		Enumeration remoteKeys = remote.keys();
		while (remoteKeys.hasMoreElements()) {
			String key = (String) remoteKeys.nextElement();
			pPrefs.put(key, remote.getProperty(key));
		}

		// Written after the remote keys, so these values replace any remote entries with the same
		// names.
		pPrefs.put("Path", getApplicationPath());
		pPrefs.put("Vendor.App.Name", getApplicationName());

		try {
			// flush pushes the changes to the backing store; a failure is only printed.
			pPrefs.flush();
		}
		catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}
	
	public void clearRemoteSettings(Preferences pPrefs) {

	}

	/**
	 * Get remote value form the table.
	 * @param key
	 * @return
	 */
	protected String getRemoteValue(String key) {
		String value = remote.getProperty(key);
		return value;
	}

	/**
	 * Get the remote value from generic. 
	 * @param key
	 * @return String value
	 */
	protected String getGenericRemoteValue(String key) {
		String value = genericRemote.getProperty(key);
		return value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService#isIntegrateBrowserMode
	 * ()
	 */
	public boolean isIntegrateBrowserMode() {
		final boolean defaultValue = true;
		
		try {
			String isIntegrateBrowserMode = getRemoteValue("client.integrateBrowserMode");
			// Missing or blank values count as true.
			if (isIntegrateBrowserMode == null || isIntegrateBrowserMode.trim().equals("")) {
				return defaultValue;
			}
			// Boolean.valueOf yields true only for "true" in any case, so any other non-blank
			// value turns the mode off.
			return (Boolean.valueOf(isIntegrateBrowserMode).booleanValue() && defaultValue);
		} catch (MissingResourceException mre) {
			return defaultValue;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService#getUSBTypes
	 * ()
	 */
	public List getUSBTypes() {
		List usbTypes = new ArrayList();
		String baseVendorId= "Remote.Vendor";
		String baseProductId = "Remote.Product";
		int index = 1;
		// Reads Remote.Vendor1/Remote.Product1, Remote.Vendor2/Remote.Product2, and so on,
		// stopping at the first index where either value is missing or blank.
		while (true) {
			try {
				String vendorId = getRemoteValue(baseVendorId + index);
				if (vendorId == null || vendorId.trim().equals("")) {
					break;
				}
				String productId = getRemoteValue(baseProductId + index);
				if (productId == null || productId.trim().equals("")) {
					break;
				}
				try {
					// A pair that fails to parse is logged and skipped, and the loop moves on to
					// the next index.
					usbTypes.add(new UsbType(ByteUtil.getIntFromHexString(vendorId), ByteUtil.getIntFromHexString(productId)));
				} catch (NumberFormatException e) {
					LOGGER.error("Incorrect format on Remote" + index + 
							" in remote.properties." );
				}
			} catch (MissingResourceException mre) {
				break;
			}
			index++;
		}			
		return usbTypes;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService#getSkins
	 * ()
	 */
	public List getSkins() {
		List skinNos = new ArrayList();

		/**
		 * Old definitions for connecting to skins
		 */
		String baseSkin = "Remote.Skin";
		int index = 1;
		// Old-style entries Remote.Skin1, Remote.Skin2, ... each hold a decimal skin number; a
		// value that fails to parse is logged and skipped.
		while (true) {
			try {
				String skinNo = getRemoteValue(baseSkin + index);
				if (skinNo == null || skinNo.trim().equals("")) {
					break;
				}
				try {
					skinNos.add(new RemoteSkin(Integer.parseInt(skinNo)));
				} catch (NumberFormatException e) {
					LOGGER.error("Incorrect format on " + baseSkin + index +
							" in device.properties." );
				}
			} catch (MissingResourceException mre) {
				break;
			}
			++index;
		}

		/**
		 * New definitions for connecting to skins
		 */
		String baseVendorId = "Remote.Skin.Vendor";
		String baseProductId = "Remote.Skin.Product";
		// The second sequence starts again at 1 and reads vendor/product pairs, appending them
		// after the old-style entries.
		index = 1;
		while (true) {
			try {
				String vendorId = getRemoteValue(baseVendorId + index);
				if (vendorId == null || vendorId.trim().equals("")) {
					break;
				}
				String productId = getRemoteValue(baseProductId + index);
				if (productId == null || productId.trim().equals("")) {
					break;
				}
				try {
					skinNos.add(new RemoteSkin(ByteUtil.getIntFromHexString(vendorId), ByteUtil.getIntFromHexString(productId)));
				} catch (NumberFormatException e) {
					LOGGER.error("Incorrect format on " + baseSkin + index +
							" in device.properties." );
				}
			} catch (MissingResourceException mre) {
				break;
			}
			++index;
		}		
		return skinNos;
	}

	/**
	 * Returns -1 when Remote.Port is missing, empty or not a decimal integer.
	 */
	public int getPort() {
		String basePort = "Remote.Port";				
		String portNo = "";
		
		try {
			portNo = getRemoteValue(basePort);
			if (portNo == null || "".equals(portNo)) return -1;
		} catch (MissingResourceException mre) {
			try {
				portNo = getGenericRemoteValue(basePort);
				if (portNo == null || "".equals(portNo)) return -1;
			} catch (MissingResourceException e) {
				return -1;
			}
		}

		try {
			return Integer.parseInt(portNo);
		} catch (NumberFormatException e) {				
			return -1;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService#getApplicationPath
	 * ()
	 */
	public String getApplicationPath() {
		String path = "";

		String propertiesPath = getGeneralPath() + ".properties";
		System.out.println("properties Path : "+ propertiesPath);

		// For a resource inside a jar the URL path looks like
		// "file:/opt/app/plugins/x.jar!/skins/generic/intl/generic.properties".
		URL url =  MessageTranslatorServiceImp.class.getResource(propertiesPath);
		if (url != null) {
			String spath = url.getPath();
			try {
				// Decoding turns escapes such as %20 back into spaces; if decoding throws, path
				// stays empty and the steps below find nothing to cut.
				path = URLDecoder.decode(spath, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				System.out.println("getApplicationPath: UnsupportedEncodingException: " + e.getMessage());			
			}

			String search1 = "file:";
			int index1 = path.indexOf(search1);
			if (index1 >= 0) {
				// Drops everything up to and including "file:", keeping the file-system part of
				// the path.
				path = path.substring(index1 + search1.length());
			}             

			String search2 = "/plugins";
			int index2 = path.indexOf(search2); 
			if (index2 >= 0) {
				// Cuts at the first "/plugins", so the example above yields "/opt/app"; a path
				// without it is kept whole.
				path = path.substring(0, index2);
			}
			System.out.println("Program Path : "+ path);
		}		
		// Empty string when the skin's general properties resource is not on the classpath.
		return path;
	}
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService#getApplicationName()
	 */
	public String getApplicationName() {		
		String key = "Vendor.App.Name";
		// m_General is null when reloadLocale could not load the general bundle; a missing key
		// also gives an empty string.
		if (m_General != null) {
			try {
				String applicationName = m_General.getString(key);
				return applicationName;
			} catch (MissingResourceException mre) {

			}
		}
		return "";
	}
}
