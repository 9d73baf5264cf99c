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

/**
 * 
 * The object of this package is to put the Skin and its built-in data into
 * single repository.
 * <br>
 * {@link #m_UseRegistery} selects what implementation of
 * {@link IMessageTranslatorService} to build.
 */

public class SkinServiceImp extends AbstractService implements ISkinService {
    
    private static final Logger LOGGER = Logger.getLogger(SkinServiceImp.class);

	/**
	 * Skin to messagetranslator service
	 */
	private Map m_Skins = new TreeMap();

	/**
	 * A Boolean indicating whether it uses registery or not
	 */
	private boolean m_UseRegistery = false;

	
	/**
	 * This flag is static, so once the migration succeeds, or proves unnecessary, later instances
	 * skip it. It stays false after a failed copy or a BackingStoreException, so the next
	 * construction retries.
	 */
	private static boolean NEW_PREF_COPIED = false;

	/**
	 * Set when copying the legacy preferences did not complete
	 */
	private boolean m_PrefsCopyFailed = false;
	/**
	 * The default constructor.It doesn't use registery by default.
	 */
	public SkinServiceImp() {
		this( false );
	}

	/**
	 * A constructor to specify whether to use registery or not.
	 * 
	 * @param useRegistry
	 *            boolean indicator
	 */
	public SkinServiceImp(boolean useRegistry) {
		m_UseRegistery = useRegistry;
		
		if( !NEW_PREF_COPIED ) {
		    try {
			    if( !isNewPrefExists( ) ){
			        // The old node is deleted only after the copy finished without error, so a
			        // failed copy leaves the legacy data in place.
			        copyOldPrefsToNewPrefs( );
			        if( m_PrefsCopyFailed ) {
			            return;
			        }
			        deleteOldPref( );
			    }
	            NEW_PREF_COPIED = true;
	        } catch (BackingStoreException e) {
	            	            
	        }
		}							
	}

	public int getVersion() {
		return 1;
	}

	@Override
	public void reloadLocale(Locale i_Locale) {
		for (Iterator iter = m_Skins.values().iterator(); iter.hasNext();) {
			IMessageTranslatorService elem = (IMessageTranslatorService) iter
					.next();
			elem.reloadLocale(i_Locale);
		}
	}

	@Override
	public List getAllSkins() {
		List skins = new ArrayList();
		// Keys come from a TreeMap, so skins are listed in sorted order and Skin keys must be
		// mutually comparable. The returned list is new, and changing it does not touch the map.
		for (Iterator iter = m_Skins.keySet().iterator(); iter.hasNext();) {
			Skin skin = (Skin) iter.next();
			skins.add(skin);
		}
		return skins;
	}

	@Override
	public void addSkin(Skin i_Skin) {
		// Registration is a side effect of the lookup. An already registered skin keeps its
		// service and only has its locale reloaded.
		getMessageTranslatorService(i_Skin);
	}

	@Override
	public void removeSkin(Skin i_Skin) {
		//Clear all its data before removing.
		IMessageTranslatorService service = (IMessageTranslatorService)m_Skins.get( i_Skin );
		if ( service != null ) {
			// Stored remote settings under remotecontrol/<skin name> are cleared first. A skin
			// that is not registered is only removed from the map, which is then a no-op.
			Preferences pref = getPreferences( i_Skin );
			service.clearRemoteSettings( pref );
		}
		m_Skins.remove(i_Skin);
	}

	@Override
	public Collection getSupportedUsbTypes() {
		List skins = getAllSkins();
		Set usbTypes = new HashSet();
		for (Iterator iter = skins.iterator(); iter.hasNext();) {
			Skin skin = (Skin) iter.next();
			IMessageTranslatorService messageService = getMessageTranslatorService(skin);
			for (Iterator iterUSBType = messageService.getUSBTypes().iterator(); iterUSBType.hasNext();) {
				UsbType elem = (UsbType) iterUSBType.next();
				usbTypes.add(elem);
			}
		}
		if ( usbTypes.isEmpty( ) ) {
			//Put default skin into it.
			IMessageTranslatorService messageService = getMessageTranslatorService( Skin.GENERIC_SKIN );
			for ( Iterator iterUSBType = messageService.getUSBTypes( ).iterator( ); iterUSBType.hasNext( ); ) {
				UsbType elem = (UsbType) iterUSBType.next( );
				usbTypes.add( elem );
			}
		}
		return usbTypes;
	}

