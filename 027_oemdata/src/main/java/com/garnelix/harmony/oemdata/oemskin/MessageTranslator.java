package com.garnelix.harmony.oemdata.oemskin;

import com.garnelix.harmony.common.services.ServiceManager;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Static helpers that look up the skin service and delegate to the message translator service of a skin.
 */
public class MessageTranslator {

    /**
     * @param i_Skin
     * @param i_Key
     * @param i_Message
     *            <p>
     *            Adds the specified message to the message translator service of the skin
     */
    public static void addMessage(Skin i_Skin, String i_Key, String i_Message) {
        // The skin service is looked up from ServiceManager on every call. Only its Class object
        // is kept, in iSkinServiceClass.
        ISkinService skinService = (ISkinService) ServiceManager.getInstance().getService(iSkinServiceClass == null ? iSkinServiceClass = loadClass("com.garnelix.harmony.oemdata.oemskin.ISkinService") : iSkinServiceClass);
        IMessageTranslatorService messageTranslationService = skinService.getMessageTranslatorService(i_Skin);
        messageTranslationService.addText(i_Key,i_Message);
    }

    /**
     * @param i_Skin
     * @param i_Key
     * @return <p>
     *         Returns the translated value of the i_key parameter for the given skin.
     */
    public static String getText(Skin i_Skin, String i_Key){
    	// Delegates with null arguments, so the translator service receives getText(key, null).
    	return getText(i_Skin,i_Key, null);
    }

    /**
     * @param i_Skin
     * @param i_Key
     * @param arguments
     * @return <p>
     *         Returns the translated value of the i_key parameter for the given skin.
     */
    public static String getText(Skin i_Skin, String i_Key, Object[] arguments) {
        ISkinService skinService = (ISkinService) ServiceManager.getInstance().getService(iSkinServiceClass == null ? iSkinServiceClass = loadClass("com.garnelix.harmony.oemdata.oemskin.ISkinService") : iSkinServiceClass);
        IMessageTranslatorService messageTranslationService = skinService.getMessageTranslatorService(i_Skin);
        return messageTranslationService.getText(i_Key, arguments);
    }
  
    /**
     * @param i_Skin
     * @param i_Key
     * @return the HTML resource for the key in the given skin
     */
    public static URL getHTML(Skin i_Skin, String i_Key) {
        ISkinService skinService = (ISkinService) ServiceManager.getInstance().getService(iSkinServiceClass == null ? iSkinServiceClass = loadClass("com.garnelix.harmony.oemdata.oemskin.ISkinService") : iSkinServiceClass);
        IMessageTranslatorService messageTranslationService = skinService.getMessageTranslatorService(i_Skin);
        return messageTranslationService.getHTML(i_Key);
    }

    /** Returns an ImageIcon, given the skin and the key to find the full path of the icon */
    public static ImageIcon createImageIcon(Skin i_Skin, String i_Key){  
        ISkinService skinService = (ISkinService) ServiceManager.getInstance().getService(iSkinServiceClass == null ? iSkinServiceClass = loadClass("com.garnelix.harmony.oemdata.oemskin.ISkinService") : iSkinServiceClass);
        IMessageTranslatorService messageTranslationService = skinService.getMessageTranslatorService(i_Skin);
        return messageTranslationService.createImageIcon(i_Key);
    }
    
    /** Returns an ImageIcon specified or the default icon specified if the icon specified was not found */
    public static ImageIcon createImageIcon(Skin i_Skin, String i_Key, String i_defaultKey){  
        ISkinService skinService = (ISkinService) ServiceManager.getInstance().getService(iSkinServiceClass == null ? iSkinServiceClass = loadClass("com.garnelix.harmony.oemdata.oemskin.ISkinService") : iSkinServiceClass);
        IMessageTranslatorService messageTranslationService = skinService.getMessageTranslatorService(i_Skin);
        return messageTranslationService.createImageIcon(i_Key, i_defaultKey);
    }
    
    
/**
 * Filled lazily on first use without synchronization. Concurrent first calls may each run
 * Class.forName, which returns the same class for the same loader, so the result does not change.
 */
static Class iSkinServiceClass;
	
	static Class loadClass(String className)
	{
	    try
	    {
	        // A missing interface is rethrown as NoClassDefFoundError with the original exception
	        // as its cause. It is an unchecked Error, so the public helpers declare no checked
	        // exceptions.
	        return Class.forName(className);
	    } catch (ClassNotFoundException ex) { throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);  }
	} 

}
