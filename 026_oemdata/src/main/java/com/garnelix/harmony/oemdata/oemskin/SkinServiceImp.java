/*
 * Keeps one message translator per registered skin and ties each to a per-skin child of the user
 * preferences node "remotecontrol". Skins are registered through addSkin or readSkins, and
 * getMessageTranslatorService builds a translator on first request, saves its remote settings to
 * the skin's node unless it is the generic skin, and caches it in a sorted map. removeSkin clears
 * those settings and drops the entry. The first construction in a JVM copies skins from the older
 * package-based preference node when "remotecontrol" does not exist yet, guarded by a static flag.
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

public class SkinServiceImp extends AbstractService implements ISkinService {
	/**
	 * Maps each Skin to its translator; as a TreeMap with no comparator, keys must be mutually
	 * comparable, and that ordering is the order getAllSkins returns.
	 */
	private Map m_Skins = new TreeMap();
	private boolean m_UseRegistery = false;

	public SkinServiceImp() {
		this(false);
	}

	public SkinServiceImp(boolean i_useRegistry) {
		m_UseRegistery = i_useRegistry;
		// The flag is set only after the check and copy succeed, so a BackingStoreException leaves
		// it false and the next construction tries again.
		if (!NEW_PREF_COPIED) {
			try {
				if (!isNewPrefExists())
					copySkinsToNewPref();
				NEW_PREF_COPIED = true;
			} catch (BackingStoreException e) {
			}
		}

	}

	public int getVersion() {
		return 1;
	}

	public void reloadLocale(Locale i_Locale) {
		for (Iterator it = m_Skins.values().iterator(); it.hasNext();) {
			IMessageTranslatorService service = (IMessageTranslatorService) it.next();
			service.reloadLocale(i_Locale);
		}
	}

	public List getAllSkins() {
		List skins = new ArrayList();
		for (Iterator it = m_Skins.keySet().iterator(); it.hasNext();) {
			Skin skin = (Skin) it.next();
			skins.add(skin);
		}
		return skins;
	}

	public void addSkin(Skin i_Skin) {
		getMessageTranslatorService(i_Skin);
	}

	public void removeSkin(Skin i_Skin) {
		IMessageTranslatorService service = (IMessageTranslatorService) m_Skins.get(i_Skin);
		// Settings are cleared only when a translator is cached for the skin; for an unregistered
		// skin only the map removal happens.
		if (service != null) {
			Preferences pref = getPreferences(i_Skin);
			service.clearRemoteSettings(pref);
		}

		m_Skins.remove(i_Skin);

	}

	public Collection getSupportedUsbTypes() {
		List skins = getAllSkins();
		Set usbTypes = new HashSet();
		for (Iterator it = skins.iterator(); it.hasNext();) {
			Skin skin = (Skin) it.next();
			IMessageTranslatorService messageService = getMessageTranslatorService(skin);
			for (Iterator it2 = messageService.getUSBTypes().iterator(); it2.hasNext();) {
				UsbType usbType = (UsbType) it2.next();
				usbTypes.add(usbType);
			}
		}
		// With no skins registered, this falls back to the generic skin's types, which also caches
		// the generic skin in m_Skins, so getAllSkins then includes it.
		if (usbTypes.isEmpty()) {
			IMessageTranslatorService messageService = getMessageTranslatorService(Skin.GENERIC_SKIN);
			for (Iterator it2 = messageService.getUSBTypes().iterator(); it2.hasNext();) {
				UsbType usbType = (UsbType) it2.next();
				usbTypes.add(usbType);
			}
		}
		return usbTypes;
	}

	public IMessageTranslatorService getMessageTranslatorService(Skin i_Skin) {
		IMessageTranslatorService service = (IMessageTranslatorService) m_Skins.get(i_Skin);
		// Settings are written only when the translator is first built; later calls return the
		// cached one but still reload the default locale.
		if (service == null) {
			service = createMessageTranslatorService(i_Skin);
			if (!Skin.GENERIC_SKIN.equals(i_Skin)) {
				Preferences pref = getPreferences(i_Skin);
				service.saveRemoteSettings(pref);
			}
			m_Skins.put(i_Skin, service);
		}
		service.reloadLocale(Locale.getDefault());
		return service;
	}

	private IMessageTranslatorService createMessageTranslatorService(Skin i_Skin) {
		IMessageTranslatorService service;
		if (m_UseRegistery)
			service = new MessageTranslatorServicePreference(i_Skin, Locale.getDefault());
		else
			service = new MessageTranslatorServiceImp(i_Skin, Locale.getDefault());
		return service;
	}

	private Preferences getHomePreferences() {
		Preferences pref = Preferences.userRoot().node("remotecontrol");
		return pref;
	}

	private Preferences getPreferences(Skin i_Skin) {
		Preferences pref = getHomePreferences().node(i_Skin.getSkinName());
		return pref;
	}

	public void readSkins() {
		Preferences pref = getHomePreferences();
		try {
			String children[] = pref.childrenNames();
			for (Iterator it = Arrays.asList(children).iterator(); it.hasNext();) {
				String child = (String) it.next();
				Preferences childPref = pref.node(child);
				// Child nodes with no Path entry, or an empty one, are not registered.
				if (!"".equals(childPref.get("Path", ""))) {
					addSkin(new Skin(child));
				}
			}
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	private boolean isNewPrefExists() throws BackingStoreException {
		return Preferences.userRoot().nodeExists("remotecontrol");

	}

	// copies the skins stored under the old package node into the "remotecontrol" node
	private void copySkinsToNewPref() throws BackingStoreException {
		// Translators built here are not cached in m_Skins; only their settings are written under
		// the new node.
		Preferences pref = Preferences.userNodeForPackage(ISkinService.class);
		Preferences root = Preferences.userRoot().node("remotecontrol");
		String children[] = pref.childrenNames();
		for (Iterator it = Arrays.asList(children).iterator(); it.hasNext();) {
			String child = (String) it.next();
			Skin skin = new Skin(child);
			IMessageTranslatorService service = createMessageTranslatorService(skin);
			if (!Skin.GENERIC_SKIN.equals(skin)) {
				Preferences prefs = root.node(skin.getSkinName());
				service.saveRemoteSettings(prefs);
			}
		}
	}

	private static boolean NEW_PREF_COPIED = false;

}
