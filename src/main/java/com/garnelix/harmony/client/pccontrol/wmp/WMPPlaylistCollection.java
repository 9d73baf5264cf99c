/*
 * Fetches all playlists of a playlist collection through one numeric dispatch call and wraps the
 * returned object as a WMPPlaylistArray for counting and indexing.
 */
package com.garnelix.harmony.client.pccontrol.wmp;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

public class WMPPlaylistCollection extends ActiveXComponent {
    public WMPPlaylistCollection(Dispatch dispatchToBeWrapped) {
        super(dispatchToBeWrapped);
    }

    public WMPPlaylistArray getAll(){
        Variant p = Dispatch.call(this, 553);
        Dispatch controls = p.getDispatch();
        return new WMPPlaylistArray(controls);
    }
}
