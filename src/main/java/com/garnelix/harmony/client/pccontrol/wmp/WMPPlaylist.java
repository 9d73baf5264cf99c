/*
 * Typed wrapper around a playlist Dispatch, passed to WMPPlayer.setCurrentPlaylist; it adds no
 * members.
 */
package com.garnelix.harmony.client.pccontrol.wmp;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;

public class WMPPlaylist extends ActiveXComponent {

    public WMPPlaylist(Dispatch dispatchToBeWrapped) {
        super(dispatchToBeWrapped);
    }
}
