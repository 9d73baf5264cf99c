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

/**
 * Owns the collection of skins and handles of the messageTranslatorService for
 * skins.
 */

public class SkinServiceImp extends AbstractService implements ISkinService
{
	/** The collection of skins */
	private Map m_Skins = new TreeMap();
	private boolean m_UseRegistery = false;

	/**
	 * Create a skin service whose translator services are not backed by the
	 * registry.
	 */
	public SkinServiceImp()
	{
		this(false);
	}
	/**
	 * Create a skin service.
	 *
	 * @param i_UseRegistry
	 *            whether translator services are backed by the registry
	 */
	public SkinServiceImp(boolean i_UseRegistry)
	{
		this.m_UseRegistery = i_UseRegistry;
	}

	/**
	 * Get the service version.
	 * <p>
	 * A update of the serve must provides a newer version number.
	 *
	 * @return a (higher) version number
	 */
	public int getVersion()
	{
		return 1;
	}

	/**
	 * Reload specific locale
	 *
	 * @param i_Locale
	 *            the i_Locale to use
	 */
	public void reloadLocale(Locale i_Locale)
	{
		for (Iterator it = this.m_Skins.values().iterator(); it.hasNext();) {
			IMessageTranslatorService service = (IMessageTranslatorService) it.next();
			service.reloadLocale(i_Locale);
		}
	}

	/**
	 * Get list of skins.
	 *
	 * @return List the collection of skins
	 */
	public List getAllSkins()
	{
		List skins = new ArrayList();
		// The TreeMap keeps skins in their natural order, so the returned list is sorted and is a
		// copy separate from the map.
		for (Iterator it = this.m_Skins.keySet().iterator(); it.hasNext();) {
			Skin skin = (Skin) it.next();
			skins.add(skin);
		}

		return skins;
	}

	/**
	 * Add one skin to the collection
	 *
	 * @param i_Skin
	 *            the skin to add
	 */
	public void addSkin(final Skin i_Skin)
	{
		getMessageTranslatorService(i_Skin); // registers the skin by creating its translator service
	}

	/**
	 * Remove one skin from the collection
	 *
	 * @param i_Skin
	 *            the skin to remove
	 */
	public void removeSkin(final Skin i_Skin)
	{
		// Preferences are cleared only for a registered skin; removing an unknown skin does
		// nothing.
		final IMessageTranslatorService service = (IMessageTranslatorService) this.m_Skins.get(i_Skin);
		if (service != null) {
			Preferences pref = getPreferences(i_Skin);
			service.clearRemoteSettings(pref);
		}
		this.m_Skins.remove(i_Skin);
	}

	/**
	 * Get the supported usb types for all of the skins
	 *
	 * @return the usb types supported by the skins, or those of the generic
	 *         skin if none are found.
	 */
	public Collection getSupportedUsbTypes()
	{
		List skins = getAllSkins();

		Set usbTypes = new HashSet();

		for (Iterator it = skins.iterator(); it.hasNext();) {
			Skin skin = (Skin) it.next();
			// These skins are already keys of the map, so no new translator is created here.
			IMessageTranslatorService messageService = getMessageTranslatorService(skin);
			for (Iterator it2 = messageService.getUSBTypes().iterator(); it2.hasNext();) {
				UsbType usbType = (UsbType) it2.next();
				usbTypes.add(usbType);
			}
		}

		if (usbTypes.isEmpty()) {
			// Fallback when no skin reports a type; this call also registers the generic skin in
			// the map, so later calls to getAllSkins include it.
			IMessageTranslatorService messageService = getMessageTranslatorService(Skin.GENERIC_SKIN);
			for (Iterator it2 = messageService.getUSBTypes().iterator(); it2.hasNext();) {
				UsbType usbType = (UsbType) it2.next();
				usbTypes.add(usbType);
			}

		}
		return usbTypes;
	}

	/**
	 * Gets one messageTranslator instance ... create it if does not exist.
	 *
	 * @param i_Skin
	 *            the skin associated
	 * @return messageTranslatorService the needed instance
	 *
	 */
	public IMessageTranslatorService getMessageTranslatorService(final Skin i_Skin)
	{
		// Lazily creates and caches one translator per skin, so repeated calls return the same
		// instance. The generic skin never gets settings written to preferences; every other skin
		// has them saved before it is stored in the map.
		IMessageTranslatorService service = (IMessageTranslatorService) this.m_Skins.get(i_Skin);
		if (service == null) {
			if (m_UseRegistery) {
				service = new MessageTranslatorServicePreference(i_Skin, Locale.getDefault());
			} else {
				service = new MessageTranslatorServiceImp(i_Skin, Locale.getDefault());
			}
			if (!Skin.GENERIC_SKIN.equals(i_Skin)) {
				Preferences pref = getPreferences(i_Skin);
				service.saveRemoteSettings(pref);
			}
			this.m_Skins.put(i_Skin, service);
		}

		return service;
	}

	private Preferences getHomePreferences()
	{
		Preferences pref = Preferences.userNodeForPackage(ISkinService.class);
		return pref;
	}

	private Preferences getPreferences(Skin i_Skin)
	{
		// One preference node per skin name, under this package's user node.
		Preferences pref = getHomePreferences().node(i_Skin.getSkinName());
		return pref;
	}

	public void readSkins()
	{
		Preferences pref = getHomePreferences();
		try {
			String[] children = pref.childrenNames();
			for (Iterator it = Arrays.asList(children).iterator(); it.hasNext();) {
				String child = (String) it.next();
				Preferences childPref = pref.node(child);
				String path = childPref.get("Path", "");
				// Only preference nodes with a non-empty "Path" become skins; adding a skin that
				// is already registered changes nothing.
				if (!"".equals(path)) {
					addSkin(new Skin(child));
				}
			}

		} catch (BackingStoreException e) {
			// If the child names cannot be read, no skin is added and the failure is only printed.
			e.printStackTrace();
		}

	}
}