	@Override
	public IMessageTranslatorService getMessageTranslatorService(Skin i_Skin) {
		IMessageTranslatorService service = (IMessageTranslatorService) m_Skins
				.get(i_Skin);
		// Services are created lazily, and only non-generic skins write their settings to
		// preferences. The locale is reloaded on every call, cached or not.
		if (service == null) {
			service = createMessageTranslatorService(i_Skin);

			if (!Skin.GENERIC_SKIN.equals(i_Skin)) {
				Preferences pref = getPreferences(i_Skin);
				service.saveRemoteSettings(pref);
			}
			m_Skins.put(i_Skin, service);

		}
		
		service.reloadLocale( Locale.getDefault() );
		
		return service;
	}

	@Override
	public void resetSkin( Skin skin ) {
		// Removing first clears the saved settings, so adding again rebuilds the service and
		// writes fresh settings.
		removeSkin( skin );
		addSkin( skin );		
	}
	
	private IMessageTranslatorService createMessageTranslatorService(Skin i_Skin) {
		IMessageTranslatorService service;
		// The registry choice is fixed at construction and applies to every service built later.
		if (m_UseRegistery) {
			service = new MessageTranslatorServicePreference(i_Skin, Locale.getDefault());
		} else {
			service = new MessageTranslatorServiceImp(i_Skin, Locale.getDefault());
		}
		return service;
	}

	/**
	 * Gets the "remotecontrol" preferences node for the user
	 * 
	 * @return Preference object.
	 */
	private Preferences getHomePreferences(){        
		Preferences pref = Preferences.userRoot().node("remotecontrol");
		return pref;
	}

	/**
	 * Get the object for the oem vendor
	 * 
	 * @param i_Skin
	 *            an <code>Skin</code> value
	 * @return a <code>Preferences</code> value
	 */
	private Preferences getPreferences(Skin i_Skin) {
		Preferences pref = getHomePreferences( );
		Preferences prefVendor = pref.node(i_Skin.getSkinName());
		return prefVendor;
	}

	/*
	 * Adds every skin whose preferences node has a "Path" value.
	 */
	@Override
	public void readSkins() {

		Preferences pref = getHomePreferences( );
		try {
			String[] children = pref.childrenNames( );
			for ( Iterator iter = Arrays.asList( children ).iterator( ); iter
					.hasNext( ); ) {
				String child = (String) iter.next( );
				Preferences childPref = pref.node( child );
				// Only children with a non-empty "Path" become skins. On BackingStoreException,
				// skins already added stay registered.
				if ( !"".equals( childPref.get( "Path",
						"" ) ) ) {
					addSkin( new Skin( child ) );
				}
			}
		} catch ( BackingStoreException e ) {
			e.printStackTrace( );
		}
	}
	
	/**
	 * Returns true if the new Java preference oem and user nodes already exist. 
	 * 
	 * @return true if the new nodes exist for all old vendors
	 * @throws BackingStoreException
	 */
	private boolean isNewPrefExists( ) throws BackingStoreException{
	    // With no legacy vendors the loop is skipped and this returns true, so no copy happens.
	    // Preferences.node creates missing nodes, so this check creates empty nodes as a side
	    // effect.
	    Preferences oldPref = Preferences.userNodeForPackage(ISkinService.class);        
	    String[] oldVendors = oldPref.childrenNames();
	    for (int i=0; i<oldVendors.length; i++){
	        Preferences newPrefShared  = Preferences.userRoot().node("remotecontrol").node(oldVendors[i]);
	        Preferences newPrefVendor  = Preferences.userRoot().node(oldVendors[i]);
	        if(!(isPrefExists( newPrefShared ) && isPrefExists( newPrefVendor ) )){
	            LOGGER.debug("new preferences for " + oldVendors[i] + " does not exist");
	            	            
	            return false;
	        }	                          	        
	    }
	    LOGGER.debug("all new preferences does exist");
	    
	    return true;	                                       
	}
	
