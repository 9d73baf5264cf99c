package com.garnelix.harmony.oemdata.oemskin;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Owns the skins and one translator service per skin. MessageTranslator fetches this service from
 * ServiceManager on every call rather than caching it.
 */
public interface ISkinService {
    
    String COMMON_NODE = "remotecontrol"; //$NON-NLS-1$
     
    /**
     * Reloads the locale for all the skins
     * @param locale: object indicating the locale.
     */
    public void reloadLocale(Locale locale);
    
    /**
     * Getter method for the translator Service of a skin
     */
    public IMessageTranslatorService getMessageTranslatorService(Skin skin);
    
    /**
     * Gets all the skins
     * @return List of Skins
     */
    List getAllSkins();
    
    /**
     * Gets a Collection of all supported USB Profiles
     */
    Collection getSupportedUsbTypes();
    
    void addSkin(Skin oemSkin);
    
    void removeSkin(Skin oemSkin);
    
    void readSkins();
}
