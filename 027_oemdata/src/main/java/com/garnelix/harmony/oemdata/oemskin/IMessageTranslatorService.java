package com.garnelix.harmony.oemdata.oemskin;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;

/**
 * Obtained per skin through ISkinService.getMessageTranslatorService. MessageTranslator delegates
 * each of its calls to it.
 */
public interface IMessageTranslatorService {

    /**
     * @return the current skin for this oem data.
     */
    public Skin getCurrentSkin();

    public Locale getCurrentLocale();

    /**
     * @param i_Locale
     *            - The new locale to be used
     * <p>
     * Reloads the locale file based on i_Locale passed
     */
    public void reloadLocale(Locale i_Locale);

    /**
     * @param i_Key
     * @param i_Message
     *            <p>
     *            Adds a new message that has been read from the OEMData.xml file. The message might need to be
     *            translated depending upon the Locale
     */
    public void addText(String i_Key, String i_Message);

    /**
     * @param i_Key
     * @return <p>
     *         Returns the translated text based on the current locale and key
     */
    public String getText(String i_Key);

    /**
     * MessageTranslator.getText without arguments calls this with null arguments, so
     * implementations must accept null.
     */
    public String getText(String i_key, Object[] arguments);

    public URL getHTML(String i_Key);

    /** Returns an ImageIcon, or null if the path was invalid. */
    public ImageIcon createImageIcon(String i_Key);

    /** Returns an ImageIcon specified or the default icon specified if the icon specified was not found */
    public ImageIcon createImageIcon(String i_Key, String i_defaultKey);

    public void saveRemoteSettings(Preferences preferences);

    public void clearRemoteSettings(Preferences preferences);

    public List getUSBTypes();

    public List getSkins();

    public int getPort();

    public boolean isIntegrateBrowserMode();

    /**
     * @return Returns the current folder path for this oem data.
     */
    public String getApplicationPath();

    public String getApplicationName();

}
