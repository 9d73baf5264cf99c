package com.garnelix.harmony.oemdata.oemskin;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * This interface has service methods to manage the skins from the application side
 */
public interface ISkinService {

    public void reloadLocale(Locale i_Locale);

    /**
     * MessageTranslator calls the returned service without a null check, so a null result fails
     * there.
     */
    public IMessageTranslatorService getMessageTranslatorService(Skin i_Skin);

    public List getAllSkins();
    
    public Collection getSupportedUsbTypes();

    public void addSkin(Skin i_Skin);

    public void removeSkin(Skin i_Skin);
    
    public void readSkins();
}
