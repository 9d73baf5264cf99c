package com.garnelix.harmony.oemdata.oemskin;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;

/**
 * Per-skin translator returned by ISkinService.getMessageTranslatorService, and every static
 * helper in MessageTranslator delegates to it. getText(key, arguments) receives null arguments
 * when the caller supplied none. Any IKeyword arguments have already been replaced by their
 * translated text. The two-key lookup in MessageTranslator treats a result equal to the key as a
 * missing message, so implementations must return the key unchanged in that case.
 */
public interface IMessageTranslatorService {

    /**
     * Gets the Current OEM Skin
     * @return current OEM Skin
     */
    public Skin getCurrentSkin();
    /**
     * Gets the Current Locale
     * @return locale
     */
    public Locale getCurrentLocale();
    /**
     * Reloads the locale properties for the locale passed in
     * @param locale: Locale for which resources to be loaded.
     */
    public void reloadLocale(Locale locale);
    
    /**
     * Adds a specific key/ message to addon data
     * @param key: corresponding message key
     * @param message: message that is to be added
     */
    public void addText(String key, String message);
    /**
     * Gets a message from the addon data
     * @param key: key that corresponds to the message
     * @return message: corresponding message.
     */
    String getText(String key);
    /**
     * Gets a message from the addon data for the key and fills the message with the arguments
     * @param key: key that corresponds to the message
     * @param arguments: array of objects used to fill the message
     * @return message: corresponding message.
     */
    String getText(String key, Object[] arguments);
    /**
     * Get html from the OEM skin for the specified key
     * @param key
     */
     URL getHTML(String key);
     /**
      * Convenience function that loads a small icon from the OEM skin
      * @param description Name of the image
      * @return Icon that was retrieved
      */
     ImageIcon createImageIcon(String description);
     /**
      * Convenience function that loads a small icon from the OEM skin. 
      * @param i_description Name of the image
      * @param i_defaultImgName Name of the fallback image
      * @return OEM icon or default icon that was retrieved
      */
     public ImageIcon createImageIcon(String i_description, String i_defaultImgName);
     /**
      * Saves the current state into remote prefernces. 
      * @param prefs
      */
     void saveRemoteSettings(Preferences prefs);
     /**
      * Clear current preferences
      * @param prefs
      */
     void clearRemoteSettings(Preferences prefs);
     
     /**
      * Raw List, so the element type is not fixed here and callers must cast each entry.
      */
     List getUSBTypes();
     /**
      * Gets the list of skins supported in the application
      * @return List of all skins
      */
     List getSkins();
     /**
      * @return Port to use for autoupdate 
      */
     int getPort();
     /**
      * @return whether to integrate browser mode
      */
     boolean isIntegrateBrowserMode();
     
     String getApplicationPath();
     
     String getApplicationName();
     
     /**
      * Gets the UI setting value corresponding to the input key
      * @param i_Key
      */
     String getUISetting(String i_Key);
}
