/*
 * Shared base for firmware sources: holds the record list that subclasses fill and serve, plus a
 * smart-type flag that defaults to false.
 */
package com.garnelix.harmony.common.data;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFirmwareFile implements IFirmware {

    protected List m_firmwareRecords = new ArrayList();

    protected boolean m_smartType = false;

    public boolean isSmartType() {
        return m_smartType;
    }

    public void setSmartType( boolean type ) {
        m_smartType = type;
    }

}
