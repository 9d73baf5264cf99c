package com.garnelix.harmony.oemdata.oemskin;

import com.garnelix.harmony.common.services.IKeyword;
import com.garnelix.harmony.common.services.ServiceManager;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * This is a utility class that is to be used to retrieving OEM specific messages
 */
public class MessageTranslator {
    
    /**
     * key/ message pair is added to the messageService
     * @param i_Skin OEMSkin info where the message will be added
     * @param i_Key Message Key
     * @param i_Message Message for corresponding key
     */
    public static void addMessage( Skin i_Skin, String i_Key, String i_Message ) {
        // Both services are resolved on each call and this class holds no state, so every helper
        // uses the currently registered skin service.
        ISkinService skinService = (ISkinService)ServiceManager.getInstance().getService( ISkinService.class );
        IMessageTranslatorService daService = skinService.getMessageTranslatorService(i_Skin);
        daService.addText( i_Key, i_Message );
    }
    
    /**
     * get the text message for the keyword and its parameters.
     * 
     * @param i_Key keyword for the corresponding text which is needed
     * @return localized text for the keyword
     */
    public static String getText( Skin i_Skin, IKeyword i_Key ) {
        // Delegates to the array form, so keyword parameters nested inside this keyword are
        // translated too, depth first.
        return getText( i_Skin, i_Key.getKey(), i_Key.getParameters() );
    }
    
    /**
     * get the text message as per the locale of the addOn and the skin that is passed in
     * 
     * @param i_Skin that passed in to get the localized text 
     * @param i_Key key value for the corresponding text which is needed
     * @return localized text for the key
     */
    public static String getText( Skin i_Skin, String i_Key  ) {
        return getText( i_Skin, i_Key, null );
    }

    /**
     * get the text message as per the locale of the addOn and the skin that is passed in
     * 
     * @param i_Skin OEMSkin info.
     * @param i_Key key value for the corresponding text which is needed
     * @param i_Parameters contains parameters needed to assemble final localized text;
     * keyword parameters are localized first
     * @return localized text for the key
     */
    public static String getText( Skin i_Skin, String i_Key, Object[] i_Parameters ) {
        // Stays null when the caller gave no parameters, so the service then receives null rather
        // than an empty array.
        Object[] localeParams = null;
        if (i_Parameters != null) {
            // A new array is filled so the caller's array is never modified by the translation
            // below.
            localeParams = new Object[i_Parameters.length];
            for (int i = 0; i < i_Parameters.length; i++) {
                // Only IKeyword parameters are translated, using the same skin. All other values
                // pass through unchanged, so the service formats them as given.
                if (i_Parameters[i] instanceof IKeyword) {
                    IKeyword keyword = (IKeyword)i_Parameters[i];
                    localeParams[i] = getText( i_Skin, keyword );
                } else {
                    localeParams[i] = i_Parameters[i];
                }
            }
        }


        ISkinService skinService = (ISkinService)ServiceManager.getInstance().getService( ISkinService.class );
        IMessageTranslatorService daService = skinService.getMessageTranslatorService(i_Skin);
        // Keyword parameters are already resolved at this point, so the service only formats plain
        // values.
        return daService.getText(i_Key, localeParams);
        
    }


    
    /**
     * Looks up i_Key2 first and falls back to i_Key1 when the service returns the key itself.
     */
    public static String getText( Skin i_Skin, String i_Key1, String i_Key2, Object[] i_Parameters ) {
        // i_Key2 is tried first, and both lookups receive the same parameters.
        String result = getText( i_Skin, i_Key2, i_Parameters );
        // The fallback relies on the service returning the key itself when no message exists. A
        // message whose text equals i_Key2 therefore also falls back to i_Key1.
        if ( result.equals( i_Key2 ) ) {
            result = getText( i_Skin, i_Key1, i_Parameters );
        }
        return result;
    }
    
    /**
     * Gets the html document for the key from the localized HTML data.
     * @param i_Skin OemSkin that passed in to get the localized HTML.
     * @param i_Key key value for the corresponding HTML.
     * @return URL of the HTML for the key
     * 
     */
    
    public static URL getHTML(Skin i_Skin, String i_Key){
    	ISkinService skinService = (ISkinService)ServiceManager.getInstance().getService( ISkinService.class );
        IMessageTranslatorService daService = skinService.getMessageTranslatorService(i_Skin);
        return daService.getHTML(i_Key); 
       
    }
    
    
    /**
     * Convenience function that loads a small icon from the OEM skin.
     * @param i_Description Name of the image
     * @return icon that was retrieved
     */
    public static ImageIcon createImageIcon(Skin i_Skin, String i_Description){
        ISkinService skinService = (ISkinService)ServiceManager.getInstance().getService( ISkinService.class );
        IMessageTranslatorService daService = skinService.getMessageTranslatorService(i_Skin);
        return daService.createImageIcon(i_Description);
        
    }

    /**
     * Convenience function that loads a small icon from the OEM skin. 
     * @param i_Skin OEMSkin info.
     * @param i_Description Name of the image
     * @param i_defaultImgName Name of the image that should be returned should the
     * loading of the other icon fail.
     * @return OEM icon or default icon that was retrieved
     */
    public static ImageIcon createImageIcon(Skin i_Skin, String i_Description, String i_defaultImgName ){
        ISkinService skinService = (ISkinService)ServiceManager.getInstance().getService( ISkinService.class );
        IMessageTranslatorService daService = skinService.getMessageTranslatorService(i_Skin);
        return daService.createImageIcon(i_Description, i_defaultImgName);
    }
    
    /**
     * Gets the UI setting value corresponding to the input key.
     * 
     * @param i_Skin OEMSkin info.
     * @param i_Key key value for the corresponding UI setting value.    
     * @return value from the corresponding UI setting based on the key. 
     */
    public static String getUISetting( Skin i_Skin, String i_Key  ) {
        ISkinService skinService = (ISkinService)ServiceManager.getInstance().getService( ISkinService.class );
        IMessageTranslatorService daService = skinService.getMessageTranslatorService(i_Skin);
        return daService.getUISetting(i_Key);
    }
     

}
