/*
 * Keeps a sorted map from each loaded Skin to its message translator service, which is created on
 * first request and, for any skin other than the generic one, writes its remote settings under a
 * per-skin node below "remotecontrol" in the user preference tree. Constructing an instance first
 * migrates legacy preferences kept under the package node of ISkinService, at most once per JVM,
 * copying vendor and shared keys to the new locations and then deleting the old nodes. readSkins
 * fills the map from preference nodes that have a non-empty Path, and resetSkin pairs removeSkin
 * with addSkin to rebuild a skin.
 */
package com.garnelix.harmony.oemdata.oemskin;

import com.garnelix.harmony.common.services.AbstractService;
import com.garnelix.harmony.common.usbdevice.UsbType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

//TODO: provide synchronized/unsynchronized version of these methods. 
//So that we can make this class thread safe if needed(by just wrapping another class which contains
//original implementation of these methods in synchronized way on itself.
public class SkinServiceImp extends AbstractService implements ISkinService
{
    /**
     * Static, so it is shared by every instance; once true, later constructors skip the whole
     * migration check.
     */
    private static boolean NEW_PREF_COPIED;
    private final static Logger LOGGER = Logger.getLogger(SkinServiceImp.class);

    static
    {
        NEW_PREF_COPIED = false;
    }

    /**
     * The loaded skins, each mapped to its instance of
     * MessageTranslatorService
     */
    private Map m_Skins = new TreeMap();

    /**
     * Fixed at construction; createMessageTranslatorService uses it to choose the
     * preference-backed translator service when true and the plain one when false.
     */
    private boolean m_UseRegistery;

    /** Set when copying the legacy preferences did not complete */
    private boolean m_PrefsCopyFailed = false;

    public SkinServiceImp()
    {
        // The default instance uses the plain translator services.
        this(false);
    }

    public SkinServiceImp(boolean useRegistery)
    {
        m_UseRegistery = useRegistery;
        if (!NEW_PREF_COPIED)
        {
            try
            {
                if (!isNewPrefExists())
                {
                    copyOldPrefsToNewPrefs();
                    // Returning here leaves the old preferences in place and the static flag
                    // false, so the next instance retries the copy.
                    if (m_PrefsCopyFailed)
                    {
                        return;
                    }
                    deleteOldPref();
                }
                // Reached both when the new preferences already existed and after copying and
                // deleting; deleteOldPref logs its own failures, so the flag is set even if
                // deletion did not finish. A BackingStoreException from the existence check skips
                // this line, leaving migration to be retried.
                NEW_PREF_COPIED = true;
            }
            catch (BackingStoreException e)// just eat it
            {
            }
        }
    }

    public int getVersion()
    {
        return 1;
    }

    /**
     * Only skins already in the map are updated; skins loaded later start with the JVM default
     * locale.
     */
    public void reloadLocale(Locale i_Locale)
    {
        for (Iterator it = m_Skins.values().iterator(); it.hasNext();)
        {
            IMessageTranslatorService service = (IMessageTranslatorService) it.next();
            service.reloadLocale(i_Locale);
        }
    }


    /**
     * Returns a new list in TreeMap key order, so callers that take the first entry get the first
     * skin in that order.
     */
    public List getAllSkins()
    {
        List skins = new ArrayList();
        for (Iterator it = m_Skins.keySet().iterator(); it.hasNext();)
        {
            Skin skin = (Skin) it.next();
            skins.add(skin);
        }
        return skins;
    } 

    /**
     * Creation and storage happen only when the skin is absent; for a skin already loaded this
     * only reloads its locale.
     */
    public void addSkin(Skin i_Skin)
    {
        getMessageTranslatorService(i_Skin);
    }

    /**
     * Remote settings are cleared from the skin's preference node only if a service was loaded;
     * the map entry is removed either way, which does nothing for an unknown skin.
     */
    public void removeSkin(Skin i_Skin)
    {
        IMessageTranslatorService service = (IMessageTranslatorService) m_Skins.get(i_Skin);
        if (service != null)
        {
            Preferences pref = getPreferences(i_Skin);
            service.clearRemoteSettings(pref);
        }
        m_Skins.remove(i_Skin);
    }

    public Collection getSupportedUsbTypes()
    {
        // Union of the usb types of all loaded skins, or of the generic skin if none
        List skins = getAllSkins();
        // A set, so a UsbType offered by several skins appears once; for example two skins sharing
        // one type give one entry.
        Set usbTypes = new HashSet();
        for (Iterator it = skins.iterator(); it.hasNext();)
        {
            Skin skin = (Skin) it.next();
            IMessageTranslatorService messageService = getMessageTranslatorService(skin);
            for (Iterator it2 = messageService.getUSBTypes().iterator(); it2.hasNext();)
            {
                UsbType usbType = (UsbType) it2.next();
                usbTypes.add(usbType);
            }
        }
        if (usbTypes.isEmpty())
        {
            // Fallback when no loaded skin offers any type; this loads the generic skin into the
            // map, so getAllSkins includes it afterwards.
            IMessageTranslatorService messageService = getMessageTranslatorService(Skin.GENERIC_SKIN);
            for (Iterator it2 = messageService.getUSBTypes().iterator(); it2.hasNext();)
            {
                UsbType usbType = (UsbType) it2.next();
                usbTypes.add(usbType);
            }
        }
        return usbTypes;
    }