	private boolean isPrefExists( Preferences pref ) throws BackingStoreException{
	    // Only keys count. A node holding only child nodes is treated as missing.
	    if( null != pref && pref.keys( ).length > 0 ) {
	        return true;
	    }
	    
	    return false;
	}
	/*
	 * Migrates legacy prefs to the new preference locations.
	 */
	private void copyOldPrefsToNewPrefs(){
	    
	    
	    try {
	        // copy all vendor specific
	        Preferences oldSkinData =  Preferences.userNodeForPackage(ISkinService.class);
	        Preferences newSkinData = Preferences.userRoot().node("remotecontrol");
                	        
	        // Vendors that already have keys under remotecontrol are left untouched.
	        copyPrefsForAllVendors( oldSkinData, newSkinData );
             	        
	        // copy all harmony system non specified
	        Preferences newPrefsRoot = Preferences.userRoot();
	        Preferences sharedPreferences = Preferences.userRoot().node("com").node("logitech").node("harmony").node("common"). 
	              node("preferences");
	                    
            String[] children = oldSkinData.childrenNames();

			for (Iterator it = Arrays.asList(children).iterator(); it.hasNext();)
			{
				String vendor = (String) it.next();
				
		        // The guard checks the shared node's vendor child. The keys copied, however, are
		        // the shared node's own keys, and they go to the top-level node named after the
		        // vendor.
		        Preferences vendorPrefs = sharedPreferences.node(vendor);
	            			            
		        if(! isPrefExists( vendorPrefs ) ){
		            // copy from system preferences for vendor
		            LOGGER.debug("copy shared system preferences to " + vendor) ;
                    
		            Preferences vendorSpecifiedPreferencesRoot = newPrefsRoot.node(vendor);
                    
		            // copy all from shared root for vendor
		            copyPrefs( sharedPreferences, vendorSpecifiedPreferencesRoot );
                    		            
		        }		            
		    }
			
	    } catch (BackingStoreException e) {
	        m_PrefsCopyFailed = true;
	        LOGGER.error("BackingStoreException: ", e);	        
	    }	        
	}
	
	/*
	 * Copies preferences for all vendors.
	 */
	private void copyPrefsForAllVendors( Preferences oldPrefs, Preferences newPrefs ) throws BackingStoreException{
	    
	    String[] children = oldPrefs.childrenNames();
		for (Iterator it = Arrays.asList(children).iterator(); it.hasNext();) {
			String vendor = (String) it.next();

			Preferences vendorPrefs = newPrefs.node(vendor);

			if (!isPrefExists(vendorPrefs))
			{
				// copy from old preferences
				LOGGER.debug("copy skin preferences from old location to " + vendor);
				
				copyPrefs(oldPrefs.node(vendor), newPrefs.node(vendor));
			}
		}	    
	}
	
	/*
	 * Copies preferences ( keys/values ) from one node to another.
	 */
	private void copyPrefs(Preferences oldPrefs, Preferences newPrefs) throws BackingStoreException{
	    // Only keys are copied, not child nodes. The flush persists the target before the legacy
	    // node can be deleted.
	    String[] oldNames = oldPrefs.keys();
		for ( int i=0; i<oldNames.length; i++ ) {
		    String value = oldPrefs.get( oldNames[i], "" );
		    newPrefs.put( oldNames[i], value );		    
		}
		newPrefs.flush();	
	}
	
	private void deleteOldPref(){
	    LOGGER.debug("deleting legacy preferences repository (class specific)");
	    
	    // delete pref node placed on class path
	    try {
	        Preferences oldSkinData =  Preferences.userNodeForPackage(ISkinService.class);
	        // Each removal has its own try, so a failure here does not stop the shared cleanup
	        // below.
	        oldSkinData.removeNode( );
	    } catch (BackingStoreException e) {
	        LOGGER.error("BackingStoreException: ", e);	        
	    }
	    // deletes the prefs under the node below:
	    // usr/Preferences/com/garnelix/harmony/common/preferences
	    // removing the com and com/garnelix nodes too when
	    // they hold no other children
	    try {
	        if(Preferences.userRoot().nodeExists("com")){
                
	            Preferences sharedRoot = Preferences.userRoot().node("com");
	            if(sharedRoot.nodeExists("logitech") && sharedRoot.node("logitech").nodeExists("harmony")){
                    
	                String[] children1 = sharedRoot.childrenNames();
	                String[] children2 = sharedRoot.node("logitech").childrenNames();
                    
	                // The enclosing check proved that logitech/harmony exists, so a count of at
	                // most one means that path is the only child.
	                if( children1.length <=1 && children2.length <=1 ){
	                    sharedRoot.removeNode();
	                }else if(children2.length <=1){
	                    sharedRoot.node("logitech").removeNode();
	            }else{	                
	                sharedRoot.node("logitech").node("harmony").removeNode();
	            }	                
	            }                
	        }
	        // The flush persists the removals to the backing store.
	        Preferences.userRoot().flush();
	    } catch (BackingStoreException e) {
	        
	        LOGGER.error("BackingStoreException: ", e);
	    }		    	        
}
}
