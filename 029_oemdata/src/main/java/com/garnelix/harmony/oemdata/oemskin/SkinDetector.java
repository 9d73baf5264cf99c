package com.garnelix.harmony.oemdata.oemskin;

import com.garnelix.harmony.common.remotedevice.RemoteSkin;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.unit.IUnit;
import com.garnelix.harmony.common.usbdevice.UsbType;
import com.garnelix.harmony.oemdata.data.EZHex;
import com.garnelix.harmony.oemdata.data.EZTut;
import com.garnelix.harmony.oemdata.data.EZUpgrade;
import com.garnelix.harmony.oemdata.data.FileConverter;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.data.HarmonyConfigXml;
import com.garnelix.harmony.util.DomUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * SkinDetector is use for determine the skin which should use for a specific Harmony file.
 * The skin can either be explicitly specifited in the file, or it may be able to be inferred
 * by looking at the http options in the file. 
 *
 */
public class SkinDetector
{
    /**
     * The Logger for this class
     */
    private static final Logger LOGGER = Logger.getLogger(SkinDetector.class);
    
    /**
     * Instance Method
     * 
     * Search the data in the array for a skin identifier
     * If one can't be found in skin skin identifier then look at the http option data
     * In the file for and inference of the skin
     * 
     * @pre i_FileConverter != null
     * @param i_FileConverter an instance of FileConverter
     * @param i_Filename the filename of the file to get skin from
     * @return one of the Skins that best matches the file
     * @throws IOException if the file cannot be parsed for any reason
     */
    public Skin getSkin(FileConverter i_FileConverter, String i_Filename) throws IOException
    {
        Skin fileSkin = null;
        // The file format is chosen by the file extension
        String extension = i_FileConverter.getExtensionFromFile(i_Filename);
        // Extension matching ignores case, so "ezhex" and "EZHEX" take the same branch. A
        // converter's IOException passes through, and the result is null when no skin can be
        // found.
        if (extension.equalsIgnoreCase("EZHex"))
        {
            fileSkin = findSkin(i_FileConverter.convertToEZHex(i_Filename));
        }
        else if (extension.equalsIgnoreCase("EZUp") || extension.equalsIgnoreCase("EZUpgrade"))
        {
            fileSkin = findSkin(i_FileConverter.convertToEZUpgrade(i_Filename));
        }
        else if (extension.equalsIgnoreCase("EZTut") || extension.equalsIgnoreCase("EZTutor"))
        {
            fileSkin = findSkin(i_FileConverter.convertToEZTut(i_Filename));
        }
        else if (extension.equalsIgnoreCase("hfw"))
        {
            // HFW files go through the config file converter and the HarmonyConfigFile lookup, the
            // same as HCU files below.
            fileSkin = findSkin(i_FileConverter.convertToConfigFile(i_Filename));
        }
        else if (extension.equalsIgnoreCase("hcu"))
        {
            fileSkin = findSkin(i_FileConverter.convertToConfigFile(i_Filename));
        }
        else if (extension.equalsIgnoreCase("hol"))
        {
            // HOL files are not opened; they always map to the logitech skin.
            fileSkin = new Skin("logitech");
        }
        else
        {
            // Any other extension is rejected instead of falling back to the generic skin.
            throw new IOException(" File :" + i_Filename + " is not supported.");
        }
        return fileSkin;
    }