    public IMessageTranslatorService getMessageTranslatorService(Skin i_Skin)
    {
        IMessageTranslatorService service = (IMessageTranslatorService) m_Skins.get(i_Skin);
        // A cached service is reused as is; only a new one is built and, unless it belongs to the
        // generic skin, saves its remote settings to remotecontrol/<skin name>.
        if (service == null)
        {
            service = createMessageTranslatorService(i_Skin);
            if (!Skin.GENERIC_SKIN.equals(i_Skin))
            {
                Preferences pref = getPreferences(i_Skin);
                service.saveRemoteSettings(pref);
            }
            m_Skins.put(i_Skin, service);
        }
        // Runs on every call, cached or new, so the returned service always uses the JVM default
        // locale at that moment.
        service.reloadLocale(Locale.getDefault());
        return service;
    }

    public void resetSkin(Skin skin)
    {
        // Clear the registry (preferences)
        // Clear the map of loaded skins
        // Reload the skin
        removeSkin(skin);
        // Must follow removeSkin: with the entry gone, addSkin builds a fresh service that saves
        // its settings again instead of returning the old one.
        addSkin(skin);
    }

    private IMessageTranslatorService createMessageTranslatorService(Skin i_Skin)
    {
        IMessageTranslatorService service;
        if (m_UseRegistery)
        {
            service = new MessageTranslatorServicePreference(i_Skin, Locale.getDefault());
        }
        else
        {
            service = new MessageTranslatorServiceImp(i_Skin, Locale.getDefault());
        }
        return service;
    }

    private Preferences getHomePreferences()
    {
        // Preferences.node creates the node if it is missing, so this never returns null.
        Preferences pref = Preferences.userRoot().node("remotecontrol");
        return pref;
    }

    private Preferences getPreferences(Skin i_Skin)
    {
        Preferences pref = getHomePreferences().node(i_Skin.getSkinName());
        return pref;
    }

    /**
     * Load names of the skins from registry, which path is not empty, then call addSkin(new Skin(skins)) to translate if needed
     */
    public void readSkins()
    {
        Preferences pref = getHomePreferences();
        try
        {
            for (Iterator it = Arrays.asList(pref.childrenNames()).iterator(); it.hasNext();)
            {
                String child = (String) it.next();
                Preferences childPref = pref.node(child);
                // Children without a Path key, or with an empty one, are skipped; if listing the
                // children fails, the stack trace is printed and no skin is loaded.
                if (!"".equals(childPref.get("Path", "")))
                {
                    addSkin(new Skin(child));
                }
            }
        }
        catch (BackingStoreException e)
        {
            e.printStackTrace();
        }
    }

    private boolean isNewPrefExists() throws BackingStoreException
    {
        // New preferences count as present only if, for every vendor child of the old node, both
        // remotecontrol/<vendor> and the top-level <vendor> node hold at least one key. For
        // example, keys under remotecontrol/x but none under /x return false and trigger
        // migration; with no old vendors the result is true.
        Preferences oldPref = Preferences.userNodeForPackage(ISkinService.class); // com/garnelix/harmony/oemdata/oemskin
        String[] oldVendors = oldPref.childrenNames();
        for (int i = 0; i < oldVendors.length; i++)
        {
            Preferences newPrefShared = Preferences.userRoot().node("remotecontrol").node(oldVendors[i]);
            Preferences newPrefVendor = Preferences.userRoot().node(oldVendors[i]);
            if (!isPrefExists(newPrefShared) || !isPrefExists(newPrefVendor))
            {
                LOGGER.debug("new preferences for " + oldVendors[i] + " does not exist");
                return false;
            }
        }
        LOGGER.debug("all new preferences does exist");
        return true;
    }

    private boolean isPrefExists(Preferences pref) throws BackingStoreException
    {
        // A node that has child nodes but no keys of its own counts as absent.
        if ((null != pref) && (pref.keys().length > 0))
        {
            return true;
        }
        return false;
    }

