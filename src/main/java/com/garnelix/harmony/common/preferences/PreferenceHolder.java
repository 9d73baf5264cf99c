package com.garnelix.harmony.common.preferences;

import com.garnelix.harmony.common.device.services.system.GUID;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the user preferences of the application: proxy and SSL settings,
 * language, prompts, browser cookies and the auto login settings of each unit.
 * The values are read from the preference file with load() and written back
 * with save(); the auto login settings belong to a unit when a GUID is given.
 * Listeners are told after every save.
 */
public class PreferenceHolder implements Cloneable
{
  private static final String ELEMENT_SHOULD_USE_PROXY = "ShouldUseProxy";
  private static final String ELEMENT_PROXY_HOST = "ProxyHost";
  private static final String ELEMENT_PROXY_PORT = "ProxyPort";
  private static final String ELEMENT_REQUIRE_AUTHENTICATION = "RequireAuthentication";
  private static final String ELEMENT_SAVE_AUTHENTICATION = "SaveAuthenticationSetting";
  private static final String ELEMENT_USER_ID = "UserId";
  private static final String ELEMENT_PASSWORD = "Password";
  private static final String ELEMENT_DOMAIN_NAME = "DomainName";
  private static final String ELEMENT_USE_SSL = "UseSSL";
  private static final String ELEMENT_SHOW_UPDATE_PROMPT = "ShowUpdatePrompt";
  private static final String ELEMENT_SHOW_RESOLUTION = "ShowResolution";
  private static final String ELEMENT_CLEANUP_FILES = "CleanupFiles";
  private static final String ELEMENT_DEFAULT_LANGUAGE = "DefaultLanguage";
  private static final String ELEMENT_COOKIES = "Cookies";
  
  /**
   * Listeners of all preference holders, told after a save.
   */
  private static final List m_listeners = new ArrayList();
  
  private String m_prefFolderName;
  private boolean m_shouldUseProxy = false;
  private String m_proxyHost = "";
  private String m_proxyPort = "";
  private boolean m_requireAuthentication = false;
  private boolean m_saveAuthenticationSetting = false;
  private String m_userId = "";
  private String m_password = "";
  private String m_domainName = "";
  private boolean m_useSSL = false;
  private boolean m_showUpdatePrompt = true;
  private boolean m_showResolution = true;
  private boolean m_cleanupFiles = true;
  private String m_defaultLanguage = "";
  /**
   * Unlike the other strings, this field is null until it is set or loaded.
   */
  private String m_cookies = null;
  private boolean m_autoLogin = false;
  private boolean m_showAutoLogin = true;
  
  /**
   * Creates the preferences of the generic skin.
   */
  public PreferenceHolder()
  {
    this(Skin.GENERIC_SKIN.getFolderName());
  }
  
  /**
   * Creates the preferences kept in the given folder of the user's
   * application data.
   * 
   * @param i_prefFolderName folder of the preferences, the skin's folder name
   */
  public PreferenceHolder(String i_prefFolderName)
  {
    m_prefFolderName = i_prefFolderName;
  }
  
  /**
   * A new XMLPreferences is made on each call, so load, save and the GUID calls share no state
   * here.
   */
  private XMLPreferences getXMLPreferences()
  {
    return new XMLPreferences(m_prefFolderName);
  }
  
  /**
   * A null GUID becomes the empty string, which load and save treat like null.
   */
  private static String getGUIDString(GUID i_guid)
  {
    return (i_guid == null) ? "" : i_guid.toString();
  }
  
  private static String notNull(String i_value)
  {
    return (i_value == null) ? "" : i_value;
  }
  
  /**
   * Reads the general preferences.
   */
  public void load()
  {
    load(null);
  }
  
  /**
   * Reads the general preferences and the auto login settings of the unit
   * with the given GUID.
   * 
   * @param i_guid GUID of the unit; null or empty for the general settings
   */
  public void load(String i_guid)
  {
    // Each getter falls back to the current field value, so an entry missing from the file keeps
    // the default or the value of an earlier load.
    XMLPreferences prefs = getXMLPreferences();
    m_shouldUseProxy = prefs.getBoolean(ELEMENT_SHOULD_USE_PROXY, m_shouldUseProxy);
    m_proxyHost = prefs.getString(ELEMENT_PROXY_HOST, m_proxyHost);
    m_proxyPort = prefs.getString(ELEMENT_PROXY_PORT, m_proxyPort);
    m_requireAuthentication = prefs.getBoolean(ELEMENT_REQUIRE_AUTHENTICATION, m_requireAuthentication);
    m_saveAuthenticationSetting = prefs.getBoolean(ELEMENT_SAVE_AUTHENTICATION, m_saveAuthenticationSetting);
    m_userId = prefs.getString(ELEMENT_USER_ID, m_userId);
    m_password = prefs.getString(ELEMENT_PASSWORD, m_password);
    m_domainName = prefs.getString(ELEMENT_DOMAIN_NAME, m_domainName);
    m_useSSL = prefs.getBoolean(ELEMENT_USE_SSL, m_useSSL);
    m_showUpdatePrompt = prefs.getBoolean(ELEMENT_SHOW_UPDATE_PROMPT, m_showUpdatePrompt);
    m_showResolution = prefs.getBoolean(ELEMENT_SHOW_RESOLUTION, m_showResolution);
    m_cleanupFiles = prefs.getBoolean(ELEMENT_CLEANUP_FILES, m_cleanupFiles);
    m_defaultLanguage = prefs.getString(ELEMENT_DEFAULT_LANGUAGE, m_defaultLanguage);
    // Cookies may stay null when no value is stored. save writes null as an empty string.
    m_cookies = prefs.getString(ELEMENT_COOKIES, m_cookies);
    // Only the auto login pair is read per unit, and i_guid selects the unit. All other values are
    // shared by every unit.
    m_autoLogin = prefs.getBoolean(XMLPreferences.ELEMENT_AUTO_LOGIN, i_guid, m_autoLogin);
    m_showAutoLogin = prefs.getBoolean(XMLPreferences.ELEMENT_SHOW_AUTO_LOGIN, i_guid, m_showAutoLogin);
  }
  