    /**
     * Instance Method
     * 
     * Check if the skin id is included in the given file
     * 
     * @param i_Filename the filename of the file to get skin from
     * @return true if the skin id is included.
     * @throws IOException if the file cannot be parsed for any reason
     */
    public boolean skinIdIncluded(String i_Filename) throws IOException
    {
        // A new FileConverter is made here, whereas getSkin takes one from the caller.
        FileConverter i_FileConverter = new FileConverter();
        // The file format is chosen by the file extension
        String extension = i_FileConverter.getExtensionFromFile(i_Filename);
        // -1 is the 'not found' value that every getSkinNo overload returns.
        int skinNo = -1;
        if (extension.equalsIgnoreCase("EZHex"))
        {
            skinNo = getSkinNo(i_FileConverter.convertToEZHex(i_Filename));
        }
        else if (extension.equalsIgnoreCase("EZUp") || extension.equalsIgnoreCase("EZUpgrade"))
        {
            skinNo = getSkinNo(i_FileConverter.convertToEZUpgrade(i_Filename));
        }
        else if (extension.equalsIgnoreCase("EZTut") || extension.equalsIgnoreCase("EZTutor"))
        {
            skinNo = getSkinNo(i_FileConverter.convertToEZTut(i_Filename));
        }
        else if (extension.equalsIgnoreCase("hfw"))
        {
            skinNo = getSkinNo(i_FileConverter.convertToConfigFile(i_Filename));
        }
        else if (extension.equalsIgnoreCase("hcu"))
        {
            skinNo = getSkinNo(i_FileConverter.convertToConfigFile(i_Filename));
        }
        else
        {
            // Unrecognised extensions, including hol, set 0, so the method returns true for them
            // without reading the file.
            skinNo = 0;
        }
        // A skin number of 0 read from a file also counts as included; only -1 means absent.
        return skinNo != -1;
    }

    /**
     * Instance Method
     * 
     * Find skin from the one supporting the usb device
     * 
     * @param unit the usb connected device
     * @return  the skin that matches the unit, or null if unit is null
     */
    public Skin findSkin(IUnit unit)
    {
        if (unit == null)
        {
            return null;
        }
        // Each skin is added at most once, because of the break after its first matching USB type.
        // List order follows getAllSkins.
        List supportedSkins = new ArrayList();
        ISkinService skinService = (ISkinService)ServiceManager.getInstance().getService(ISkinService.class);
        List skins = skinService.getAllSkins();
        Iterator it = skins.iterator();
        while (it.hasNext())
        {
            Skin skin = (Skin)it.next();
            IMessageTranslatorService messageService = skinService.getMessageTranslatorService(skin);
            Iterator it2 = messageService.getUSBTypes().iterator();
            while (it2.hasNext())
            {
                UsbType usbType = (UsbType)it2.next();
                // A skin qualifies only when both the product id and the vendor id match.
                if (usbType.getProductId() == unit.getProductID() && usbType.getVendorId() == unit.getVendorID())
                {
                    supportedSkins.add(skin);
                    break;
                }
            }
        }
        // No config xml is passed, so no cookie is consulted. No match gives null, and several
        // matches give the first listed skin.
        return findSupportedSkin(null, supportedSkins);
    }

    /**
     * Instance Method
     * 
     * Find skins that match the remote skin number
     * 
     * @param remoteSkinNo the skin number of the remote, -1 if unknown
     * @return  skins that match the remote skin number, or null if remoteSkinNo is -1
     */
    public List findSkin(int remoteSkinNo)
    {
        // Returns null for -1 but an empty list when no skin lists this number; findSupportedSkin
        // treats both as zero matches.
        if (remoteSkinNo == -1)
        {
            return null;
        }
        RemoteSkin remoteSkin = new RemoteSkin(remoteSkinNo);

        // Get the corresponding skins
        List supportedSkins = new ArrayList();
        ISkinService skinService = (ISkinService)ServiceManager.getInstance().getService(ISkinService.class);
        List skins = skinService.getAllSkins();
        Iterator it = skins.iterator();
        while (it.hasNext())
        {
            Skin skin = (Skin)it.next();
            IMessageTranslatorService messageService = skinService.getMessageTranslatorService(skin);
            Iterator it2 = messageService.getSkins().iterator();
            while (it2.hasNext())
            {
                RemoteSkin skinNo = (RemoteSkin)it2.next();
                // Matching relies on RemoteSkin.equals; the break keeps each skin in the list
                // once.
                if (skinNo.equals(remoteSkin))
                {
                    supportedSkins.add(skin);
                    break;
                }
            }
        }
        return supportedSkins;
    }