    /**
     * Copy preferences from old location ie. com/garnelix/harmony/oemdata/oemskin to new location.
     * repository consist 2 parts
     * 1. vendor specific
     * 2. common shared 
     * <br>Vendor preferences that do not exist yet are copied from the class specific location,
     * and the shared system preferences are copied to each vendor node whose shared node has no keys.
     */
    private void copyOldPrefsToNewPrefs()
    {
        try
        {
            Preferences oldSkinData = Preferences.userNodeForPackage(ISkinService.class); // com/garnelix/harmony/oemdata/oemskin
            Preferences newSkinData = Preferences.userRoot().node("remotecontrol");
            // Copies each vendor's old keys into remotecontrol/<vendor>, but only where that node
            // has no keys yet, so existing values are kept.
            copyPrefsForAllVendors(oldSkinData, newSkinData);
            //read and copy shared system specific preferences repository(common application name)
            Preferences newPrefsRoot = Preferences.userRoot();
            Preferences sharedPreferences = Preferences.userRoot().node("com").node("logitech").node("harmony").node(
                    "common").node("preferences");
            // For each old vendor whose child of the shared node has no keys, the keys of the
            // shared node itself are copied into that vendor's top-level node under the user root.
            for (Iterator it = Arrays.asList(oldSkinData.childrenNames()).iterator(); it.hasNext();)
            {
                String vendor = (String) it.next();
                Preferences vendorPrefs = sharedPreferences.node(vendor);
                if (!isPrefExists(vendorPrefs))
                {
                    LOGGER.debug("copy shared system preferences to " + vendor);
                    Preferences vendorSpecifiedPreferencesRoot = newPrefsRoot.node(vendor);
                    copyPrefs(sharedPreferences, vendorSpecifiedPreferencesRoot);
                }
            }
        }
        catch (BackingStoreException e)
        {
            // Tells the constructor to skip deleting the old preferences, so a partial copy keeps
            // its source.
            m_PrefsCopyFailed = true;
            LOGGER.error("BackingStoreException: ", e);
        }
    }

    private void copyPrefsForAllVendors(Preferences oldPrefs, Preferences newPrefs) throws BackingStoreException
    {
        for (Iterator it = Arrays.asList(oldPrefs.childrenNames()).iterator(); it.hasNext();)
        {
            String vendor = (String) it.next();
            Preferences vendorPrefs = newPrefs.node(vendor);
            if (!isPrefExists(vendorPrefs))
            {
                LOGGER.debug("copy skin preferences from old location to " + vendor);
                copyPrefs(oldPrefs.node(vendor), newPrefs.node(vendor));
            }
        }
    }

    /**
     * Copies only the node's own keys, not its child nodes, reading each value as a string, then
     * flushes so the copy is persisted before the old node can be deleted.
     */
    private void copyPrefs(Preferences oldPrefs, Preferences newPrefs) throws BackingStoreException
    {
        String oldNames[] = oldPrefs.keys();
        for (int i = 0; i < oldNames.length; i++)
        {
            String value = oldPrefs.get(oldNames[i], "");
            newPrefs.put(oldNames[i], value);
        }
        newPrefs.flush();
    }

    /**
     * All pref information deleted from old location.
     */
    private void deleteOldPref()
    {
        LOGGER.debug("deleting legacy preferences repository (class specific)");
        try
        {
            // Each removal has its own try block, so a failure here still lets the shared nodes
            // below be removed.
            Preferences oldSkinData = Preferences.userNodeForPackage(ISkinService.class); // com/garnelix/harmony/oemdata/oemskin
            oldSkinData.removeNode();
        }
        catch (BackingStoreException e)
        {
            LOGGER.error("BackingStoreException: ", e);
        }
        try
        {
            //delete the common application repository
            if (Preferences.userRoot().nodeExists("com"))
            {
                Preferences sharedRoot = Preferences.userRoot().node("com");
                if (sharedRoot.nodeExists("logitech"))
                {
                    if (sharedRoot.node("logitech").nodeExists("harmony"))
                    {
                        // Removes the highest node whose only path leads to the harmony node: with
                        // at most one child under the top node and at most one under its child,
                        // the whole subtree goes; with more children under the top node only, the
                        // middle node goes; otherwise just the harmony node is removed.
                        String children1[] = sharedRoot.childrenNames();
                        String children2[] = sharedRoot.node("logitech").childrenNames();
                        if (children1.length <= 1 && children2.length <= 1)
                        {
                            // harmony is the only child remove com as well
                            sharedRoot.removeNode();
                        }
                        else if (children2.length <= 1)
                        {
                            //harmony is only child
                            sharedRoot.node("logitech").removeNode();
                        }
                        else
                        {
                            sharedRoot.node("logitech").node("harmony").removeNode();
                        }
                    }
                }
            }
            // Flushes from the user root so the removals are persisted.
            Preferences.userRoot().flush();
        }
        catch (BackingStoreException e)
        {
            LOGGER.error("BackingStoreException: ", e);
        }
    }
}
