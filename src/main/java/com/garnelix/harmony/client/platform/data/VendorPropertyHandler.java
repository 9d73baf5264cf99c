/*
 * Applies a vendor's settings to the install under baseDir. handle() first checks the vendor
 * against the OEM and group lists in vendors.properties. It then copies the vendor's client.* and
 * web.* keys into classes/client.properties and classes/web.properties. For a group vendor, it
 * also merges the remote properties of every OEM vendor and rewrites the vendor's
 * remote.properties when the result differs. The getters load lazily and cache, except
 * getRemoteProperties, which reads anew on each call. main runs one pass from the command line.
 */
package com.garnelix.harmony.client.platform.data;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * This class is to handle vendor specific property files.
 */
public class VendorPropertyHandler {

    public static final String REMOTE_FILE_COMMENT = "THIS IS AN AUTOMATICALLY GENERATED FILE: contains remote properties for ALL vendors.";

    public final static String REMOTE_PROPERTIES_FILE_NAME  = "remote.properties";
    public final static String VENDOR_PROPERTIES_FILE_NAME  = "vendors.properties";
    public final static String CLIENT_PROPERTIES_FILE_NAME  = "client.properties";
    public final static String WEB_PROPERTIES_FILE_NAME     = "web.properties";
    public final static String PROPERTY_FILE_SUFFIX         = ".properties";
    public final static String CLIENT_PROPERTY_PREFIX       = "client.";
    public final static String WEB_PROPERTY_PREFIX          = "web.";

    public final static String KEY_PORT                     = "Remote.Port";
    public final static String KEY_VENDOR                   = "Remote.Vendor";
    public final static String KEY_PRODUCT                  = "Remote.Product";
    public final static String KEY_SKIN                     = "Remote.Skin";

    public final static String KEY_VENDOR_NAME_LIST         = "vendor.name.list";
    public final static String KEY_VENDOR_GROUP_LIST        = "vendor.group.list";
    public final static String VALUE_PORT                   = "3218";
    public final static String VALUE_VENDOR_NEW             = "0x046D";
    public final static String VALUE_VENDOR_OLD             = "0x0400";
    public final static String VALUE_PRODUCT_OLD            = "0xC359";

    protected String baseDir;
    protected String vendor;

    private String port  = VALUE_PORT;
    /**
     * These sets gather values across every parseRemoteProperties call, and duplicates collapse to
     * one entry.
     */
    private Set    vendorsIds = new HashSet();
    private Set    productIds = new HashSet();
    private Set    skinIds    = new HashSet();
    private Set    oemVendors;
    private Set    groupVendors;

    private HarmonyProperties clientProperties;
    private HarmonyProperties webProperties;
    private HarmonyProperties vendorProperties;

    public VendorPropertyHandler(String vendor, String baseDir) {
        this.vendor = vendor;
        this.baseDir = baseDir;
    }

    public void handle() throws Exception {
        Set vendors = getOemVendors();
        // A vendor found in either list is accepted; anything else stops the run before any file
        // is touched.
        if (!vendors.contains(vendor)) {
            vendors = getGroupVendors();
            if (!vendors.contains(vendor))
                throw new Exception("Unknown vendor name: " + vendor);
        }

        vendorProperties = getVendorProperties();
        clientProperties = getClientProperties();
        webProperties = getWebProperties();

        String key = null;
        // Keys with other prefixes are skipped. Copying uses setProperty, so each target file is
        // written below only if it received at least one key.
        for (Iterator it = vendorProperties.keySet().iterator(); it.hasNext();) {
            key = (String) it.next();
            if (key.startsWith(CLIENT_PROPERTY_PREFIX)) {
                clientProperties.setProperty(key, vendorProperties.getProperty(key));
            }
            else if (key.startsWith(WEB_PROPERTY_PREFIX)) {
                webProperties.setProperty(key, vendorProperties.getProperty(key));
            }
        }
				
        clientProperties.storeIfModified();
        webProperties.storeIfModified();

        // groupVendors is not null here, because getOemVendors at the start of handle() loaded
        // both lists.
        if (groupVendors.contains(vendor)) {
            HarmonyProperties vendorRemoteProperties = getRemoteProperties(vendor);

            String oemVendor = null;
            for (Iterator it = getOemVendors().iterator(); it.hasNext();) {
                oemVendor = (String) it.next();
                parseRemoteProperties(getRemoteProperties(oemVendor));
            }

            HarmonyProperties mergedProperties = buildRemoteProperties();
            // Entries are compared as maps. Sequence numbers follow HashSet iteration order, so
            // the same ids under different numbers count as a change. A missing remote file
            // compares as empty, which causes a write.
            if(!vendorRemoteProperties.equals(mergedProperties))
            {
                // Set file path to vendor remote properties path
                mergedProperties.setFilePath(vendorRemoteProperties.getFilePath());
                mergedProperties.setComments(REMOTE_FILE_COMMENT);
                mergedProperties.store();
            }
        }
    }

    public Set getGroupVendors() throws Exception {
        if (groupVendors == null) {
            loadVendors();
        }
        return groupVendors;
    }

    /**
     * Tests groupVendors, not oemVendors, because loadVendors always assigns both together.
     */
    public Set getOemVendors() throws Exception {
        if (groupVendors == null) {
            loadVendors();
        }
        return oemVendors;
    }

