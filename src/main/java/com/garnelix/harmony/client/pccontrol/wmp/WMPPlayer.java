/*
 * Reads sub-objects of a player object by numeric dispatch id and wraps each in its typed class,
 * making a fresh wrapper on every call. setCurrentPlaylist writes a playlist wrapper back as a
 * property value.
 */
package com.garnelix.harmony.client.pccontrol.wmp;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

public class WMPPlayer extends ActiveXComponent {

    public WMPPlayer(Dispatch dispatchToBeDisplaced) {
        super(dispatchToBeDisplaced);
    }

    public void setCurrentPlaylist(WMPPlaylist playlist) {
        Dispatch.put(this, 13, playlist);
    }


    public WMPControls getControls() {
        // getControls, getSettings and getPlaylistCollection share these get-then-wrap steps and
        // differ only in id and wrapper type.
        Variant p = Dispatch.get(this, 4);
        Dispatch controls = p.getDispatch();
        return new WMPControls(controls);
    }

    public WMPSettings getSettings() {
        Variant p = Dispatch.get(this, 5);
        Dispatch controls = p.getDispatch();
        return new WMPSettings(controls);
    }

    public WMPPlaylistCollection getPlaylistCollection(){
        Variant p = Dispatch.get(this, 9);
        Dispatch controls = p.getDispatch();
        return new WMPPlaylistCollection(controls);
        }
}
