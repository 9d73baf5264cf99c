package com.garnelix.harmony.oemdata.oemskin;

import com.garnelix.harmony.common.services.IKeyword;
import com.garnelix.harmony.common.services.ServiceManager;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * This is the class that provides the easy access to get a message based on the
 * active skin and locale. This interface does not allow the changing of the
 * skin or locale so it can be freely distributed in the code base without any
 * worry about changing the common state of the system.
 */
public class MessageTranslator
{
    /**
     * This method allows the OEM skin, a crasher for instance, to change one or
     * more messages. This should be used in rare cases as the modules that are
     * being skinned should be compartmentalized and not know anything about the
     * framework that will be providing the skin.
     * 
     * @param i_Skin
     *            - skin to search
     * @param i_Key
     *            - key to use
     * @param i_Message
     *            - message to use instead of one from the resource bundle
     */
    public static void addMessage(Skin i_Skin, String i_Key, String i_Message)
    {
        // The skin service is looked up anew on every call. This class keeps no state of its own
        // and always uses whatever translator service is returned for the skin at that moment.
        ISkinService skinService = (ISkinService) ServiceManager.getInstance().getService(ISkinService.class);
        IMessageTranslatorService textService = skinService.getMessageTranslatorService(i_Skin);

        // The override is held by the translator service for i_Skin, which checks it before the
        // skin's bundle.
        textService.addText(i_Key, i_Message);
    }

    /**
     * This method takes a keyword an attempts to localize the text for it. If
     * the keyword is not found a default of the passed in keyword will be
     * returned. that way a developer will know what message needs to be added
     * to the string bundle.
     * 
     * @param i_Skin
     *            - skin to search
     * @param i_Key
     *            - keyword to parse
     * @return string that the key defines or the keyword if not found
     */
    public static String getText(Skin i_Skin, IKeyword i_Key)
    {
        // The keyword's own parameters are used, and these may themselves be keywords.
        return getText(i_Skin, i_Key.getKey(), i_Key.getParameters());
    }

    /**
     * This method takes a string key and attempts to localize the text for it.
     * If the key is not found then a default of the passed in key will be
     * returned. that way a developer will know what message needs to be added
     * to the string bundle.
     * 
     * @param i_Skin
     *            - skin to check
     * @param i_Key
     *            - key to look for
     * @return string that is associated with the key in the resource bundle.
     *         Otherwise return the key as the default.
     */
    public static String getText(Skin i_Skin, String i_Key)
    {
        return getText(i_Skin, i_Key, null);
    }

    /**
     * This method takes a string key and attempts to localize the text for it.
     * If the key is not found then a default of the passed in key will be
     * returned. that way a developer will know what message needs to be added
     * to the string bundle.
     * 
     * @param i_Skin
     *            - skin to check
     * @param i_Key
     *            - key to look for
     * @param pParameters
     *            - parameters to pass to the format method.
     * @return string that is associated with the key in the resource bundle.
     *         Otherwise return the key as the default.
     */
    public static String getText(Skin i_Skin, String i_Key, Object[] pParameters)
    {
        // if the parameters are a keyword then we must translate those
        // parameters
        Object localizedParameters[] = null;
        // Parameters that are themselves keywords are translated first with the same skin,
        // recursively, so nested keywords reach the formatter as text. A null array stays null,
        // which means no formatting.
        if (pParameters != null)
        {
            localizedParameters = new Object[pParameters.length];
            for (int i = 0; i < pParameters.length; i++)
            {
                // All other values, including null elements, are passed through unchanged.
                if (pParameters[i] instanceof IKeyword)
                {
                    localizedParameters[i] = getText(i_Skin, (IKeyword) pParameters[i]);
                }
                else
                {
                    localizedParameters[i] = pParameters[i];
                }
            }
        }

        ISkinService skinService = (ISkinService) ServiceManager.getInstance().getService(ISkinService.class);
        IMessageTranslatorService textService = skinService.getMessageTranslatorService(i_Skin);

        return textService.getText(i_Key, localizedParameters);
    }

    /**
     * This is used by wizards for navigation because the same panel may be used
     * in a different context, the wizards must use different translators.
     * 
     * @param i_Skin
     *            - skin to check
     * @param i_workflowTitle
     *            - backup key if i_Key is not found
     * @param i_Key
     *            - navigation key to look for
     * @return string that is associated with the navigation key.
     */
    public static String getText(Skin i_Skin, String i_workflowTitle, String i_Key, Object[] params)
    {
        // The fallback relies on the service returning the key itself when it finds no text. A key
        // whose real translation is identical to the key also falls through to the backup.
        String modified = getText(i_Skin, i_Key, params);
        // if not found use backup
        if (modified.equals(i_Key))
        {
            // The backup key is formatted with the same parameters.
            modified = getText(i_Skin, i_workflowTitle, params);
        }

        return modified;
    }

    /**
     * This method returns a URL to a page that can be used to show messages to
     * the user.
     * 
     * @param i_Skin
     *            - skin to check
     * @param i_Key
     *            - key to look for
     * @return Url to the page desired or null.
     */
    public static URL getHTML(Skin i_Skin, String i_Key)
    {
        // The result is null when neither the skin nor the generic skin provides the page.
        ISkinService skinService = (ISkinService) ServiceManager.getInstance().getService(ISkinService.class);
        IMessageTranslatorService textService = skinService.getMessageTranslatorService(i_Skin);

        return textService.getHTML(i_Key);
    }

    /**
     * This method creates an image icon with the key passed in. If the key is
     * not found in the module then it will load from the generic skin.
     * 
     * @param i_Skin
     *            - skin to use
     * @param i_Key
     *            - key to use
     * @return ImageIcon for the key
     */
    public static ImageIcon createImageIcon(Skin i_Skin, String i_Key)
    {
        ISkinService skinService = (ISkinService) ServiceManager.getInstance().getService(ISkinService.class);
        IMessageTranslatorService textService = skinService.getMessageTranslatorService(i_Skin);

        // When the key resolves to no image, the service falls back to the "ImgBlank" image.
        return textService.createImageIcon(i_Key);
    }

    /**
     * This method creates an image icon with the keys passed in. If the key is
     * not found in the module then it will load a default image from the skin.
     * 
     * @param i_Skin
     *            - skin to use
     * @param i_Key
     *            - key to use
     * @param i_defaultKey
     *            - key to use if i_Key is not found
     * @return ImageIcon for the key or the default key
     */
    public static ImageIcon createImageIcon(Skin i_Skin, String i_Key, String i_defaultKey)
    {
        ISkinService skinService = (ISkinService) ServiceManager.getInstance().getService(ISkinService.class);
        IMessageTranslatorService textService = skinService.getMessageTranslatorService(i_Skin);

        return textService.createImageIcon(i_Key, i_defaultKey);
    }

    /**
     * This method gets a UI setting for the passed in key.
     * 
     * @param i_Skin
     *            - skin to use
     * @param i_Key
     *            - key to use
     * @return a UI setting that is in clientui.properties.
     */
    public static String getUISetting(Skin i_Skin, String i_Key)
    {
        ISkinService skinService = (ISkinService) ServiceManager.getInstance().getService(ISkinService.class);
        IMessageTranslatorService textService = skinService.getMessageTranslatorService(i_Skin);

        // The result is null when the key is not among the skin's client UI settings.
        return textService.getUISetting(i_Key);
    }
}