    /**
     * Instance Method
     * 
     * Find skin no from the EZHex file
     * 
     * @pre file != null
     * @param file the EZHex file to use looking for the skin
     * @return the skin number in the file or -1 if skin cannot be determined
     */
    public int getSkinNo(EZHex file)
    {
        // The DoNothing user message is checked first, and its skin number wins over the INTENDED
        // element read by the fallback.
        HarmonyConfigXml configXml = file.getConfigXml();
        if (configXml != null)
        {
            Element data = configXml.getXML();
            if (data != null)
            {
                // Detect the "DoNothing" user message
                Element userMessages = DomUtil.getSingleChild(data, "USERMESSAGES");
                if (userMessages != null)
                {
                    // Only the first VERSION of a DoNothing message is read. A DoNothing message
                    // without VERSIONS or VERSION does not end the loop; the next message is
                    // tried.
                    for (Iterator it = userMessages.elementIterator("USERMESSAGE"); it.hasNext();)
                    {
                        Element userMessage = (Element)it.next();
                        String type = DomUtil.getXmlValue(userMessage, "TYPE", "");
                        if ("DoNothing".equals(type))
                        {
                            Element versions = DomUtil.getSingleChild(userMessage, "VERSIONS");
                            if (versions != null)
                            {
                                Element version = DomUtil.getSingleChild(versions, "VERSION");
                                if (version != null)
                                {
                                    // Get skin attribute
                                    String skinNo = DomUtil.getXmlValue(version, "SKIN", "-1");
                                    // A missing SKIN defaults to -1, the same as not found.
                                    // Non-numeric text makes parseInt throw NumberFormatException,
                                    // which is not caught here.
                                    return Integer.parseInt(skinNo);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached when there is no config xml or no usable DoNothing version; a null configXml
        // gives -1 from the fallback.
        return getSkinNo(configXml);
    }

    /**
     * Protected Instance Method
     * 
     * Find skin no from the HarmonyConfigXml file format
     * 
     * @param configXml the config xml of the file (used by each of the different file formats)
     * @return the skin number in the config xml or -1 if skin cannot be determined
     */
    protected int getSkinNo(HarmonyConfigXml configXml)
    {
        // Each missing level (config xml, root, INTENDED, VERSION) yields -1.
        if (configXml != null)
        {
            Element data = configXml.getXML();
            if (data != null)
            {
                Element intended = DomUtil.getSingleChild(data, "INTENDED");
                if (intended != null)
                {
                    Element version = DomUtil.getSingleChild(intended, "VERSION");
                    if (version != null)
                    {
                        String skinNo = DomUtil.getXmlValue(version, "SKIN", "-1");
                        // Same parse rule as the EZHex path: a missing SKIN means -1, and
                        // non-numeric text throws.
                        return Integer.parseInt(skinNo);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Instance Method
     * 
     * Find skin no from the EZUpgrade file
     * 
     * @pre file != null
     * @param file the EZUpgrade file to use looking for the skin
     * @return the skin number in the file or -1 if skin cannot be determined
     */
    public int getSkinNo(EZUpgrade file)
    {
        return getSkinNo(file.getConfigXml());
    }

    /**
     * Instance Method
     * 
     * Find skin no from the EZTut file
     * 
     * @pre file != null
     * @param file the EZTut file to use looking for the skin
     * @return the skin number in the file or -1 if skin cannot be determined
     */
    public int getSkinNo(EZTut file)
    {
        return getSkinNo(file.getConfigXml());
    }

    /**
     * Instance Method
     * 
     * Find skin no from the HFW file
     * 
     * @pre harmonyConfigFile != null
     * @param harmonyConfigFile the HFW file to use looking for the skin
     * @return the skin number in the file or -1 if skin cannot be determined
     */
    public int getSkinNo(HarmonyConfigFile harmonyConfigFile)
    {
        // This format uses mixed-case names (Intended, Skin) and reads Skin straight from
        // Intended, with no VERSION level, unlike the config xml format.
        Element data = harmonyConfigFile.getXml();
        if (data != null)
        {
            Element intended = DomUtil.getSingleChild(data, "Intended");
            if (intended != null)
            {
                String skinNo = DomUtil.getXmlValue(intended, "Skin", "-1");
                return Integer.parseInt(skinNo);
            }
        }
        return -1;
    }

    /**
     * Instance Method
     * 
     * Get the instance of Skin for the EZUpgrade file
     * 
     * @pre file != null
     * @param file the EZUpgrade file to get the skin from
     * @return an instance of Skin matching the file or null if skin cannot be determined
     */
    public Skin findSkin(EZUpgrade file)
    {
        int fileSkinNo = getSkinNo(file);
        List skins = findSkin(fileSkinNo);
        return findSupportedSkin(file.getConfigXml(), skins);
    }

    /**
     * Instance Method
     * 
     * Get the instance of Skin for the EZHex file
     * 
     * @pre file != null
     * @param file the EZHex file to get the skin from
     * @return an instance of Skin matching the file or null if skin cannot be determined
     */
    public Skin findSkin(EZHex file)
    {
        int fileSkinNo = getSkinNo(file);
        List skins = findSkin(fileSkinNo);
        return findSupportedSkin(file.getConfigXml(), skins);
    }

    /**
     * Instance Method
     * 
     * Get the instance of Skin for the EZTutor file
     * 
     * @pre file != null
     * @param file the EZTutor file to get the skin from
     * @return an instance of Skin matching the file or null if skin cannot be determined
     */
    public Skin findSkin(EZTut file)
    {
        int fileSkinNo = getSkinNo(file);
        List skins = findSkin(fileSkinNo);
        return findSupportedSkin(file.getConfigXml(), skins);
    }

    /**
     * Instance Method
     * 
     * Get the instance of Skin for the HFW file
     * 
     * @pre configFile != null
     * @param configFile the HFW file to get the skin from
     * @return an instance of Skin matching the file or null if skin cannot be determined
     */
    public Skin findSkin(HarmonyConfigFile configFile)
    {
        int fileSkinNo = getSkinNo(configFile);
        List skins = findSkin(fileSkinNo);
        // The skin number comes from the HarmonyConfigFile xml, but the cookie is read from its
        // config xml.
        return findSupportedSkin(configFile.getConfigXml(), skins);
    }

    /**
     * Private Instance Method
     * 
     * Find the skin named by the vendor information in the config xml
     * 
     * @param configXml the config xml to get the vendor skin from
     * @param supportedSkins list of skins to choose from
     * @return the matching skin in the list, or null if none matches
     */
    private Skin findSkinFromCookie(HarmonyConfigXml configXml, List supportedSkins)
    {
        // Without vendor information this is the generic skin name, so the generic skin is
        // returned when it is among the candidates.
        String vendorId = getVendorSkin(configXml);
        Skin vendor = new Skin(vendorId);
        if (supportedSkins.contains(vendor))
        {
            return vendor;
        }

        // Try for logicool
        if ("logitech".equals(vendorId))
        {
            // When logitech itself is not a candidate, logicool is tried as its alternative.
            vendor = new Skin("logicool");
            if (supportedSkins.contains(vendor))
            {
                return vendor;
            }
        }
        return null;
    }

    /**
     * Protected Instance Method
     * 
     * Get the vendor skin name from the server or the cookie if cookie exists
     * 
     * @param configXml the config xml to get the skin from
     * @return the vendor skin name, or the generic skin name if it cannot be determined
     */
    protected String getVendorSkin(HarmonyConfigXml configXml)
    {
        if (configXml != null)
        {
            Element postOptions = configXml.getPostOptions();
            if (postOptions != null)
            {
                // The server is lowercased and checked as a prefix (indexOf == 0), so a value that
                // only contains these names further in does not match. A missing SERVER gives an
                // empty string, which matches none.
                String server = DomUtil.getXmlValue(postOptions, "SERVER", "").toLowerCase();
                // Server checks come before the cookie, so a matching server wins over any SKIN
                // cookie.
                if (server.indexOf("dashboard.remotehub.example") == 0)
                {
                    return "rma";
                }

                if (server.indexOf("hd.remotehub.example") == 0)
                {
                    return "rma";
                }

                if (server.indexOf("dealers.remotehub.example") == 0)
                {
                    return "logitech";
                }

                Element headers = DomUtil.getSingleChild(postOptions, "HEADERS");
                if (headers != null)
                {
                    for (Iterator it = headers.elementIterator("HEADER"); it.hasNext();)
                    {
                        Element header = (Element)it.next();
                        String key = DomUtil.getXmlValue(header, "KEY", "");
                        // Only headers whose key is exactly "Cookie" are read. The first one that
                        // has SKIN followed by "=" ends the search; others are skipped.
                        if ("Cookie".equals(key))
                        {
                            String value = DomUtil.getXmlValue(header, "VALUE", "");
                            // Example: value "SESSION=abc; SKIN=Harmony; x=1". SKIN is at 13 and
                            // the next "=" is at 17. The rest, "Harmony; x=1", is cut at ";" to
                            // "Harmony", then lowercased to "harmony" and mapped to "logitech".
                            // The SKIN search is case-sensitive and the result is not trimmed.
                            int index = value.indexOf("SKIN");
                            if (index > -1)
                            {
                                int equalsIndex = value.indexOf("=", index);
                                if (equalsIndex > -1)
                                {
                                    value = value.substring(equalsIndex + 1);
                                    int semiColonIndex = value.indexOf(";");
                                    // Without a ";" the whole rest of the value is taken.
                                    if (semiColonIndex > -1)
                                    {
                                        value = value.substring(0, semiColonIndex);
                                    }
                                    String skin = value.toLowerCase();
                                    // Cookie aliases: harmony and mocha become logitech, and
                                    // godzilla becomes monster. Any other value is returned as is,
                                    // whether or not such a skin is installed.
                                    if (skin.equals("harmony") || skin.equals("mocha"))
                                    {
                                        skin = "logitech";
                                    }
                                    else if (skin.equals("godzilla"))
                                    {
                                        skin = "monster";
                                    }
                                    return skin;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Used when there is no config xml, no post options, no matching server and no usable SKIN
        // cookie.
        return Skin.GENERIC_SKIN.getSkinName();
    }

    /**
     * Private Instance Method
     * 
     * Find the supported skin based on the config xml and the list of supported skins
     * 
     * @param configXml the config xml used to pick a skin from the cookie, may be null
     * @param supportedSkins list which contains all skins that support the device
     * @return - the skin from the cookie among all skins if no skin is supported
     *         - return the skin if the list only contains 1 skin
     *         - get the skin from the cookie in the config xml, or the first one in the list
     */
    private Skin findSupportedSkin(HarmonyConfigXml configXml, List supportedSkins)
    {
        // A null list, as from findSkin(-1), counts as zero candidates.
        int numberSupportedSkin = supportedSkins == null ? 0 : supportedSkins.size();

        if (numberSupportedSkin == 0)
        {
            LOGGER.error("no skin is specified this device. Forgot to installed??");
            // With no candidates, every installed skin is searched by the cookie; without config
            // xml the result is null.
            ISkinService skinService = (ISkinService)ServiceManager.getInstance().getService(ISkinService.class);
            List skins = skinService.getAllSkins();
            return configXml != null ? findSkinFromCookie(configXml, skins) : null;
        }
        else if (numberSupportedSkin > 1)
        {
            // With several candidates the cookie picks one; if it names none of them, the first
            // candidate is used.
            Skin skin = configXml != null ? findSkinFromCookie(configXml, supportedSkins) :null;
            if(skin == null)
            {
                LOGGER.error("The unit has been supported by multiple skins. Use the first sorted ");
                return (Skin)supportedSkins.get(0);
            } 
            return skin; 
        }
        else
        {
            // A single candidate is returned without looking at the cookie.
            return (Skin)supportedSkins.get(0);
        }
    }
}
