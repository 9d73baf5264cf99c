package com.garnelix.harmony.common.data;

import java.util.List;

//
// Description: A firmware whose records are handed out as FirmwareRecordHolder objects,
//              each of which tells whether its data must be downloaded first.
//

// --------------------------------------------------------------------------------
public interface IFirmwareUpgrade extends IFirmware
{
    // ----------------------------------------------------------------------------
    /**
     * @return the firmware record holders (FirmwareRecordHolder)
     */
    public List getFirmwareRecordHolders();
}
