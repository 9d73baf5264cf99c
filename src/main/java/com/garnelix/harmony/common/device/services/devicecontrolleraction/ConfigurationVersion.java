package com.garnelix.harmony.common.device.services.devicecontrolleraction;

import java.util.Arrays;

/**
 * This class represents the version of a configuration (16 bytes). <br>
 * An action is executed only when the version it was made for matches the
 * version of the configuration of the device controller.
 */
public class ConfigurationVersion {

    /**
     * The raw bytes of the version.
     */
    private byte[] m_Bytes;

    /**
     * Creates a version from its raw bytes.
     * 
     * @param bytes
     *            The raw bytes of the version.
     */
    public ConfigurationVersion(byte[] bytes) {
        m_Bytes = bytes;
    }

    /**
     * @return Returns the raw bytes of the version.
     */
    public byte[] getBytes() {
        return m_Bytes;
    }

    /**
     * Two versions are equal when their byte arrays hold the same bytes in the same order, so a
     * version rebuilt from received bytes matches a stored one.
     */
    public boolean equals(Object obj) {
        if (obj instanceof ConfigurationVersion) {
            return Arrays.equals(m_Bytes, ((ConfigurationVersion) obj).getBytes());
        }
        return false;
    }

    /**
     * Hashes the array contents, so equal versions give equal hash codes and can serve as map or
     * set keys.
     */
    public int hashCode() {
        return Arrays.hashCode(m_Bytes);
    }
}
