/*
 * Keeps the library-type code reported by the module and answers whether it is the
 * static-controller code.
 */
package com.garnelix.harmony.common.device.protocol.zwave.command;

import com.garnelix.harmony.common.device.protocol.zwave.IZwaveModuleSender;

public class VersionImp implements IZwaveModuleSender.Version
{
    private static final int ZW_LIB_CONTROLLER_STATIC = 0x01;
    private static final int ZW_LIB_CONTROLLER = 0x02;
    private static final int ZW_LIB_SLAVE_ENHANCED = 0x03;
    private static final int ZW_LIB_SLAVE = 0x04;
    private static final int ZW_LIB_INSTALLER = 0x05;
    private static final int ZW_NO_INTELLIGENT_LIFE = 0x06;
    private final int m_version;

    public VersionImp( int i_version )
    {
        m_version = i_version;
    }

    public boolean isStaticController()
    {
        // Only the exact value 0x01 counts as a static controller; for example 0x02 or 0x05
        // returns false.
        if ( m_version == ZW_LIB_CONTROLLER_STATIC )
        {
            return (true);
        }
        return (false);
    }
}