    public HarmonyProperties getClientProperties() throws Exception {

        if (clientProperties == null) {
            clientProperties = new HarmonyProperties( baseDir 
                + File.separator
                + "classes"
                + File.separator
                + CLIENT_PROPERTIES_FILE_NAME);
        }

        return clientProperties;
    }

    public HarmonyProperties getWebProperties() throws Exception {

        if (webProperties == null) {
            webProperties = new HarmonyProperties( baseDir
                                             + File.separator
                                             + "classes"
                                             + File.separator
                                             + WEB_PROPERTIES_FILE_NAME);
        }

        return webProperties;
    }

    public HarmonyProperties getVendorProperties() throws Exception {

        if (vendorProperties == null) {
            vendorProperties = new HarmonyProperties(getVendorResourcePath(vendor) 
                                               + vendor + PROPERTY_FILE_SUFFIX);
        }

        return vendorProperties;
    }

    /**
     * Example: baseDir "." and vendor "v1" give ./pkg/skins/v1/intl/remote/remote.properties.
     */
    public HarmonyProperties getRemoteProperties(String vendor) throws Exception {
        return new HarmonyProperties (getVendorResourcePath(vendor) 
                                       + "remote" + File.separator + REMOTE_PROPERTIES_FILE_NAME);
    }

    private String getVendorResourcePath(String vendor) {
        return baseDir 
            + File.separator + "pkg" 
            + File.separator + "skins" 
            + File.separator + vendor 
            + File.separator + "intl" + File.separator;
    }

    /**
     * Prefix matching picks up numbered keys such as Remote.Vendor1 and Remote.Vendor2, and values
     * are trimmed. Remote.Port matches none of the prefixes, so it is not collected.
     */
    private void parseRemoteProperties(Properties props) {
        String key = null;
        for (Iterator it = props.keySet().iterator(); it.hasNext();) {
            key = (String) it.next();
            if (key.startsWith(KEY_VENDOR)) {
                vendorsIds.add(props.getProperty(key).trim());
            }
            else if (key.startsWith(KEY_PRODUCT)) {
                productIds.add(props.getProperty(key).trim());
            }
            else if (key.startsWith(KEY_SKIN)) {
                skinIds.add(props.getProperty(key).trim());
            }
        }
    }

    /**
     * A missing vendors.properties yields two empty sets, so handle() then rejects every vendor.
     */
    private void loadVendors() throws Exception {
        HarmonyProperties props = new HarmonyProperties(baseDir 
            + File.separator + VENDOR_PROPERTIES_FILE_NAME);

        String list = props.getProperty(KEY_VENDOR_NAME_LIST);
        oemVendors = parsePropertySet(list);

        list = props.getProperty(KEY_VENDOR_GROUP_LIST);
        groupVendors = parsePropertySet(list);
    }

    /**
     * Example: "a, b,,c" becomes {"a", "b", "", "c"}. A null list gives an empty set.
     */
    private Set parsePropertySet(String list) {
        Set nameSet = new HashSet();
        if (list != null) {
            String[] names = list.split(",");
            for (int i = 0; i < names.length; i++) {
                nameSet.add(names[i].trim());
            }
        }

        return nameSet;
    }

    /**
     * Builds the map with put, so its modified flag stays false. handle() therefore calls store()
     * directly.
     */
    private HarmonyProperties buildRemoteProperties() {
        HarmonyProperties mergedProperties = new HarmonyProperties();
        mergedProperties.put(KEY_PORT, port);

        String value = null;

        // add a vendor property for each product
        int seq = 1;
        // Product 0xC359 is paired with vendor 0x0400, and every other product with 0x046D. Each
        // pair shares one sequence number, starting at 1.
        for (Iterator it = productIds.iterator(); it.hasNext();) {
            value = (String) it.next();
            if (VALUE_PRODUCT_OLD.equals(value)) {
                mergedProperties.put(KEY_VENDOR + seq, VALUE_VENDOR_OLD);
            }
            else {
                mergedProperties.put(KEY_VENDOR + seq, VALUE_VENDOR_NEW);
            }
            mergedProperties.put(KEY_PRODUCT + seq, value);
            seq++;
        }

        // now add skin ids from list
        seq = 1;
        for (Iterator it = skinIds.iterator(); it.hasNext();) {
            value = (String) it.next();
            mergedProperties.put(KEY_SKIN + seq, value);
            seq++;
        }

        return mergedProperties;
    }

    /**
     * Main to handle vendor specific property files
     * 
     * @param args the first argument should be vendor name
     */
    public static void main(String[] args) {
        // The first argument is the vendor and the optional second is the base directory. With no
        // arguments, nothing is processed.
        String base = "."; // default
        String vendor = "";

        if (args.length > 0) {
            vendor = args[0];
            if (args.length > 1) {
                base = args[1];
            }
            VendorPropertyHandler handler = new VendorPropertyHandler(vendor, base);
            try {
                handler.handle();
            }
            catch (Exception e) {
                // Errors are reported on stderr and the exit status is not changed.
                System.err.println("ERROR handling vendor property files!");
                e.printStackTrace();
            }
        }
        else {
            System.out.println("[vendor] not specified in the argument, skip parsing vendor specific properties.");
        }
    }

}
