/*
 * Reads and writes the volume of a settings object through one numeric dispatch id, invoked as a
 * call to read and as a property put to write.
 */
package com.garnelix.harmony.client.pccontrol.wmp;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

public class WMPSettings extends ActiveXComponent {

    public WMPSettings(Dispatch dispatchToBeWrapped) {
        super(dispatchToBeWrapped);
    }

    public int getVolume() {
        int ret;
        Variant p = Dispatch.call(this, 107);
        // A null result reads as volume 0.
        if (p == null) {
            ret = 0;
        } else {
            ret = p.toInt();
        }
        return ret;
    }

    public void setVolume(int i_Value) {
        Dispatch.put(this, 107, new Variant(i_Value));
    }

}
