/*
 * Checks that handling a group vendor copies its settings into the shared client and web property
 * files. Its remote list becomes the union of the remotes of the OEM vendors listed in
 * vendors.properties. Each test builds a small folder tree in a fresh temp folder, runs the
 * handler, and reads the results back through HarmonyProperties. A vendor found in neither list is
 * refused with an exception.
 */
package com.garnelix.harmony.client.platform.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A group vendor's properties go into client.properties and web.properties, and its remote.properties
 * becomes the merge of the remotes of all OEM vendors.
 */
class VendorPropertyHandlerTest
{
    /**
     * An instance field, so each test gets its own empty folder tree.
     */
    @TempDir
    Path base;

    private void write(String path, String text) throws Exception
    {
        Path file = base.resolve(path);
        // Creates the parent folders so a file can be written deep in the tree.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private Properties read(String path) throws Exception
    {
        return new HarmonyProperties(base.resolve(path).toString());
    }

    @Test
    void mergesVendorPropertiesOfAGroupVendor() throws Exception
    {
        // acme and zeta are the OEM vendors whose remotes get merged, and family is the group
        // vendor being handled.
        write("vendors.properties", "vendor.name.list=acme, zeta\nvendor.group.list=family\n");
        write("classes/client.properties", "client.name=plain\n");
        write("classes/web.properties", "web.host=example.com\n");
        // The group's own values override those of the shared files; other=x exists only here.
        write("pkg/skins/family/intl/family.properties", "client.name=family\nweb.host=family.example.com\nother=x\n");
        write("pkg/skins/family/intl/remote/remote.properties", "Remote.Port=3218\n");
        write("pkg/skins/acme/intl/remote/remote.properties", "Remote.Vendor1=0x046D\nRemote.Product1=0xC11F\nRemote.Skin1=7\n");
        write("pkg/skins/zeta/intl/remote/remote.properties", "Remote.Vendor1=0x0400\nRemote.Product1=0xC359\nRemote.Skin1=7\n");

        new VendorPropertyHandler("family", base.toString()).handle();

        assertEquals("family", read("classes/client.properties").getProperty("client.name"));
        assertEquals("family.example.com", read("classes/web.properties").getProperty("web.host"));
        Properties remote = read("pkg/skins/family/intl/remote/remote.properties");
        // 6 = Remote.Port plus Vendor, Product and Skin for each of the two merged remotes.
        assertEquals(6, remote.size(), remote.toString());
        assertEquals("3218", remote.getProperty("Remote.Port"));
        assertEquals("7", remote.getProperty("Remote.Skin1"));
        // The order of the merged remotes is not fixed, so each index is checked by pairing its
        // product with the vendor it came from.
        for (int i = 1; i <= 2; i++)
        {
            String vendor = "0xC359".equals(remote.getProperty("Remote.Product" + i)) ? "0x0400" : "0x046D";
            assertEquals(vendor, remote.getProperty("Remote.Vendor" + i));
        }
        assertTrue(remote.containsValue("0xC11F") && remote.containsValue("0xC359"));
    }

    @Test
    void staleRemoteIdsOfTheSameCountAreReplaced() throws Exception
    {
        write("vendors.properties", "vendor.name.list=acme\nvendor.group.list=family\n");
        // The group already lists one remote (0xC000, skin 3), the same count that acme supplies.
        write("pkg/skins/family/intl/remote/remote.properties",
            "Remote.Port=3218\nRemote.Vendor1=0x046D\nRemote.Product1=0xC000\nRemote.Skin1=3\n");
        write("pkg/skins/acme/intl/remote/remote.properties", "Remote.Vendor1=0x046D\nRemote.Product1=0xC11F\nRemote.Skin1=7\n");

        new VendorPropertyHandler("family", base.toString()).handle();

        Properties remote = read("pkg/skins/family/intl/remote/remote.properties");
        assertEquals("0xC11F", remote.getProperty("Remote.Product1"), remote.toString());
        assertEquals("7", remote.getProperty("Remote.Skin1"));
    }

    @Test
    void unknownVendorIsRefused() throws Exception
    {
        write("vendors.properties", "vendor.name.list=acme\nvendor.group.list=family\n");
        // family is a group vendor but "other" is in neither list, so handle throws before
        // anything is written.
        Exception e = assertThrows(Exception.class, () -> new VendorPropertyHandler("other", base.toString()).handle());
        assertEquals("Unknown vendor name: other", e.getMessage());
    }
}