  /**
   * Writes the general preferences and tells the listeners.
   */
  public void save()
  {
    save(null);
  }
  
  /**
   * Writes the general preferences and the auto login settings of the unit
   * with the given GUID, then tells the listeners.
   * 
   * @param i_guid GUID of the unit; null or empty for the general settings
   */
  public void save(String i_guid)
  {
    XMLPreferences prefs = getXMLPreferences();
    prefs.putBoolean(ELEMENT_SHOULD_USE_PROXY, m_shouldUseProxy);
    // notNull turns null values from the setters into empty strings before they are written.
    prefs.putString(ELEMENT_PROXY_HOST, notNull(m_proxyHost));
    prefs.putString(ELEMENT_PROXY_PORT, notNull(m_proxyPort));
    prefs.putBoolean(ELEMENT_REQUIRE_AUTHENTICATION, m_requireAuthentication);
    prefs.putBoolean(ELEMENT_SAVE_AUTHENTICATION, m_saveAuthenticationSetting);
    prefs.putString(ELEMENT_USER_ID, notNull(m_userId));
    prefs.putString(ELEMENT_PASSWORD, notNull(m_password));
    prefs.putString(ELEMENT_DOMAIN_NAME, notNull(m_domainName));
    prefs.putBoolean(ELEMENT_USE_SSL, m_useSSL);
    prefs.putBoolean(ELEMENT_SHOW_UPDATE_PROMPT, m_showUpdatePrompt);
    prefs.putBoolean(ELEMENT_SHOW_RESOLUTION, m_showResolution);
    prefs.putBoolean(ELEMENT_CLEANUP_FILES, m_cleanupFiles);
    prefs.putString(ELEMENT_DEFAULT_LANGUAGE, notNull(m_defaultLanguage));
    prefs.putString(ELEMENT_COOKIES, notNull(m_cookies));
    prefs.putBoolean(XMLPreferences.ELEMENT_AUTO_LOGIN, i_guid, m_autoLogin);
    prefs.putBoolean(XMLPreferences.ELEMENT_SHOW_AUTO_LOGIN, i_guid, m_showAutoLogin);
    prefs.save();
    
    // Listeners are told only after prefs.save() returns. If it throws, none are told.
    firePreferenceChanged();
  }
  
  /**
   * @param i_guid GUID of a unit
   * @return true if the preferences hold an entry for the unit
   */
  public boolean isGUIDExists(GUID i_guid)
  {
    return getXMLPreferences().isGuidExists(getGUIDString(i_guid));
  }
  
  /**
   * Adds an entry for the unit to the preferences.
   * 
   * @param i_guid GUID of a unit
   */
  public void addGUID(GUID i_guid)
  {
    getXMLPreferences().addGuid(getGUIDString(i_guid));
  }
  
  public void addPreferenceChangeListener(IPreferenceChangeListener i_listener)
  {
    // The list is static, so a listener added through one holder is told of saves made by any
    // holder.
    synchronized (m_listeners)
    {
      m_listeners.add(i_listener);
    }
  }
  
  public void removePreferenceChangeListener(IPreferenceChangeListener i_listener)
  {
    synchronized (m_listeners)
    {
      m_listeners.remove(i_listener);
    }
  }
  
  private void firePreferenceChanged()
  {
    List listeners;
    synchronized (m_listeners)
    {
      // Listeners are copied under the lock, so a callback may add or remove listeners without a
      // ConcurrentModificationException. They are then called without holding the lock.
      listeners = new ArrayList(m_listeners);
    }
    for (Iterator iter = listeners.iterator(); iter.hasNext();)
    {
      IPreferenceChangeListener listener = (IPreferenceChangeListener)iter.next();
      listener.preferenceChanged();
    }
  }
  
