/*
 * Keeps typed preferences in one XML tree held in static fields, so every instance reads and
 * writes the same document. The first constructor call fixes the file as <app
 * data>/<folder>/Prefs/preferences.xml, loading it if present or starting an empty Preferences
 * root. Each value is the text of a child element, either under a GeneralPreferences element or
 * under a GUID element picked by its value attribute. A null or empty guid selects the general
 * section. Typed getters parse that text and fall back to a default, and putters store string
 * forms. Edits stay in memory until save writes the whole tree back to the stored path.
 */
package com.garnelix.harmony.common.preferences;

import com.garnelix.harmony.util.DomUtil;
import com.garnelix.harmony.util.OSService;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class XMLPreferences
{
  private static final Logger m_logger = Logger.getLogger(XMLPreferences.class);
  private static final String PREF_NAME = "preferences.xml";
  private static final String ELEMENT_ROOT = "Preferences";
  private static final String ELEMENT_GENERAL_PREF = "GeneralPreferences";
  private static final String ELEMENT_GUID_PREF = "GUID";
  public static final String ELEMENT_AUTO_LOGIN = "AutoLogin";
  public static final String ELEMENT_SHOW_AUTO_LOGIN = "ShowAutoLogin";
  private static final String ATTRIBUTE_GUID_VALUE = "value";
  /**
   * Static and set only once, so later instances created with a different folder name still use
   * the first document and path.
   */
  private static Element PREFERENCE_ROOT_ELEMENT = null;
  private static String PREFERENCE_PATH = null;
  
  public XMLPreferences(String i_prefFolderName)
  {
    String userFolder = null;
    try
    {
      // If the app data folder cannot be resolved, the user's home directory is used instead and
      // the rest of the path is built the same way.
      userFolder = OSService.getSpecialFolder(OSService.APP_DATA);
    }
    catch (IOException ex)
    {
      m_logger.error("Fail to locate APP_DATA folder, use user's home folder as replacement", ex);
      userFolder = System.getProperty("user.home");
    }
    File userFile = new File(userFolder);
    if (userFile.exists())
    {
      // mkdir creates one level at a time, so the application folder is made before its Prefs
      // subfolder.
      File prefFolder = new File(userFolder + File.separator + i_prefFolderName);
      if (!prefFolder.exists()) {
        prefFolder.mkdir();
      }
      prefFolder = new File(userFolder + File.separator + i_prefFolderName + File.separator + "Prefs");
      if (!prefFolder.exists()) {
        prefFolder.mkdir();
      }
    }
    // Guarded so the file is read only by the first constructor call; later constructions only
    // make sure the folders exist.
    if (PREFERENCE_ROOT_ELEMENT == null)
    {
      String path = userFolder + File.separator + i_prefFolderName + File.separator + "Prefs" + File.separator + PREF_NAME;
      
      File file = new File(path);
      if (file.exists()) {
        PREFERENCE_ROOT_ELEMENT = DomUtil.loadXmlDocument(file);
      } else {
        PREFERENCE_ROOT_ELEMENT = DomUtil.newXmlDocumentUTF(ELEMENT_ROOT);
      }
      PREFERENCE_PATH = path;
    }
  }
  
  public synchronized void clean()
  {
    // Removes every general and GUID element from the shared root; the file keeps its old content
    // until save is called.
    PREFERENCE_ROOT_ELEMENT.clearContent();
  }
  
  public synchronized void save()
  {
    // Does nothing until a constructor has set the path.
    if (PREFERENCE_PATH != null) {
      DomUtil.writeXmlDocument(PREFERENCE_ROOT_ELEMENT, PREFERENCE_PATH);
    }
  }
  
  private boolean isEmptyString(String i_str)
  {
    return (i_str == null) || ("".equals(i_str));
  }
  
  private String getGeneralPrefValue(String i_nodeName)
  {
    // Only the first GeneralPreferences element and its first child with the given name are
    // consulted; a missing one of either yields null.
    Element generalPref = DomUtil.findFirstElement(ELEMENT_GENERAL_PREF, PREFERENCE_ROOT_ELEMENT);
    if (generalPref == null) {
      return null;
    }
    Element subPref = DomUtil.findFirstElement(i_nodeName, generalPref);
    if (subPref == null) {
      return null;
    }
    return DomUtil.getText(subPref);
  }
  
  private synchronized void putGeneralPrefValue(String i_nodeName, String i_value)
  {
    Element generalPref = DomUtil.findFirstElement(ELEMENT_GENERAL_PREF, PREFERENCE_ROOT_ELEMENT);
    if (generalPref == null) {
      // The general section is created lazily on the first write that needs it.
      generalPref = DomUtil.appendXmlChild(PREFERENCE_ROOT_ELEMENT, ELEMENT_GENERAL_PREF);
    }
    Element subPref = DomUtil.findFirstElement(i_nodeName, generalPref);
    if (subPref == null)
    {
      Element newNode = DomUtil.appendXmlChild(generalPref, i_nodeName);
      DomUtil.setText(newNode, i_value);
    }
    else
    {
      DomUtil.setText(subPref, i_value);
    }
  }
  
  private Element getGUIDNode(String i_guid)
  {
    // Linear scan over the GUID elements; an element without a value attribute is compared as an
    // empty string.
    Iterator iter = DomUtil.getElementIterator(ELEMENT_GUID_PREF, PREFERENCE_ROOT_ELEMENT);
    
    Element result = null;
    while (iter.hasNext())
    {
      Element guidNode = (Element)iter.next();
      if (DomUtil.getElementAttributeValue(guidNode, ATTRIBUTE_GUID_VALUE, "").equals(i_guid))
      {
        result = guidNode;
        // The first match wins, so any later GUID element with the same attribute is never read or
        // written.
        break;
      }
    }
    return result;
  }
  
  private String getGUIDPrefValue(String i_nodeName, String i_guid)
  {
    Element guidNode = getGUIDNode(i_guid);
    if (guidNode == null) {
      return null;
    }
    Element subNode = DomUtil.findFirstElement(i_nodeName, guidNode);
    if (subNode == null) {
      return null;
    }
    return DomUtil.getText(subNode);
  }
  
  private synchronized void putGUIDPrefValue(String i_nodeName, String i_guid, String i_value)
  {
    Element guidNode = getGUIDNode(i_guid);
    // An unknown guid gets a new GUID element carrying the attribute and the one setting being
    // written.
    if (guidNode == null)
    {
      Element newGuid = DomUtil.appendXmlChild(PREFERENCE_ROOT_ELEMENT, ELEMENT_GUID_PREF);
      
      DomUtil.addElementAttribute(newGuid, ATTRIBUTE_GUID_VALUE, i_guid);
      
      Element newSubNode = DomUtil.appendXmlChild(newGuid, i_nodeName);
      
      DomUtil.setText(newSubNode, i_value);
    }
    else
    {
      Element subNode = DomUtil.findFirstElement(i_nodeName, guidNode);
      if (subNode == null)
      {
        Element newSubNode = DomUtil.appendXmlChild(guidNode, i_nodeName);
        
        DomUtil.setText(newSubNode, i_value);
      }
      else
      {
        DomUtil.setText(subNode, i_value);
      }
    }
  }
  
  private String getValue(String i_nodeName, String i_guid)
  {
    // For example, ("AutoLogin", null) reads GeneralPreferences/AutoLogin, while ("AutoLogin",
    // "abc") reads only the GUID element whose value is "abc", with no fallback to the general
    // section.
    if (!isEmptyString(i_guid)) {
      return getGUIDPrefValue(i_nodeName, i_guid);
    }
    return getGeneralPrefValue(i_nodeName);
  }
  
  private synchronized void putValue(String i_nodeName, String i_guid, String i_value)
  {
    if (!isEmptyString(i_guid)) {
      putGUIDPrefValue(i_nodeName, i_guid, i_value);
    } else {
      putGeneralPrefValue(i_nodeName, i_value);
    }
  }
  
  public boolean getBoolean(String i_nodeName, boolean i_default)
  {
    return getBoolean(i_nodeName, null, i_default);
  }
  
  public boolean getBoolean(String i_nodeName, String i_guid, boolean i_default)
  {
    String value = getValue(i_nodeName, i_guid);
    if (isEmptyString(value)) {
      return i_default;
    }
    // Only text equal to "true", ignoring case, gives true; any other non-empty text such as "yes"
    // or "1" gives false rather than the default.
    return new Boolean(value).booleanValue();
  }
  
  public String getString(String i_nodeName, String i_default)
  {
    return getString(i_nodeName, null, i_default);
  }
  
  public String getString(String i_nodeName, String i_guid, String i_default)
  {
    String value = getValue(i_nodeName, i_guid);
    // Stored empty text is treated the same as a missing setting and returns the default.
    if (isEmptyString(value)) {
      return i_default;
    }
    return value;
  }
  
  public int getInt(String i_nodeName, int i_default)
  {
    return getInt(i_nodeName, null, i_default);
  }
  
  public int getInt(String i_nodeName, String i_guid, int i_default)
  {
    String value = getValue(i_nodeName, i_guid);
    if (isEmptyString(value)) {
      return i_default;
    }
    try
    {
      // "42" gives 42, while "4.2" or an out-of-range value such as "99999999999" throws
      // NumberFormatException and falls through to the default.
      return Integer.valueOf(value).intValue();
    }
    catch (NumberFormatException nfe) {}
    return i_default;
  }
  
  public synchronized void putBoolean(String i_nodeName, boolean i_value)
  {
    putBoolean(i_nodeName, null, i_value);
  }
  
  public synchronized void putBoolean(String i_nodeName, String i_guid, boolean i_value)
  {
    // Stored as "true" or "false", which getBoolean reads back unchanged.
    String strValue = Boolean.toString(i_value);
    putValue(i_nodeName, i_guid, strValue);
  }
  
  public synchronized void putString(String i_nodeName, String i_value)
  {
    putString(i_nodeName, null, i_value);
  }
  
  public synchronized void putString(String i_nodeName, String i_guid, String i_value)
  {
    putValue(i_nodeName, i_guid, i_value);
  }
  
  public synchronized void putInt(String i_nodeName, int i_value)
  {
    putInt(i_nodeName, null, i_value);
  }
  
  public synchronized void putInt(String i_nodeName, String i_guid, int i_value)
  {
    // Stored in decimal form, so getInt reads it back exactly.
    String strValue = Integer.toString(i_value);
    putValue(i_nodeName, i_guid, strValue);
  }
  
  public synchronized boolean isGuidExists(String i_guid)
  {
    Element guidNode = getGUIDNode(i_guid);
    return guidNode != null;
  }
  
  public synchronized void addGuid(String i_guid)
  {
    // Only adds an empty GUID element when none with this value exists, so repeated calls do not
    // create duplicates.
    if (!isGuidExists(i_guid))
    {
      Element newGuid = DomUtil.appendXmlChild(PREFERENCE_ROOT_ELEMENT, ELEMENT_GUID_PREF);
      
      DomUtil.addElementAttribute(newGuid, ATTRIBUTE_GUID_VALUE, i_guid);
    }
  }
}
