/*
 * Exposes a playlist array's count and indexed items by numeric dispatch id.
 */
package com.garnelix.harmony.client.pccontrol.wmp;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

public class WMPPlaylistArray extends ActiveXComponent {

    public WMPPlaylistArray(Dispatch dispatchToBeWrapped) {
        super(dispatchToBeWrapped);
    }

    public WMPPlaylist getItem(long index) {
        // The index is boxed in a Variant; callers request index 0 only after getCount reports
        // items.
        Variant p = Dispatch.call(this, 502, new Variant(index));
        Dispatch controls = p.getDispatch();
        return new WMPPlaylist(controls);
    }

    public int getCount() {
        int ret;
        Variant p = Dispatch.get(this, 501);
        // A null result counts as empty, so the caller skips selecting a playlist.
        if (p == null) {
            ret = 0;
        } else {
            ret = p.toInt();
        }
        return ret;
    }

}