  /**
   * Fields are copied one by one. The listener list is static and stays shared with the copy.
   */
  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException ex)
    {
      // Cannot happen while the class implements Cloneable.
      throw new InternalError(ex.getMessage());
    }
  }
  
  /**
   * Takes the user name out of a user id written as DOMAIN\\user or
   * user@domain.
   * 
   * @param i_userId user id as entered
   * @return the user name
   */
  public String findUserName(String i_userId)
  {
    if (i_userId == null) {
      return "";
    }
    // The backslash form is tried first, so "DOM\a@b" gives the user name "a@b".
    int index = i_userId.indexOf('\\');
    if (index >= 0) {
      return i_userId.substring(index + 1);
    }
    index = i_userId.indexOf('@');
    if (index >= 0) {
      return i_userId.substring(0, index);
    }
    return i_userId;
  }
  
  /**
   * Takes the domain out of a user id written as DOMAIN\\user or
   * user@domain. A user id without a domain gets the domain of the user
   * logged on to this machine.
   * 
   * @param i_userId user id
   * @return the domain name, empty if none is known
   */
  public String findDomainName(String i_userId)
  {
    if (i_userId != null)
    {
      // The order matches findUserName, so "DOM\a@b" gives the domain "DOM".
      int index = i_userId.indexOf('\\');
      if (index >= 0) {
        return i_userId.substring(0, index);
      }
      index = i_userId.indexOf('@');
      if (index >= 0) {
        return i_userId.substring(index + 1);
      }
    }
    // A null id, or one with neither separator, falls back to the USERDOMAIN environment variable,
    // which Windows sets. If it is unset, the result is empty.
    return notNull(System.getenv("USERDOMAIN"));
  }
  
  public boolean isShouldUseProxy()
  {
    return m_shouldUseProxy;
  }
  
  public void setShouldUseProxy(boolean i_shouldUseProxy)
  {
    m_shouldUseProxy = i_shouldUseProxy;
  }
  
  public String getProxyHost()
  {
    return m_proxyHost;
  }
  
  public void setProxyHost(String i_proxyHost)
  {
    m_proxyHost = i_proxyHost;
  }
  
  public String getProxyPort()
  {
    return m_proxyPort;
  }
  
  public void setProxyPort(String i_proxyPort)
  {
    m_proxyPort = i_proxyPort;
  }
  
  public boolean isRequireAuthentication()
  {
    return m_requireAuthentication;
  }
  
  public void setRequireAuthentication(boolean i_requireAuthentication)
  {
    m_requireAuthentication = i_requireAuthentication;
  }
  
  public boolean isSaveAuthenticationSetting()
  {
    return m_saveAuthenticationSetting;
  }
  
  public void setSaveAuthenticationSetting(boolean i_saveAuthenticationSetting)
  {
    m_saveAuthenticationSetting = i_saveAuthenticationSetting;
  }
  
  public String getUserId()
  {
    return m_userId;
  }
  
  public void setUserId(String i_userId)
  {
    m_userId = i_userId;
  }
  
  public String getPassword()
  {
    return m_password;
  }
  
  public void setPassword(String i_password)
  {
    m_password = i_password;
  }
  
  public String getDomainName()
  {
    return m_domainName;
  }
  
  public void setDomainName(String i_domainName)
  {
    m_domainName = i_domainName;
  }
  
  public boolean shouldUseSSL()
  {
    return m_useSSL;
  }
  
  public void enableSSL()
  {
    m_useSSL = true;
  }
  
  public void disableSSL()
  {
    m_useSSL = false;
  }
  
  public boolean isShowUpdatePrompt()
  {
    return m_showUpdatePrompt;
  }
  
  public void setShowUpdatePrompt(boolean i_showUpdatePrompt)
  {
    m_showUpdatePrompt = i_showUpdatePrompt;
  }
  
  public boolean isShowResolution()
  {
    return m_showResolution;
  }
  
  public void setShowResolution(boolean i_showResolution)
  {
    m_showResolution = i_showResolution;
  }
  
  /**
   * @return true if downloaded files should be removed after an operation
   */
  public boolean shouldCleanupFiles()
  {
    return m_cleanupFiles;
  }
  
  public String getDefaultLanguage()
  {
    return m_defaultLanguage;
  }
  
  public void setDefaultLanguage(String i_defaultLanguage)
  {
    m_defaultLanguage = i_defaultLanguage;
  }
  
  public String getCookies()
  {
    return m_cookies;
  }
  
  public void setCookies(String i_cookies)
  {
    m_cookies = i_cookies;
  }
  
  public boolean isAutoLogin()
  {
    return m_autoLogin;
  }
  
  public void setAutoLogin(boolean i_autoLogin)
  {
    m_autoLogin = i_autoLogin;
  }
  
  public boolean isShowAutoLogin()
  {
    return m_showAutoLogin;
  }
  
  public void setShowAutoLogin(boolean i_showAutoLogin)
  {
    m_showAutoLogin = i_showAutoLogin;
  }
}
