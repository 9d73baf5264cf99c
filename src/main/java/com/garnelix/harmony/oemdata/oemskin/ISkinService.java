package com.garnelix.harmony.oemdata.oemskin;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * This is the service that loads the available skins in the system.
 */
public interface ISkinService
{
    /**
     * This is the preferences node under which the skin settings are stored.
     */
    public static final String COMMON_NODE = "remotecontrol";

    /**
     * This is the method to change the active locale in the system.
     * 
     * @param i_Locale
     *            - requested locale
     */
    void reloadLocale(Locale i_Locale);

    /**
     * This method returns the message translator in the requested skin.
     * 
     * @param i_Skin
     *            - skin to get the translator for
     * @return translator
     */
    IMessageTranslatorService getMessageTranslatorService(Skin i_Skin);

    /**
     * This method returns the list of all available skins.
     * 
     * @return list of all available skins.
     */
    List getAllSkins();

    /**
     * This method returns all supported USB type for a skin
     * 
     * @return list of all supported USB types for a skin
     */
    Collection getSupportedUsbTypes();

    /**
     * This method is sent when a skin has been added to the system.
     * 
     * @param i_Skin
     *            - skin to add
     */
    void addSkin(Skin i_Skin);

    /**
     * This method is sent when a skin has been removed from the system.
     * 
     * @param i_Skin
     *            - skin that has been removed
     */
    void removeSkin(Skin i_Skin);

    /**
     * This method will be called to force the system to re-read the skins.
     */
    void readSkins();

    /**
     * This method will be called to reset any settings that need to be
     * persisted.
     * 
     * @param i_skin - skin that needs to be reset.
     */
    void resetSkin(Skin i_skin);
}
